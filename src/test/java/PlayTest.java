/*
 * Plays rounds on the live game. Each test starts a new game from the menu into screen 300 and
 * leaves through Phone.backToMenu, while the game thread keeps running frames, so tests wait on
 * fields rather than counting steps. State is read and written on GameCanvas and its BattleScreen,
 * through public fields or Phone's reflection helpers. Several tests write cheatFlags,
 * playerStats, remainingTargets or sliceTime to force a case the round would reach only slowly.
 * Crosshair distances go through the game's own angleDiff, so the map's wrap-around seam is
 * measured the same way the game measures it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 4 to 8 and 15: a level loads, a round is played, the shop, round ends, the bomb, leaving. */
public class PlayTest {
    static GameCanvas game;
    static BattleScreen battle;

    @BeforeClass
    public static void startPhone() throws Exception {
        game = Phone.start();
        battle = game.battle;
    }

    @Before
    public void newGame() throws Exception {
        Phone.newGame();
    }

    @After
    public void backToMenu() throws Exception {
        Phone.backToMenu();
    }

    /**
     * Index 5 of playerStats is the crosshair's position on the map, which crosshairFrom measures
     * against.
     */
    private static int x() {
        return battle.playerStats[5];
    }

    /** Distance from a map position to the crosshair across the seam, as the game measures it. */
    private static int crosshairFrom(int position) throws Exception {
        return Phone.call(battle, "angleDiff", position, x());
    }

    /** Holds the key until the crosshair lies within lo..hi of the position. */
    private static void holdUntilCrosshairFrom(int key, int position, int lo, int hi) throws Exception {
        // The key is held by hand rather than through Phone.press, so the game keeps moving the
        // crosshair until the distance falls in lo..hi. The 20 s limit ends the wait even if the
        // range is never reached.
        game.keyPressed(key);
        long end = System.currentTimeMillis() + 20000;
        while ((crosshairFrom(position) < lo || crosshairFrom(position) > hi) && System.currentTimeMillis() < end) {
            Thread.sleep(1);
        }
        game.keyReleased(key);
    }

    @Test
    public void leftSoftOnSetupLoadsTheLevelAndStartsTheFirstRound() throws Exception {
        // Loading ends with progress at 95. timeLimit is the chosen minutes in milliseconds, so 5
        // minutes gives 300000.
        assertEquals(95, game.progress);
        assertEquals(game.durationMinutes * 60000, game.timeLimit);
        assertEquals(5, battle.trackCount);
        assertEquals(1, battle.markerCount);
        assertNotNull(battle.tileImages[13]);
        assertNotNull(battle.backdropImage);
        assertTrue(battle.columnCount > 1 && battle.leftColumn >= 0);
        assertEquals(9, battle.remainingTargets);
        // A first round starts with 1000 money at index 0, the pistol (3) at index 2, 20 rounds at
        // index 8 and 100 health at index 7.
        assertEquals(1000, battle.playerStats[0]);
        assertEquals(3, battle.playerStats[2]);
        assertEquals(20, battle.playerStats[8]);
        assertEquals(100, battle.playerStats[7]);
    }

    @Test
    public void arrowsAndDigitsMoveTheCrosshairOverTheWrappingMap() throws Exception {
        // One LEFT press scrolls the view across the seam, so scrollX wraps above 800, while the
        // crosshair stays 64 past scrollX. KEY_NUM5 then moves both to the right and keeps that
        // same 64.
        Phone.press(Phone.LEFT);
        assertTrue(battle.scrollX > 800);
        assertEquals(64, crosshairFrom(battle.scrollX));
        int before = x();
        Phone.press(Canvas.KEY_NUM5);
        assertTrue(x() > before);
        assertEquals(64, crosshairFrom(battle.scrollX));
        // Index 6 is the crosshair's height. DOWN takes it above 144 and KEY_NUM1 brings it back
        // down.
        Phone.press(Phone.DOWN);
        assertTrue(battle.playerStats[6] > 144);
        before = battle.playerStats[6];
        Phone.press(Canvas.KEY_NUM1);
        assertTrue(battle.playerStats[6] < before);
    }

    @Test
    public void shotsKillTheEnemyThatWalksUpPaying300() throws Exception {
        battle.cheatFlags[1] = 1; // setup: the enemies cannot end the round meanwhile
        // Five DOWNs hold the crosshair at 173, its lower limit, which is where the walker is
        // shot.
        Phone.press(Phone.DOWN, 5);
        assertEquals(173, battle.playerStats[6]);
        // units[8] is the live array of the walker the game moves each frame. Index 7 is its map
        // position and index 9 its health.
        int[] walker = BattleScreen.units[8];
        long end = System.currentTimeMillis() + 20000;
        // Waits until the walker is within 10 of the crosshair on either side before firing.
        while (Math.abs(crosshairFrom(walker[7])) >= 10 && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        int health = walker[9];
        // KEY_NUM9 fires once and spends one of the 20 rounds. SELECT then keeps firing until the
        // walker dies, and the ammo floor of 10 keeps the loop from running forever.
        Phone.press(Canvas.KEY_NUM9);
        assertEquals(19, battle.playerStats[8]);
        while (walker[9] > 0 && battle.playerStats[8] > 10) {
            Phone.press(Phone.SELECT);
        }
        assertTrue(health > 0 && walker[9] <= 0);
        assertEquals(1, game.hitCount);
        assertEquals(8, battle.remainingTargets);
        // A kill adds one hit, removes one target and pays 300 on top of the starting 1000.
        assertEquals(1300, battle.playerStats[0]);
    }

    @Test
    public void enemiesWalkAimAndShootBack() throws Exception {
        // Key 3 opens the shop, and two DOWNs with left soft buy the item that sets armor, index
        // 3, to 100. Right soft then returns to play.
        Phone.press(Canvas.KEY_NUM3);
        Phone.press(Phone.DOWN, 2);
        Phone.press(Phone.LEFT_SOFT);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(100, battle.playerStats[3]);
        int[] start = new int[9];
        for (int i = 0; i < 9; i++) {
            start[i] = BattleScreen.units[i][7];
        }
        // The crosshair is parked within 10 of map position 440, and the enemies are left to act
        // while it stays there.
        holdUntilCrosshairFrom(Phone.RIGHT, 440, -10, 10);
        boolean aimed = false;
        long end = System.currentTimeMillis() + 30000;
        // Runs until armor and health have both dropped below 100 and some enemy's index 10 has
        // read 18, or until 30 s pass. aimed is ORed on every pass, so one sighting is enough.
        while ((battle.playerStats[3] == 100 || battle.playerStats[7] == 100 || !aimed) && System.currentTimeMillis() < end) {
            for (int i = 0; i < 9; i++) {
                aimed |= BattleScreen.units[i][10] == 18;
            }
            Thread.sleep(1);
        }
        assertTrue(battle.playerStats[3] < 100 && battle.playerStats[7] < 100);
        assertTrue(aimed);
        // Counts the enemies whose position changed from the snapshot taken before aiming.
        int walked = 0;
        for (int i = 0; i < 9; i++) {
            walked += BattleScreen.units[i][7] != start[i] ? 1 : 0;
        }
        assertTrue(walked > 0);
    }

    @Test
    public void hudShowsHealthArmorAmmoAndEnemiesLeft() throws Exception {
        Phone.press(Canvas.KEY_NUM3);
        // render draws a frame into an off-screen 128x128 image so that single HUD pixels can be
        // read back.
        Image frame = Image.createImage(128, 128);
        battle.render(frame.getGraphics());
        int white = 0xffffff;
        assertEquals(white, pixel(frame, 30, 12)); // health 100
        assertEquals(white, pixel(frame, 62, 12)); // armor 0
        assertEquals(white, pixel(frame, 90, 12)); // ammo 20
        assertEquals(white, pixel(frame, 124, 12)); // 9 enemies
        // Leaving the shop, key 2 switches to the knife, and key 3 reopens the shop so the second
        // render is taken on the same screen as the first.
        Phone.press(Phone.RIGHT_SOFT);
        Phone.press(Canvas.KEY_NUM2);
        Phone.press(Canvas.KEY_NUM3);
        battle.render(frame.getGraphics());
        assertFalse(white == pixel(frame, 90, 12)); // the knife has no ammo
        Phone.press(Phone.RIGHT_SOFT);
    }

    private static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // getRGB returns ARGB, so the alpha byte is masked off before comparing with 0xffffff.
        return rgb[0] & 0xffffff;
    }

    @Test
    public void twoSwitchesBetweenPistolAndKnife() throws Exception {
        // With no weapon bought, key 2 toggles index 2 between 6, the knife, and 3, the pistol.
        Phone.press(Canvas.KEY_NUM2);
        assertEquals(6, battle.playerStats[2]);
        Phone.press(Canvas.KEY_NUM2);
        assertEquals(3, battle.playerStats[2]);
    }

    @Test
    public void aShotPlaysTheSoundOnlyWhenSoundIsOn() throws Exception {
        // The sound is stopped first so that playing reflects only this test's shots. The 200 ms
        // sleeps give the game thread time to handle each shot.
        game.sound.stop();
        Phone.set(game, "soundOn", Boolean.FALSE);
        Phone.press(Canvas.KEY_NUM9);
        Thread.sleep(200);
        assertEquals(Boolean.FALSE, Phone.get(game.sound, "playing"));
        Phone.set(game, "soundOn", Boolean.TRUE);
        Phone.press(Canvas.KEY_NUM9);
        Thread.sleep(200);
        assertEquals(Boolean.TRUE, Phone.get(game.sound, "playing"));
    }

    @Test
    public void shopBuysWithLeftSoftSelectAnd9AndAmmoKeysHereAndInPlay() throws Exception {
        battle.playerStats[0] = 16000; // setup: money that takes many rounds to earn
        Phone.press(Canvas.KEY_NUM3);
        assertEquals(85, game.screen);
        assertEquals(0, game.cursor);
        Phone.press(Phone.LEFT_SOFT); // AK
        assertEquals(1, battle.playerStats[2]);
        assertEquals(30, battle.playerStats[9]);
        // Pound buys the bought weapon's rounds at index 9, taking them from 30 to 60. Star buys
        // index 8's rounds, taking them from 20 to 40.
        Phone.press(Canvas.KEY_POUND);
        assertEquals(60, battle.playerStats[9]);
        Phone.press(Canvas.KEY_STAR);
        assertEquals(40, battle.playerStats[8]);
        Phone.press(Phone.UP);
        assertEquals(2, game.cursor);
        Phone.press(Phone.SELECT); // KEV
        assertEquals(100, battle.playerStats[3]);
        Phone.press(Phone.UP);
        Phone.press(Canvas.KEY_NUM9); // AWP
        assertEquals(2, battle.playerStats[2]);
        // 16000 less 3000, 60, 40, 1000 and 4000 leaves 7900.
        assertEquals(16000 - 3000 - 60 - 40 - 1000 - 4000, battle.playerStats[0]);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(300, game.screen);
        // Star and pound also buy in play. Index 8 reaches 60, and index 9 goes from the AWP's 10
        // to 20, because the AWP replaced the AK and its rounds.
        Phone.press(Canvas.KEY_STAR);
        Phone.press(Canvas.KEY_POUND);
        assertEquals(60, battle.playerStats[8]);
        assertEquals(20, battle.playerStats[9]);
        // Right soft in play opens the shop, 85, and pressing it again leaves, so backToMenu finds
        // screen 300.
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(85, game.screen);
        Phone.press(Phone.RIGHT_SOFT);
    }

    /** In the shop with just its price, left soft on the AK, then back to play. */
    private static void buyTheAk() throws Exception {
        // Exactly the AK's price, so the purchase leaves 0 money and the payouts that follow can
        // be read directly.
        battle.playerStats[0] = 3000;
        Phone.press(Canvas.KEY_NUM3);
        Phone.press(Phone.LEFT_SOFT);
        Phone.press(Phone.RIGHT_SOFT);
    }

    @Test
    public void noEnemiesLeftWinsAndTheNextRoundKeepsWeaponsPaying2500() throws Exception {
        // cheatFlags[1] stops the enemies from ending the round first. Screen 75 follows the win,
        // and play resumes on 300.
        battle.cheatFlags[1] = 1;
        buyTheAk();
        battle.remainingTargets = 0; // setup: all nine shot
        Phone.waitScreen(75);
        Phone.waitScreen(300);
        assertEquals(1, game.winCount);
        // Money was 0 after the AK, so 2500 is exactly the win payout. The AK (1) and its 30
        // rounds carry over, and nine targets are back.
        assertEquals(2500, battle.playerStats[0]);
        assertEquals(1, battle.playerStats[2]);
        assertEquals(30, battle.playerStats[9]);
        assertEquals(9, battle.remainingTargets);
    }

    @Test
    public void noHealthLosesAndAFreshRoundPays1000() throws Exception {
        buyTheAk();
        battle.playerStats[7] = 0; // setup: shot down
        Phone.waitScreen(70);
        Phone.waitScreen(300);
        // A loss counts once in both lossCount and killCount and resets the round: 1000 money, the
        // pistol, no bought weapon at index 1, and full health.
        assertEquals(1, game.lossCount);
        assertEquals(1, game.killCount);
        assertEquals(1000, battle.playerStats[0]);
        assertEquals(3, battle.playerStats[2]);
        assertEquals(0, battle.playerStats[1]);
        assertEquals(100, battle.playerStats[7]);
    }

    /** Setup: the round clock at 90 s, so that the bomb appears. */
    private static void plantBomb() throws Exception {
        // sliceTime is written in a loop, each time just past 90 s, until bombTimer turns nonzero.
        battle.cheatFlags[1] = 1;
        while (battle.bombTimer == 0) {
            game.sliceTime = 90001;
            Thread.sleep(100);
        }
    }

    @Test
    public void holdingFireOnTheBombDefusesItAndWins() throws Exception {
        plantBomb();
        // The crosshair is lowered to 173 and then moved so it lies 0 to 20 past bombX. It comes
        // from the left when it is behind the bomb and from the right when it is more than 20
        // ahead.
        Phone.press(Phone.DOWN, 5);
        if (crosshairFrom(battle.bombX) < 0) {
            holdUntilCrosshairFrom(Phone.RIGHT, battle.bombX, 0, 10);
        } else if (crosshairFrom(battle.bombX) > 20) {
            holdUntilCrosshairFrom(Phone.LEFT, battle.bombX, 10, 20);
        }
        // Fire is held, not tapped, until the win screen 75 appears, so the defuse takes place
        // over many frames.
        game.keyPressed(Canvas.KEY_NUM9);
        Phone.waitScreen(75);
        game.keyReleased(Canvas.KEY_NUM9);
        assertEquals(1, game.winCount);
        Phone.waitScreen(300);
        assertEquals(0, battle.bombTimer);
    }

    @Test
    public void aBombNotDefusedBy115SecondsBlastsAndTheRoundRestarts() throws Exception {
        plantBomb();
        // sliceTime is pushed past 115 s on every pass until play leaves 300. Screen 80 follows
        // the blast, which counts as a loss, and the next round has no bomb and full health.
        while (game.screen == 300) {
            game.sliceTime = 115001;
            Thread.sleep(10);
        }
        assertEquals(80, game.screen);
        Phone.waitScreen(300);
        assertEquals(1, game.lossCount);
        assertEquals(0, battle.bombTimer);
        assertEquals(100, battle.playerStats[7]);
    }

    @Test
    public void leftSoftLeavesTheGameReleasingItAndClearingCheats() throws Exception {
        // cheatFlags[2] is set here so the test can see leaving clear it. Left soft in play
        // returns to 60 and sets the round's arrays to null.
        battle.cheatFlags[2] = 1;
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(60, game.screen);
        assertNull(BattleScreen.units);
        assertNull(battle.playerStats);
        assertNull(battle.vehicleImages);
        assertEquals(0, battle.cheatFlags[2]);
    }
}
