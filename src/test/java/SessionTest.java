/*
 * Starts, stops and restarts the game, mostly with the record store kept in files, so that one
 * session's saved data is read by the next. Tests that use files delete the store first, so
 * nothing left by an earlier test is read. The @After check skips destroy once the MIDlet's
 * context is gone, as it is after the game's own exit.
 */
import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** What outlives a session: progress, the ending, and the host's exit, pause and start. */
public class SessionTest {
    private Emulator phone;

    @After
    public void end() {
        if (phone != null && MIDletBridge.getMIDletContext(phone.midlet) != null) phone.destroy();
    }

    private int ticks() {
        // The loop's frame counter, read to see whether ticks still advance.
        return phone.num("GameController", "frameCounter");
    }

    private void assertLoopEnds(String when) {
        // a loop that an ended display leaves waiting for a repaint ends when the host stops the
        // MIDlet's threads, five seconds on
        phone.waitFor("the loop to end when " + when, () -> !Emulator.loopIn(call -> true));
    }

    @Test
    public void progressAndSettingsKeptOnExitAreReadAtTheNextStart() {
        Emulator.deleteStore();
        phone = Emulator.start("--rms", "file");
        phone.winFirstLevel();
        phone.tap(Emulator.SELECT, 9);
        phone.toMainMenu();
        phone.flipSound();
        // destroy acts as the host's exit, after which the second start reads the files.
        phone.destroy();
        phone = Emulator.start("--rms", "file");
        assertTrue(((int[]) phone.get("GameController", "bestTimes"))[0] >= 0);
        assertTrue(((boolean[]) phone.get("GameController", "completedFlags"))[0]);
        // Level 1's best time, shape and progress, and the sound setting with its label, all come
        // back from the saved store.
        assertEquals(3, ((byte[]) phone.get("GameController", "levelProgress"))[0]);
        assertEquals(false, phone.get("GameController", "soundOn"));
        assertEquals("sound on", phone.item(1, 3));
    }

    @Test
    public void aStoreThatCannotBeWrittenShowsTheMemoryFullNotice() throws Exception {
        Emulator.deleteStore();
        // A plain file in place of the store folder means the store cannot be written there, and
        // the game starts on state 21 instead of the title.
        assertTrue(Emulator.store().createNewFile());
        try {
            phone = Emulator.start("--rms", "file");
            assertEquals(21, phone.state());
            phone.tap(Emulator.SELECT, 0);
            // and the game goes on from the title
            phone.tap(Emulator.SELECT, 1);
        } finally {
            // The finally removes that file, so later file-backed starts can make the folder.
            Emulator.deleteStore();
        }
    }

    @Test
    public void completingTheLastLevelShowsTheEndingThenTheMovie() {
        phone = Emulator.start();
        byte[] progress = (byte[]) phone.get("GameController", "levelProgress");
        boolean[] shapes = (boolean[]) phone.get("GameController", "completedFlags");
        // every level but the first complete, with their shapes
        for (int i = 1; i < 49; i++) progress[i] = 3;
        for (int i = 1; i < 9; i++) shapes[i] = true;
        phone.winFirstLevel();
        // The ending shows as state 14, then the movie as 15, which returns to the title by
        // itself.
        phone.tap(Emulator.SELECT, 14);
        phone.tap(Emulator.SELECT, 15);
        phone.waitFor("the movie to end", () -> phone.state() == 0);
        phone.tap(Emulator.SELECT, 1);
        phone.step(Emulator.DOWN, 0, 1);
        phone.tap(Emulator.SELECT, 12);
        // Options item 5 now offers the movie, which SELECT plays and another SELECT leaves for
        // the title.
        assertEquals("view movie", phone.item(1, 5));
        phone.step(Emulator.UP, 1, 5);
        phone.tap(Emulator.SELECT, 15);
        phone.tap(Emulator.SELECT, 0);
    }

    @Test
    public void exitSavesAndEndsWhilePauseStopsTheLoopUntilStartApp() throws Exception {
        Emulator.deleteStore();
        phone = Emulator.start("--rms", "file");
        phone.access.pauseApp();
        // pauseApp alone must let the loop thread leave run, and startApp starts it again, so the
        // frame counter moves.
        assertLoopEnds("paused");
        phone.access.startApp();
        int at = ticks();
        phone.waitFor("the loop to run again", () -> ticks() != at);
        phone.tap(Emulator.SELECT, 1);
        phone.flipSound();
        phone.step(Emulator.DOWN, 0, 2);
        // Choosing the exit item ends the MIDlet; the hold ends once its context is gone, and the
        // release then finds no display.
        phone.hold(Emulator.SELECT, "the end", () -> MIDletBridge.getMIDletContext(phone.midlet) == null);
        assertLoopEnds("ended");
        phone = Emulator.start("--rms", "file");
        // The sound flipped before the exit is read back, so the exit saved it.
        assertEquals(false, phone.get("GameController", "soundOn"));
    }
}
