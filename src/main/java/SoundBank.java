/*
 * Loads nine Nokia Sound objects from /t.dat and plays them by index. Each entry is a UTF string
 * in which every two characters form one byte, each character carrying four bits as its distance
 * from 'A', so "BC" gives (1<<4)+2 = 18. If reading fails, the exception is printed and any sound
 * not yet read stays null.
 */
import com.nokia.mid.sound.Sound;

import java.io.DataInputStream;
import java.io.InputStream;

public class SoundBank {
    public static Sound[] sounds;
    private static int currentIndex=0;

    public static void loadSounds() {
        readSounds();
    }

    private static void readSounds() {
        sounds = new Sound[9];
        try {
            InputStream inputStream = new Object().getClass().getResourceAsStream("/t.dat");
            DataInputStream data = new DataInputStream(inputStream);
            for (int i=0;i<9;i++) {
                String s = data.readUTF();
                sounds[i] = decodeSound(s);
            }
            data.close();
        }
        catch (Exception e) {
            System.out.println(e.toString());
        }
    }

    private static Sound decodeSound(String sdata) {
        byte[] bdata = new byte[sdata.length()/2];
        int pos=0;
        for (int i=0;i<bdata.length;i++) {
            char maskedChar1 = sdata.charAt(pos++);
            char maskedChar2 = sdata.charAt(pos++);
            int value1 = (maskedChar1-65)<<4;
            int value2 = maskedChar2-65;
            bdata[i]=(byte) (value1+value2);
        }
        return new Sound(bdata,1);
    }

    public static void playSound(int index) {
        sounds[index].play(1);
        currentIndex=index;
    }
}
