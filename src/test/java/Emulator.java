import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

import static org.junit.Assert.fail;

/**
 * Runs the game in MicroEmulator's headless device, under the emulator's own MIDlet class loader,
 * and plays it as a player does: keys go down and up through the device, and the game's state is
 * read from its classes.
 */
public class Emulator {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT = -6;

    public MIDlet midlet;
    public MIDletAccess access;

    /** Starts the game with an in-memory record store, and waits until it has loaded. */
    public static Emulator start() {
        return start("--rms", "memory");
    }

    /**
     * Starts the game, and waits until it has loaded; "--rms file" keeps the record store in a
     * folder under user.home, so that the next start reads it.
     */
    public static Emulator start(String... args) {
        String[] all = new String[args.length + 1];
        System.arraycopy(args, 0, all, 0, args.length);
        all[args.length] = "Rotobotix7650";
        Headless.main(all);
        Emulator e = new Emulator();
        e.midlet = MIDletBridge.getCurrentMIDlet();
        e.access = MIDletBridge.getMIDletAccess();
        e.waitFor("the end of loading", () -> e.state() == 0 || e.state() == 21);
        return e;
    }

    /** The folder of the record stores that "--rms file" keeps, under user.home. */
    public static File store() {
        return new File(System.getProperty("user.home"), ".microemulator");
    }

    public static void deleteStore() {
        deleteAll(store());
    }

    private static void deleteAll(File f) {
        File[] in = f.listFiles();
        if (in != null) {
            for (File g : in) deleteAll(g);
        }
        f.delete();
    }

    public Class<?> type(String name) {
        try {
            return Class.forName(name, true, midlet.getClass().getClassLoader());
        } catch (ClassNotFoundException ex) {
            throw new AssertionError(ex);
        }
    }

    /** A static field of one of the game's classes. */
    public Object get(String type, String name) {
        return read(type(type), null, name);
    }

    /** A field of one of the game's objects. */
    public static Object field(Object of, String name) {
        return read(of.getClass(), of, name);
    }

    private static Object read(Class<?> type, Object of, String name) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(of);
            } catch (NoSuchFieldException ex) {
                // look in the superclass
            } catch (IllegalAccessException ex) {
                throw new AssertionError(ex);
            }
        }
        throw new AssertionError("no field " + name);
    }

    public int state() {
        return (Integer) get("GameController", "state");
    }

    public int num(String type, String name) {
        return ((Number) get(type, name)).intValue();
    }

    /** Piece i of the board (4 is the one above it), or the extra piece for -1. */
    public Object piece(int i) {
        return i < 0 ? get("GameController", "extraPiece") : Array.get(get("GameController", "pieces"), i);
    }

    public int pieceInt(int i, String name) {
        return (Integer) field(piece(i), name);
    }

    /** The type of each peg on piece i, -1 for an empty slot. */
    public int[] pegs(int i) {
        Object array = field(piece(i), i < 0 ? "launchPegs" : "pegs");
        int[] types = new int[Array.getLength(array)];
        for (int j = 0; j < types.length; j++) {
            Object peg = Array.get(array, j);
            types[j] = peg == null ? -1 : (Integer) field(peg, "type");
        }
        return types;
    }

    public int count(int i, int type) {
        int n = 0;
        for (int t : pegs(i)) {
            if (t == type) n++;
        }
        return n;
    }

    public String item(int menu, int i) {
        Object list = Array.get(get("GameController", "menus"), menu);
        return (String) Array.get(field(list, "items"), i);
    }

    public int cursor(int menu) {
        return (Integer) field(Array.get(get("GameController", "menus"), menu), "cursor");
    }

    public int screenPixel(int x, int y) {
        BufferedImage screen = (BufferedImage) ((J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage()).getImage();
        return screen.getRGB(x, y) & 0xFFFFFF;
    }

    private DisplayAccess display() {
        return access.getDisplayAccess();
    }

    public void press(int key) {
        display().keyPressed(key);
    }

    public void release(int key) {
        // a key that ended the MIDlet has no display left to reach
        if (display() != null) display().keyReleased(key);
    }

    /**
     * Holds the key down until the game shows what the test waits for, then lets it go. The game
     * acts on a key only once it has seen none down since the last one, so that comes first.
     */
    public void hold(int key, String what, BooleanSupplier until) {
        Object game = read(midlet.getClass(), midlet, "game");
        // A tick that began while the last key was down may still be acting on it, and would
        // disarm the game after the new key went down. So first the release reaches the game, then
        // the loop is seen between two ticks, so that tick has ended, and then the game is armed.
        waitFor("the last key to be let go", () -> num("KeyedValue", "key") == 0);
        waitFor("the loop between two ticks", () -> loopIn(call -> call != null && call.getClassName().equals("java.lang.Thread") && call.getMethodName().equals("sleep")));
        waitFor("the game to see no key down", () -> (Boolean) field(game, "inputPending"));
        press(key);
        try {
            waitFor(what, until);
        } finally {
            release(key);
        }
    }

    /**
     * Whether a thread runs the game loop in the call asked for: null while the loop runs its own
     * code.
     */
    public static boolean loopIn(Predicate<StackTraceElement> call) {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (int i = 0; i < stack.length; i++) {
                if (stack[i].getClassName().equals("GameController") && stack[i].getMethodName().equals("run")
                    && call.test(i > 0 ? stack[i - 1] : null)) return true;
            }
        }
        return false;
    }

    /** A press that moves the game to the given state. */
    public void tap(int key, int toState) {
        hold(key, "state " + toState, () -> state() == toState);
    }

    /**
     * Walks from the title, the world select or a level select to a level, and starts it: floors
     * and levels count from 1, as the lift and the level row show them.
     */
    public void play(int floor, int level) {
        if (state() == 0) tap(SELECT, 1);
        if (state() == 1) enter(13);
        if (state() == 9 && cursor(3) != floor) {
            move(4, 0);
            enter(13);
        }
        if (state() == 13) {
            move(3, floor);
            enter(9);
        }
        move(4, level);
        hold(SELECT, "the level", () -> state() == 2 || state() == 20);
        if (state() == 2) waitFor("the level to start", () -> state() == 2);
    }

    /** Wins level 1 of floor 1, whose top pieces (value 1) hold a 1 each, up to its results. */
    public void winFirstLevel() {
        play(1, 1);
        hold('2', "a top piece with two 1s", () -> count(0, 1) == 2 || count(1, 1) == 2);
        waitFor("the results", () -> state() == 4);
    }

    /** From level select back through the world select to the main menu. */
    public void toMainMenu() {
        move(4, 0);
        enter(13);
        move(3, 0);
        tap(SELECT, 1);
    }

    /** From the main menu, flips the sound in the options, and comes back. */
    public void flipSound() {
        step(DOWN, 0, 1);
        tap(SELECT, 12);
        step(UP, 1, 3);
        tap(SELECT, 1);
    }

    /** Presses the key, one press a step, until a menu's cursor is on the item. */
    public void step(int key, int menu, int to) {
        while (cursor(menu) != to) {
            int from = cursor(menu);
            hold(key, "a step from " + from, () -> cursor(menu) != from);
        }
    }

    /** Chooses the item under the cursor, and passes the help that shows on the way in. */
    public void enter(int to) {
        hold(SELECT, "state " + to, () -> state() == to || state() == 18 || state() == 19);
        if (state() != to) tap(SELECT, to);
    }

    /** Steps the lift (menu 3) or the level row (menu 4) to a stop, one press a step. */
    public void move(int menu, int to) {
        int from = state();
        while (cursor(menu) != to) {
            boolean up = cursor(menu) < to;
            hold(menu == 3 ? (up ? UP : DOWN) : (up ? RIGHT : LEFT), "a step", () -> state() == 5);
            waitFor("the step to end", () -> state() == from);
        }
    }

    public void waitFor(String what, BooleanSupplier until) {
        long end = System.currentTimeMillis() + 60000;
        while (!until.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("waited in vain for " + what + ", in state " + state() + " key " + get("KeyedValue", "key") + " action " + get("KeyedValue", "action"));
            pause(5);
        }
    }

    public static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ex) {
            throw new AssertionError(ex);
        }
    }

    /** Ends the game as the host does when the phone leaves it. */
    public void destroy() {
        try {
            access.destroyApp(true);
        } catch (Exception ex) {
            throw new AssertionError(ex);
        }
    }
}
