/*
 * Calls BattleScreen's rule methods directly on the game's own instance, the private ones through
 * Phone.call, while the game sits in the shop on screen 85, and then checks the fields they
 * change. parkInTheShop starts a new game and opens the shop before each test. backToMenu puts
 * back a fresh Random before leaving, because dice replaces the static random field with one whose
 * nextInt always returns a fixed value. stats refers to the live playerStats array, so writing to
 * it changes the round itself.
 */
import static org.junit.Assert.assertEquals;

import java.util.Random;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The battle rules the jobs rest on, run on the game's own BattleScreen while it waits in the shop. */
public class RulesTest {
    static GameCanvas game;
    static BattleScreen battle;
    /**
     * Fetched again before every test, because leaving a game sets playerStats to null and the
     * next game has a new array.
     */
    static int[] stats;

    @BeforeClass
    public static void startPhone() throws Exception {
        game = Phone.start();
        battle = game.battle;
    }

    @Before
    public void parkInTheShop() throws Exception {
        Phone.newGame();
        Phone.press(Canvas.KEY_NUM3);
        Phone.waitScreen(85);
        stats = battle.playerStats;
    }

    @After
    public void backToMenu() throws Exception {
        // The static random field outlives each test, so it is reset here or a fixed roll would
        // carry into the next class member's test.
        Phone.set(BattleScreen.class, "random", new Random());
        Phone.press(Phone.RIGHT_SOFT);
        Phone.backToMenu();
    }

    /** Setup: every nextInt() of the game's dice gives this value. */
    private static void dice(final int value) throws Exception {
        Phone.set(BattleScreen.class, "random", new Random() {
            public int nextInt() {
                return value;
            }
        });
    }

    @Test
    public void angleDiffMeasuresTheShortWayAcrossTheSeam() throws Exception {
        // angleDiff(a, b) gives b minus a, wrapped into -439..440 on an 880-wide ring. For
        // example, 870 to 10 is +20, and 0 to 441 is -439 rather than 441.
        assertEquals(20, Phone.call(battle, "angleDiff", 870, 10));
        assertEquals(-20, Phone.call(battle, "angleDiff", 10, 870));
        assertEquals(440, Phone.call(battle, "angleDiff", 0, 440));
        assertEquals(-439, Phone.call(battle, "angleDiff", 0, 441));
        assertEquals(-50, Phone.call(battle, "angleDiff", 100, 50));
    }

    @Test
    public void enemyShotsAreQuarteredByArmorStoppedByCheatOneAndEmptyBoth() throws Exception {
        // Index 2 is the enemy's type, set to 1, and index 3 is where it aims.
        int[] enemy = BattleScreen.units[0];
        enemy[2] = 1;
        enemy[3] = stats[5]; // aimed at the crosshair
        dice(1); // roll 1: 20 >> 2 = 5, and randomInt(2) = 1 lets an aimed shot land
        stats[3] = 0;
        Phone.call(battle, "enemyShoot", 0);
        assertEquals(95, stats[7]);
        // With 100 armor, the 5 damage costs one point of armor and one of health: armor goes 100
        // to 99 and health 95 to 94.
        stats[3] = 100;
        Phone.call(battle, "enemyShoot", 0);
        assertEquals(99, stats[3]);
        assertEquals(94, stats[7]);
        // With cheatFlags[1] set, the shot changes neither armor nor health.
        battle.cheatFlags[1] = 1;
        Phone.call(battle, "enemyShoot", 0);
        assertEquals(99, stats[3]);
        assertEquals(94, stats[7]);
        battle.cheatFlags[1] = 0;
        enemy[3] = stats[5] + 100; // a stray shot lands only on a roll of 1
        stats[3] = 0;
        // On a roll of 2 the stray shot misses. On a roll of 1 it takes 5, health 94 to 89.
        dice(2);
        Phone.call(battle, "enemyShoot", 0);
        assertEquals(94, stats[7]);
        dice(1);
        Phone.call(battle, "enemyShoot", 0);
        assertEquals(89, stats[7]);
        battle.difficulty = 2; // 120 >> 2 = 30, 7 through armor
        stats[3] = 50;
        stats[7] = 5;
        // Health and armor both read 0 afterwards, so health stops at 0 instead of going negative.
        Phone.call(battle, "enemyShoot", 0);
        assertEquals(0, stats[7]);
        assertEquals(0, stats[3]);
    }

    /** One pistol shot at a type 1 enemy of height 19 whose bottom is dy below the crosshair. */
    private static int shoot(int dy, int health) throws Exception {
        // Unit 6 is rewritten in place: its position 3 right of the crosshair, its bottom dy below
        // it, and its reach 12 either side at indexes 17 and 18. Indexes 10, 12 and 13 get fixed
        // values so every call starts alike.
        int[] enemy = BattleScreen.units[6];
        enemy[2] = 1;
        enemy[7] = stats[5] + 3;
        enemy[8] = stats[6] + dy;
        enemy[9] = health;
        enemy[10] = 0;
        enemy[12] = 12;
        enemy[13] = 2;
        enemy[17] = enemy[7] - 12;
        enemy[18] = enemy[7] + 12;
        stats[2] = 3;
        battle.targetQueue = new int[4];
        Phone.call(battle, "tryShootUnit", 6);
        // Returns the health the shot took, which is 0 on a miss.
        return health - enemy[9];
    }

    @Test
    public void aHitTakesAnEighthAQuarterOrAHalfByHeightAndAKillPays300() throws Exception {
        // With the bottom 0..8 below the crosshair, a hit takes an eighth of 100 (12). At 9..22 it
        // takes a quarter (25), and at 23..39 a half (50). At -1 and at 40 the shot misses.
        assertEquals(0, shoot(-1, 100));
        assertEquals(12, shoot(0, 100));
        assertEquals(12, shoot(8, 100));
        assertEquals(25, shoot(9, 100));
        assertEquals(25, shoot(22, 100));
        assertEquals(50, shoot(23, 100));
        assertEquals(50, shoot(39, 100));
        assertEquals(0, shoot(40, 100));
        int hits = game.hitCount;
        int left = battle.remainingTargets;
        // 15900 plus the 300 for the kill gives 16000. After the kill, index 11 of the unit reads
        // 6.
        stats[0] = 15900;
        shoot(0, 10);
        assertEquals(6, BattleScreen.units[6][11]);
        assertEquals(hits + 1, game.hitCount);
        assertEquals(left - 1, battle.remainingTargets);
        assertEquals(16000, stats[0]);
    }

    @Test
    public void itemsCostTheirPriceCapTheAmmoAndNeedTheFunds() throws Exception {
        // 2999 is one short of the AK's 3000, so nothing is bought and index 1 stays 0.
        stats[0] = 2999;
        battle.buyItem(0);
        assertEquals(0, stats[1]);
        // This is the AK's price plus two ammo buys of 60. The AK sets weapon 1, 30 rounds and
        // scrollSpeed 8. One buy adds 30 for 60, and from 100 the next stops at the 120 cap,
        // spending all 3120.
        stats[0] = 3000 + 60 + 60;
        battle.buyItem(0);
        assertEquals(1, stats[2]);
        assertEquals(30, stats[9]);
        assertEquals(8, battle.scrollSpeed);
        battle.buyItem(4);
        assertEquals(60, stats[9]);
        stats[9] = 100;
        battle.buyItem(4);
        assertEquals(120, stats[9]);
        assertEquals(0, stats[0]);
        // The AWP costs 4000 and sets weapon 2, 10 rounds and scrollSpeed 6. From 35 an ammo buy
        // stops at its cap of 40, and index 8 goes from 50 to its cap of 60, using the remaining
        // 120.
        stats[0] = 4000 + 80 + 40;
        battle.buyItem(1);
        assertEquals(2, stats[2]);
        assertEquals(10, stats[9]);
        assertEquals(6, battle.scrollSpeed);
        stats[9] = 35;
        battle.buyItem(4);
        assertEquals(40, stats[9]);
        stats[8] = 50;
        battle.buyItem(3);
        assertEquals(60, stats[8]);
        assertEquals(0, stats[0]);
        battle.buyItem(3);
        battle.buyItem(4);
        // Armor fails at 999 money. At 1000 with cheatFlags[0] set, it is given without spending
        // anything.
        stats[0] = 999;
        battle.buyItem(2);
        assertEquals(0, stats[3]);
        assertEquals(999, stats[0]);
        stats[0] = 1000;
        battle.cheatFlags[0] = 1;
        battle.buyItem(2);
        assertEquals(100, stats[3]);
        assertEquals(1000, stats[0]);
        // A further AK buy with the flag set leaves index 1 at 2.
        battle.buyItem(0);
        assertEquals(2, stats[1]);
    }

    @Test
    public void switchingCyclesPistolKnifeAndTheBoughtWeapon() throws Exception {
        // With no bought weapon (index 1 is 0 in a fresh game), switching alternates between the
        // knife 6 (scrollSpeed 12) and the pistol 3 (10). With index 1 set to 2 or 1, the cycle
        // becomes pistol, knife, bought weapon, pistol, and each switch takes that weapon's
        // scrollSpeed.
        battle.switchWeapon();
        assertEquals(6, stats[2]);
        assertEquals(12, battle.scrollSpeed);
        battle.switchWeapon();
        assertEquals(3, stats[2]);
        assertEquals(10, battle.scrollSpeed);
        stats[1] = 2;
        battle.switchWeapon();
        battle.switchWeapon();
        assertEquals(2, stats[2]);
        assertEquals(6, battle.scrollSpeed);
        battle.switchWeapon();
        assertEquals(3, stats[2]);
        stats[1] = 1;
        battle.switchWeapon();
        battle.switchWeapon();
        assertEquals(1, stats[2]);
        assertEquals(8, battle.scrollSpeed);
    }

    @Test
    public void theScrollStepRampsUpToTheWeaponsCapAndTheCrosshairStaysWithin56And173() throws Exception {
        // Successive scrollRight steps are 1, 4, 7 and 10, then stay at 10, the pistol's
        // scrollSpeed. With speedLevel back at 0 and a cap of 6, the steps are 1, 4 and 6.
        int[] steps = {1, 4, 7, 10, 10};
        for (int i = 0; i < steps.length; i++) {
            int x = stats[5];
            battle.scrollRight();
            assertEquals(steps[i], stats[5] - x);
        }
        Phone.set(battle, "speedLevel", Integer.valueOf(0));
        battle.scrollSpeed = 6;
        int[] capped = {1, 4, 6};
        for (int i = 0; i < capped.length; i++) {
            int x = stats[5];
            battle.scrollLeft();
            assertEquals(capped[i], x - stats[5]);
        }
        // Thirty steps each way are more than the range, so the height clamps at 56 and at 173.
        for (int i = 0; i < 30; i++) {
            battle.scrollUp();
        }
        assertEquals(56, stats[6]);
        for (int i = 0; i < 30; i++) {
            battle.scrollDown();
        }
        assertEquals(173, stats[6]);
    }

    @Test
    public void spawnDealsTwoOfEachTypeToTheFarAndNearGroupsAndOneWalker() throws Exception {
        // mapVariant is saved and restored because the round in progress depends on it.
        int variant = battle.mapVariant;
        // Forty real random spawns check counts that must hold for any roll. Units 0..3 get two of
        // type 1 and two of type 2, all at 100 health. Units 4..7 get two of type 1 and two of
        // type 3 or 5, chosen by mapVariant. Unit 8 is type 6 with 150.
        for (int round = 0; round < 40; round++) {
            battle.mapVariant = round % 2;
            battle.spawnUnits();
            int[] far = new int[7];
            int[] near = new int[7];
            for (int i = 0; i < 4; i++) {
                far[BattleScreen.units[i][2]]++;
                near[BattleScreen.units[i + 4][2]]++;
                assertEquals(100, BattleScreen.units[i][9]);
            }
            assertEquals(2, far[1]);
            assertEquals(2, far[2]);
            assertEquals(2, near[1]);
            assertEquals(2, near[round % 2 == 1 ? 5 : 3]);
            assertEquals(6, BattleScreen.units[8][2]);
            assertEquals(150, BattleScreen.units[8][9]);
            assertEquals(9, battle.remainingTargets);
        }
        battle.mapVariant = variant;
    }
}
