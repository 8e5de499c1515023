import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 17: an exception in the game loop shows screen 999 until 0 is pressed, then the MIDlet quits. */
public class FailureTest {
    @Test
    public void aFailureInTheLoopShows999UntilZeroThenQuits() throws Exception {
        GameCanvas game = Phone.start();
        Thread loop = (Thread) Phone.get(game, "gameThread");
        Phone.newGame();
        Phone.press(Canvas.KEY_NUM3);
        BattleScreen.units = null; // setup: the next frame of play fails
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitScreen(999);
        game.keyPressed(Canvas.KEY_NUM5);
        game.keyReleased(Canvas.KEY_NUM5);
        loop.join(1000);
        assertTrue(loop.isAlive());
        assertEquals(999, game.screen);
        game.keyPressed(Canvas.KEY_NUM0);
        game.keyReleased(Canvas.KEY_NUM0);
        loop.join(5000);
        assertFalse(loop.isAlive());
        assertTrue(MIDletBridge.getMIDletContext().isLauncher());
    }
}
