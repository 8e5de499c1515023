import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

public class MenuTest {
    static GameCanvas game;

    @BeforeClass
    public static void startPhone() throws Exception {
        game = Phone.start();
    }

    @Test
    public void startReachesMainMenu() throws Exception {
        assertEquals(60, game.screen);
    }
}
