import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 14: 退出 stops the loop and the sound and destroys the MIDlet. */
public class QuitTest {
    @Test
    public void quitStopsTheLoopAndTheSoundAndDestroysTheMIDlet() throws Exception {
        GameCanvas game = Phone.start();
        Thread loop = (Thread) Phone.get(game, "gameThread");
        game.sound.play(1); // setup: as a shot leaves it
        Phone.menuPick(5);
        loop.join(5000);
        assertFalse(loop.isAlive());
        assertNull(Phone.get(game, "gameThread"));
        assertFalse(((Boolean) Phone.get(game.sound, "playing")).booleanValue());
        assertTrue(MIDletBridge.getMIDletContext().isLauncher());
    }
}
