import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** The level codes' rules, each on a level of d.dat that turns on it. */
public class RulesTest {
    private Emulator phone;

    @After
    public void end() {
        if (phone != null) phone.destroy();
    }

    /** Holds a link key until the piece holds that many pegs of the type, and lets go. */
    private void gather(int key, int piece, int type, int count) {
        phone.hold(key, count + " pegs of " + type + " on piece " + piece, () -> phone.count(piece, type) == count);
    }

    private void results() {
        phone.waitFor("the results", () -> phone.state() == 4);
        phone.tap(Emulator.SELECT, 9);
    }

    private int valueAfterClear(int piece) {
        phone.waitFor("the clear", () -> phone.pieceInt(piece, "state") == 2);
        phone.waitFor("the new value", () -> phone.pieceInt(piece, "state") == 0
            && phone.pieceInt(piece, "baseValue") == phone.pieceInt(piece, "targetValue") && phone.state() != 11);
        return phone.pieceInt(piece, "baseValue");
    }

    @Test
    public void clearedPiecesBreakOnBreakingLevels() {
        phone = Emulator.start();
        phone.play(2, 1); // code 8: the top pieces have value 1, and hold a 1 each
        phone.hold('2', "a top piece with two 1s", () -> phone.count(0, 1) == 2 || phone.count(1, 1) == 2);
        int cleared = phone.count(0, 1) == 2 ? 0 : 1;
        assertEquals(-1, valueAfterClear(cleared));
        assertEquals(1, phone.pieceInt(1 - cleared, "baseValue"));
        assertEquals(2, phone.state());
    }

    @Test
    public void clearedPiecesChangeValueAndValueGoalsEndTheLevel() {
        phone = Emulator.start();
        // the top-left piece and the one beside it each hold a peg of its value
        int[][] levels = {
            {5, 3, 1, 2}, // code 24: 1 becomes 2, and all four are 2
            {5, 4, 3, 0}, // code 25: 3 becomes 0, and all four are 0
            {5, 5, 0, 1}, // code 26: 0 becomes 1, and 1, 2, 3, 0 differ
            {6, 1, 2, 4}, // code 30: 2 becomes 4, skipping 3, and 4, 5, 0, 2 differ
            {6, 2, 5, 6}, // code 31: 5 becomes 6, and all four are 6
        };
        for (int[] l : levels) {
            phone.play(l[0], l[1]);
            gather('2', 0, l[2], 2);
            assertEquals("level " + l[0] + "." + l[1], l[3], valueAfterClear(0));
            results();
        }
    }

    @Test
    public void otherGoalsEndTheLevel() {
        phone = Emulator.start();
        phone.play(2, 3); // code 5: the top-left piece (value 4) holds a wildcard; 1 drops 4s
        gather('1', 0, 4, 2);
        phone.waitFor("the wildcard to clear too", () -> phone.count(0, 9) == 0);
        results();
        phone.play(3, 1); // code 16: a full piece of 2s but one 5, and a full piece of 2s
        gather('2', 0, 2, 8);
        results();
        phone.play(6, 3); // code 34: a full piece of 0s but one 3, and a full piece of 0s
        gather('2', 0, 0, 8);
        phone.waitFor("the results", () -> phone.state() == 4);
        assertEquals(9, phone.num("GameController", "carry"));
        phone.tap(Emulator.SELECT, 9);
        phone.play(4, 1); // code 20: clear seven 3s, then eight 4s, for 15
        gather('2', 0, 3, 7);
        phone.waitFor("the score", () -> phone.num("GameController", "score") == 7);
        assertEquals(2, phone.state());
        gather('8', 2, 4, 8);
        results();
        assertEquals(15, phone.num("GameController", "score"));
    }
}
