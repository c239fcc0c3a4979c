/*
 * Checks what the game loads before its title shows: every level entry, every sound, and each
 * static image field of GameCanvas, all read by reflection once the title is up.
 */
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

public class StartTest {
    private Emulator phone;

    @After
    public void end() {
        if (phone != null) phone.destroy();
    }

    @Test
    public void startReadsTheLevelsSoundsAndImagesThenShowsTheTitle() throws Exception {
        phone = Emulator.start();
        assertEquals(0, phone.state());
        Object levels = phone.get("GameController", "levelData");
        for (int i = 0; i < 49; i++) assertNotNull("level " + i, Array.get(levels, i));
        Object sounds = phone.get("SoundBank", "sounds");
        for (int i = 0; i < 9; i++) assertNotNull("sound " + i, Array.get(sounds, i));
        // Field types are matched by simple name, so both Image and Image[] fields are found
        // without loading the lcdui classes here; each Image must be set, and each Image[] must
        // hold no null entry.
        for (Field f : phone.type("GameCanvas").getDeclaredFields()) {
            // the labels and the goal ticker are drawn later, from the font
            if (!Modifier.isStatic(f.getModifiers()) || f.getName().matches("labelImages|textBanner")) continue;
            f.setAccessible(true);
            Object value = f.get(null);
            if (f.getType().getSimpleName().equals("Image")) assertNotNull(f.getName(), value);
            if (f.getType().getSimpleName().equals("Image[]")) {
                for (int i = 0; i < Array.getLength(value); i++) assertNotNull(f.getName() + i, Array.get(value, i));
            }
        }
    }
}
