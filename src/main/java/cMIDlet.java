import javax.microedition.midlet.MIDlet;

/**
 * The start: creates the game canvas, shows it and runs its thread.
 */
public class cMIDlet extends MIDlet {
    public static cMIDlet instance;
    /** The MIDlet the exit screens end. */
    public static Object host;
    public static boolean exitRequested;
    private GameCanvas canvas;

    public cMIDlet() {
        instance = this;
        host = this;
    }

    protected void startApp() {
        if (canvas == null) {
            canvas = new GameCanvas();
            canvas.show();
            new Thread(canvas).start();
        }
    }

    protected void pauseApp() {
    }

    /**
     * Stops the game loop and ends the MIDlet, once.
     */
    protected void destroyApp(boolean unconditional) {
        GameCanvas.state = 0;
        if (!exitRequested) {
            exitRequested = true;
            notifyDestroyed();
        }
    }

    public static void exit() {
        exitRequested = true;
        GameCanvas.state = 0;
        instance.notifyDestroyed();
    }
}
