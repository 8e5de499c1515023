import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * This is the MIDlet that wraps around
 * our GameCanvas
 *
 */
public final class QcsMIDlet extends MIDlet {
    private GameCanvas screen;
    /**
     * The game thread starts here, once, so the empty startApp and pauseApp never restart or pause
     * it.
     */
    public QcsMIDlet() {
        screen = new GameCanvas(this);
        Display d = Display.getDisplay(this);
        d.setCurrent(screen);
        screen.startThread();
    }
    public void pauseApp() {}
    public void startApp() {}
    
    /**
     * quit
     * Stops the game, clears the display
     * and exits the MIDlet.
     **/
    public void quit() {
        screen.stopGame();
        Display d = Display.getDisplay(this);
        d.setCurrent(null);
        destroyApp(true);
    }
    
    public void destroyApp(boolean finish) {
        // Stops the game thread, then tells the platform the MIDlet is destroyed, whatever finish
        // says.
        screen.stopGame();
        notifyDestroyed();
    }
}
