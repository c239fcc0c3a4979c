public final class KeyedValue {
   public static int key=0;
   public static int action=0;

   public static void set(int v,int k) {
        KeyedValue.key = k;
        KeyedValue.action = v;
   } 

   /**
    * Resets key and action to 0 only when the stored key equals k.
    */
   public static void clearIfKey(int v,int k) {
        if (KeyedValue.key==k) {
            KeyedValue.key = 0;
            KeyedValue.action = 0;
        }
   }
}
