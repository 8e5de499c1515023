/*
 * Drives the main menu, the setup screen, help and about through Phone's key presses on one shared
 * GameCanvas, reading private fields by reflection. The phone starts once per class in startPhone,
 * and backToMenu runs after every test, so each test begins on screen 60. A test must therefore
 * end on a screen that Phone.backToMenu can leave: play, setup, or the menu itself.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 1, 2, 3, 12 and 13: start, the main menu, game setup, help and about. */
public class MenuTest {
    static GameCanvas game;

    @BeforeClass
    public static void startPhone() throws Exception {
        game = Phone.start();
    }

    @After
    public void backToMenu() throws Exception {
        Phone.backToMenu();
    }

    @Test
    public void splashThenLoadingThenMainMenu() throws Exception {
        assertEquals(1, game.progress); // the splash was painted once before loading
        assertEquals(0, Phone.get(game, "subScreen"));
        assertNotNull(game.sound);
        assertNotNull(game.battle.unitImages[21]);
        assertNotNull(game.battle.digitImage);
        // Record 1 holds the stored name as a length byte followed by that many bytes, and the
        // loop checks that the same bytes were loaded into nameBuf.
        byte[] name = Phone.record(1);
        assertEquals(name[0], game.nameLength);
        for (int i = 0; i < game.nameLength; i++) {
            assertEquals(name[i + 1], game.nameBuf[i]);
        }
    }

    @Test
    public void menuCyclesSixEntriesWrappingAtBothEnds() throws Exception {
        // Earlier tests may leave menuIndex anywhere, so RIGHT is pressed until it reads 0. The
        // value is compared with Integer.valueOf because get returns a boxed object.
        while (!Phone.get(game, "menuIndex").equals(Integer.valueOf(0))) {
            Phone.press(Phone.RIGHT);
        }
        // From 0, LEFT wraps to the last of six entries, 5, and RIGHT from 5 wraps back to 0. Five
        // RIGHTs from 0 reach 5 without wrapping.
        Phone.press(Phone.LEFT);
        assertEquals(5, Phone.get(game, "menuIndex"));
        Phone.press(Phone.RIGHT);
        assertEquals(0, Phone.get(game, "menuIndex"));
        Phone.press(Phone.RIGHT, 5);
        assertEquals(5, Phone.get(game, "menuIndex"));
        Phone.press(Phone.RIGHT);
        assertEquals(0, Phone.get(game, "menuIndex"));
    }

    @Test
    public void setupRowsChangeWithinTheirBoundsAndRightSoftGoesBack() throws Exception {
        // Entry 0 opens the setup screen, 150, with the cursor on its first row, and UP there
        // stays at 0 rather than wrapping.
        Phone.menuPick(0);
        assertEquals(150, game.screen);
        assertEquals(0, game.cursor);
        Phone.press(Phone.UP);
        assertEquals(0, game.cursor);
        // durationMinutes is placed one step from each end, so the second press of each pair shows
        // the clamp: 6 goes to 5 and stays, and 19 goes to 20 and stays.
        game.durationMinutes = 6;
        Phone.press(Phone.LEFT, 2);
        assertEquals(5, game.durationMinutes);
        game.durationMinutes = 19;
        Phone.press(Phone.RIGHT, 2);
        assertEquals(20, game.durationMinutes);
        // Three presses each way saturate the second row, difficulty, at 2 and at 0 whatever value
        // it started from.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.RIGHT, 3);
        assertEquals(2, game.difficulty);
        Phone.press(Phone.LEFT, 3);
        assertEquals(0, game.difficulty);
        // Two more DOWNs from row 1 stop at row 2, the last row. On that row, RIGHT turns soundOn
        // off and LEFT turns it back on.
        Phone.press(Phone.DOWN, 2);
        assertEquals(2, game.cursor);
        Phone.press(Phone.RIGHT);
        assertEquals(Boolean.FALSE, Phone.get(game, "soundOn"));
        Phone.press(Phone.LEFT);
        assertEquals(Boolean.TRUE, Phone.get(game, "soundOn"));
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(60, game.screen);
    }

    @Test
    public void helpTurnsFourPagesAndSoftKeyGoesBack() throws Exception {
        // Entry 3 sets subScreen 2 and keeps the help page in cursor. Four DOWNs from page 0 stop
        // at 3, so there are four pages and no wrap.
        Phone.menuPick(3);
        assertEquals(2, Phone.get(game, "subScreen"));
        Phone.press(Phone.UP);
        assertEquals(0, game.cursor);
        Phone.press(Phone.DOWN, 4);
        assertEquals(3, game.cursor);
        Phone.press(Phone.UP);
        assertEquals(2, game.cursor);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(0, Phone.get(game, "subScreen"));
    }

    @Test
    public void aboutReturnsOnAnyKey() throws Exception {
        // Entry 4 shows screen 99, and even DOWN, which moves the cursor elsewhere, returns to 60.
        Phone.menuPick(4);
        assertEquals(99, game.screen);
        Phone.press(Phone.DOWN);
        assertEquals(60, game.screen);
    }
}
