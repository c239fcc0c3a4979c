/*
 * Plays levels through the emulator and checks both the game's fields and the pixels on the device
 * screen. Colours are taken from images on the test class path: the top-left pixel of each, with
 * alpha masked off, is compared with screen pixels masked the same way. Each test starts its own
 * game, and the @After method ends it.
 */
import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class PlayTest {
    private Emulator phone;

    @After
    public void end() {
        if (phone != null) phone.destroy();
    }

    private static int colour(String image) throws Exception {
        // A resource that is not found gives a null URL, and ImageIO.read then throws rather than
        // returning a colour.
        return ImageIO.read(PlayTest.class.getResource(image)).getRGB(0, 0) & 0xFFFFFF;
    }

    /** How many pixels of the font's blocks lie on the screen's row y, left of the shape earned. */
    private int ink(int y) throws Exception {
        // Columns 0 to 139 are scanned, so a count of 0 means nothing in the font colour on that
        // row.
        int font = colour("/a.png"), n = 0;
        for (int x = 0; x < 140; x++) {
            if (phone.screenPixel(x, y) == font) n++;
        }
        return n;
    }

    @Test
    public void aMatchedPairClearsAndTheGoalEndsTheLevel() throws Exception {
        phone = Emulator.start();
        phone.winFirstLevel();
        assertEquals(3, ((byte[]) phone.get("GameController", "levelProgress"))[0]);
        assertTrue(((boolean[]) phone.get("GameController", "completedFlags"))[0]);
        // the results screen keeps the time as it draws it
        phone.waitFor("the best time", () -> ((int[]) phone.get("GameController", "bestTimes"))[0] >= 0);
        // the phone paints the results again, as when they show once more after a call, and they
        // still show the new record and no best time before it
        phone.access.getDisplayAccess().repaint();
        phone.access.getDisplayAccess().serviceRepaints();
        assertEquals("the best time line", 0, ink(69 + 14 * 3 + 7));
        assertTrue("the new record line", ink(69 + 14 * 4 + 7) > 0);
        phone.tap(Emulator.SELECT, 9);
    }

    @Test
    public void keyOneDropsTheHeadOfTheQueueIntoTheTopLeftPiece() {
        phone = Emulator.start();
        phone.play(1, 6);
        // The queue's head is read before '1' goes down, and the hold ends once the Spawner
        // reports a peg in flight.
        int head = ((int[]) phone.get("Spawner", "queue"))[0];
        int before = phone.count(0, head);
        phone.hold('1', "a spawn", () -> (Boolean) phone.get("Spawner", "spawning"));
        java.util.Set<Integer> xs = new java.util.HashSet<>();
        // Polls 5 ms apart can miss frames, so every x seen while spawning is true is kept in a
        // set; the wait ends when spawning turns false.
        phone.waitFor("the peg to land", () -> {
            int x = (Integer) Emulator.field(phone.get("Spawner", "spawnedPeg"), "x");
            boolean falling = (Boolean) phone.get("Spawner", "spawning");
            if (falling) xs.add(x);
            return !falling;
        });
        assertTrue("the drop's last stage, at x 46, in " + xs, xs.contains(46));
        // The landed peg adds one peg of the head's type to piece 0, and the queue size reads 10.
        assertEquals(before + 1, phone.count(0, head));
        assertEquals(10, phone.num("Spawner", "queueSize"));
    }

    @Test
    public void keySevenLaunchesMatchingPegsThatMergeAndKeyNineSlidesOneIn() throws Exception {
        phone = Emulator.start();
        phone.play(1, 7);
        // the bottom-left piece (value 0) holds two 3s, the bottom-right one (value 3) one 3
        phone.hold('7', "a launch", () -> phone.pieceInt(-1, "pegCount") == 1);
        phone.waitFor("the launch to end", () -> phone.pieceInt(-1, "state") == 0);
        Object peg = Emulator.field(phone.piece(-1), "launchPegs");
        Object first = java.lang.reflect.Array.get(peg, 0);
        int x = (Integer) Emulator.field(first, "x"), y = (Integer) Emulator.field(first, "y");
        int three = colour("/s3.png");
        // The pixel 4 right and 4 down from the launched peg's x and y must take the colour of
        // /s3.png once it is drawn.
        phone.waitFor("the launched peg on the screen", () -> phone.screenPixel(x + 4, y + 4) == three);
        phone.hold('7', "a second launch", () -> phone.pieceInt(-1, "pegCount") == 2);
        // The second launch makes 2 pegs, which merge into one 3 in slot 0.
        phone.waitFor("the merge", () -> phone.pieceInt(-1, "pegCount") == 1);
        assertEquals(3, phone.pegs(-1)[0]);
        assertEquals("the second slot empties", -1, phone.pegs(-1)[1]);
        phone.waitFor("play", () -> phone.state() == 2);
        // Back in play, '9' slides the merged 3 into piece 3, giving it a second 3; the extra
        // piece empties and the level ends.
        phone.hold('9', "the slide", () -> phone.count(3, 3) == 2);
        assertEquals(0, phone.pieceInt(-1, "pegCount"));
        phone.waitFor("the results", () -> phone.state() == 4);
    }
}
