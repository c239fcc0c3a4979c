/*
 * Connects the platform lifecycle to the game. The constructor builds the canvas and a controller
 * that holds this MIDlet and the canvas. startApp shows the canvas and starts the controller,
 * pauseApp asks it to stop, and destroyApp saves progress, stops it and tells the platform.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public final class Rotobotix7650 extends MIDlet implements CommandListener {

    private Display display;
    private GameController game;
    private GameCanvas canvas;

    static {
        System.gc();
    }

    public Rotobotix7650() {
        display = Display.getDisplay(this);
        canvas = new GameCanvas();
        // The canvas is built first because the controller is handed it here.
        game = new GameController(this, canvas);
    }

    public void commandAction(Command c, Displayable s) {
     //not used here
    }

    public void startApp() {
        display.setCurrent(canvas);
        this.startGame();
    }

    public void startGame() {
        game.start();
    }

    /**
     * The platform may call startApp again after this pause, which makes the canvas current and
     * runs start again.
     */
    public void pauseApp() {
        game.requestStop();
    }

    public void destroyApp(boolean unconditional) {
        // Saving comes before stopping, and notifyDestroyed is called last to end the MIDlet.
        this.game.saveProgress();
        this.game.stop();
        notifyDestroyed();
    }

}
