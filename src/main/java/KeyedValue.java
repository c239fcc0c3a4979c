public final class KeyedValue {
   public static int key=0;
   public static int value=0;

   public static void set(int v,int k) {
        KeyedValue.key = k;
        KeyedValue.value = v;
   } 

   /**
    * Resets key and value to 0 only when the stored key equals k.
    */
   public static void clearIfKey(int v,int k) {
        if (KeyedValue.key==k) {
            KeyedValue.key = 0;
            KeyedValue.value = 0;
        }
   }
}
