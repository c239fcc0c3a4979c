/*
 * Drives the game's menus through the emulator, pressing keys and reading menu cursors, item
 * labels, flags and saved progress by reflection. Each test keeps its game in one field, which the
 * @After method ends, so a test that fails midway still destroys its MIDlet. Every tap waits for
 * the next state before the next key goes down, so the order of calls must follow the game's
 * screens one by one.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class MenuTest {
    private Emulator phone;

    @After
    public void end() {
        // The null check covers a test that failed before Emulator.start returned.
        if (phone != null) phone.destroy();
    }

    private byte[] progress() {
        // The array is read again on every call rather than kept, so each assert sees whatever
        // array the game holds at that moment.
        return (byte[]) phone.get("GameController", "levelProgress");
    }

    @Test
    public void anyKeyOnTheTitleOpensTheMainMenuWhereUpAndDownWrap() {
        phone = Emulator.start();
        phone.tap('3', 1);
        assertEquals(0, phone.cursor(0));
        // From cursor 0, DOWN goes to 1, then 2, then wraps to 0, and UP from 0 wraps to 2.
        phone.step(Emulator.DOWN, 0, 1);
        phone.step(Emulator.DOWN, 0, 2);
        phone.step(Emulator.DOWN, 0, 0);
        phone.step(Emulator.UP, 0, 2);
        // the chosen item shows in lowercase, the others in uppercase
        assertEquals("EXIT".toLowerCase(), phone.item(0, 2));
        assertEquals("START", phone.item(0, 0));
    }

    @Test
    public void optionsShowAboutFlipSoundAndResetTheGame() throws Exception {
        phone = Emulator.start();
        // Winning level 1 first gives it progress, a best time and a shape, so the reset below has
        // something to clear.
        phone.winFirstLevel();
        phone.tap(Emulator.SELECT, 9);
        phone.toMainMenu();
        phone.step(Emulator.DOWN, 0, 1);
        phone.tap(Emulator.SELECT, 12);
        phone.step(Emulator.DOWN, 1, 2);
        // Item 2 of the options opens state 16, which any key, here '5', leaves for the main menu.
        phone.tap(Emulator.SELECT, 16);
        phone.tap('5', 1);
        // The first flip turns the sound off and the second turns it back on; after each, both
        // menus' labels offer the opposite setting.
        for (boolean on : new boolean[] {false, true}) {
            phone.flipSound();
            assertEquals(on, phone.get("GameController", "soundOn"));
            assertEquals(on ? "sound off" : "sound on", phone.item(1, 3));
            assertEquals(on ? "sound off" : "sound on", phone.item(2, 4));
        }
        phone.tap(Emulator.SELECT, 12);
        phone.step(Emulator.UP, 1, 4);
        phone.tap(Emulator.SELECT, 17);
        // The options item at 4 opens a confirmation whose cursor starts at 4; choosing that item
        // returns to the main menu with level 1's progress still 3.
        assertEquals(4, phone.cursor(5));
        phone.tap(Emulator.SELECT, 1);
        assertEquals(3, progress()[0]);
        phone.tap(Emulator.SELECT, 12);
        phone.step(Emulator.UP, 1, 4);
        phone.tap(Emulator.SELECT, 17);
        // Choosing item 5 of the confirmation resets instead: progress drops from 3 to 2, the best
        // time to -1 and the shape flag to false.
        phone.step(Emulator.DOWN, 5, 5);
        phone.tap(Emulator.SELECT, 1);
        assertEquals(2, progress()[0]);
        assertEquals(-1, ((int[]) phone.get("GameController", "bestTimes"))[0]);
        assertFalse(((boolean[]) phone.get("GameController", "completedFlags"))[0]);
        // the record as saveProgress writes it: 49 times and 9 shapes, then the progress bytes,
        // each array from its last entry down
        RecordStore store = RecordStore.openRecordStore("rotobotix_data", false);
        // The record is fetched before the store closes, and the stream then reads from that byte
        // array alone.
        DataInputStream saved = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        store.closeRecordStore();
        for (int i = 49; --i >= 0;) assertEquals(-1, saved.readInt());
        for (int i = 9; --i >= 0;) assertFalse(saved.readBoolean());
        // As i counts from 48 down to 0, the first progress byte read is compared with entry 48,
        // matching the last-entry-first layout.
        for (int i = 49; --i >= 0;) assertEquals(progress()[i], saved.readByte());
    }

    @Test
    public void theLiftAndTheLevelRowLeadToLevelsAndBack() {
        phone = Emulator.start();
        phone.tap(Emulator.SELECT, 1);
        // no best time on level 1 yet, so help shows on the way in
        phone.tap(Emulator.SELECT, 18);
        // Passing the help lands on the lift; UP and '2' raise it and '8' lowers it, and each
        // press passes through the moving state 5 before the lift rests on a floor.
        phone.tap(Emulator.SELECT, 13);
        phone.hold(Emulator.UP, "the lift to rise", () -> phone.state() == 5);
        phone.waitFor("floor 1", () -> phone.state() == 13 && phone.cursor(3) == 1);
        phone.hold('2', "the lift to rise", () -> phone.state() == 5);
        phone.waitFor("floor 2", () -> phone.state() == 13 && phone.cursor(3) == 2);
        phone.hold('8', "the lift to sink", () -> phone.state() == 5);
        phone.waitFor("floor 1", () -> phone.state() == 13 && phone.cursor(3) == 1);
        // SELECT on floor 1 shows help as state 19 before the level row, state 9.
        phone.tap(Emulator.SELECT, 19);
        phone.tap(Emulator.SELECT, 9);
        // RIGHT and '6' step the row right and '4' steps it left, so the cursor goes 1, 2, then
        // back to 1.
        for (int[] press : new int[][] {{Emulator.RIGHT, 1}, {'6', 2}, {'4', 1}}) {
            phone.hold(press[0], "the row to move", () -> phone.state() == 5);
            phone.waitFor("level " + press[1], () -> phone.state() == 9 && phone.cursor(4) == press[1]);
        }
        // Row cursor 1 is level index 0, since cursor 0 of the row leads back to the lift.
        assertEquals(0, phone.num("GameController", "currentLevel"));
        phone.waitFor("the goal text to scroll", () -> phone.get("GameCanvas", "textBanner") != null);
        // A change in the frame counter after the banner appears shows that the loop keeps ticking
        // while the text scrolls.
        int at = phone.num("GameController", "frameCounter");
        phone.waitFor("the goal text to scroll on", () -> phone.num("GameController", "frameCounter") != at);
        phone.move(4, 0);
        phone.tap(Emulator.SELECT, 13);
        // level 2 of floor 2 needs the shape that level 1 of floor 1 earns
        phone.move(3, 2);
        phone.enter(9);
        phone.move(4, 2);
        // Index 8 is consistent with seven levels to a floor: (2 - 1) * 7 + (2 - 1).
        assertEquals(8, phone.num("GameController", "currentLevel"));
        assertEquals("0", new String((char[]) phone.get("GameController", "requiredFlags")));
        // With the shape missing, SELECT leads to state 20 instead of play, and another SELECT
        // returns to the row without setting up any piece.
        phone.tap(Emulator.SELECT, 20);
        phone.tap(Emulator.SELECT, 9);
        assertNull("no level started", phone.piece(0));
        phone.toMainMenu();
    }

    @Test
    public void theInGameMenuResumesRestartsGivesUpAndFlipsSettings() {
        phone = Emulator.start();
        phone.play(1, 5); // one pass of a peg between the top pieces clears neither
        // The top piece's pegs are saved before a peg passes, so the restart can be checked
        // against them; the wait ends when its pegCount leaves 2.
        int[] top = phone.pegs(0);
        phone.hold('2', "a peg to pass", () -> phone.pieceInt(0, "pegCount") != 2);
        // SELECT opens the in-game menu, state 10, with its cursor on item 1, and choosing that
        // item resumes play.
        phone.tap(Emulator.SELECT, 10);
        assertEquals(1, phone.cursor(2));
        phone.tap(Emulator.SELECT, 2);
        // SOFT opens the same menu, and item 2 restarts the level, so the top piece holds its
        // first pegs again.
        phone.tap(Emulator.SOFT, 10);
        phone.step(Emulator.DOWN, 2, 2);
        phone.tap(Emulator.SELECT, 2);
        assertTrue(java.util.Arrays.equals(top, phone.pegs(0)));
        // Items 4 and 5, each chosen twice, leave sound and tooltips as they began, both on.
        for (int item : new int[] {4, 5, 4, 5}) {
            phone.tap(Emulator.SELECT, 10);
            phone.step(Emulator.DOWN, 2, item);
            phone.tap(Emulator.SELECT, 2);
        }
        assertEquals(true, phone.get("GameController", "soundOn"));
        assertEquals(true, phone.get("GameController", "tooltipsOn"));
        phone.tap(Emulator.SELECT, 10);
        phone.step(Emulator.DOWN, 2, 5);
        phone.tap(Emulator.SELECT, 2);
        // A third choice of item 5 turns tooltips off, and its label now offers to turn them on.
        assertEquals(false, phone.get("GameController", "tooltipsOn"));
        assertEquals("tooltips on", phone.item(2, 5));
        phone.tap(Emulator.SELECT, 10);
        // Item 3 gives up and returns to the level row, state 9.
        phone.step(Emulator.UP, 2, 3);
        phone.tap(Emulator.SELECT, 9);
    }
}
