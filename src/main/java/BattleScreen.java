/*
 * Runs the battle screen of a sideways-scrolling shooter on an 880-pixel map that wraps around. It
 * loads images and a binary map, deals nine enemy units into six layers, steps each unit's action
 * state machine, resolves the player's and the enemies' shots, and draws the scene, HUD and shop.
 * Unit state sits in rows of the static units table and player state in playerStats, both read by
 * fixed index, and angleDiff measures every horizontal gap across the seam. init must run before
 * initLevel, and initLevel before startStage or continueStage; releaseResources drops the level
 * data that initLevel builds.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BattleScreen {
    /**
     * Owning canvas: read for keyHeld, elapsed and timer, and written for loading progress,
     * repaint requests, sounds, hit and kill counts, the screen number and the shop cursor.
     */
    GameCanvas game;
    /**
     * 24 unit frames indexed by a unit's [6]; loadImages fills the fixed sheets and
     * loadLevelImages fills slots 12..15 or 16..20 for the map variant.
     */
    Image[] unitImages;
    /**
     * Six scenery sprites cut by loadLevelImages and indexed by the first field of trackSprites
     * and markerSprites; slot 1 is never cut and stays null.
     */
    public Image[] vehicleImages;
    /**
     * Four shop icons, loaded on the first drawShopScreen call and drawn by drawSlot; init only
     * allocates the empty array.
     */
    public Image[] panelImages;
    /**
     * Ten pieces cut from /a.png: render uses slot 0 for the bomb icon, 1..3 for animated effect
     * frames, 4 for the HUD icon strip, and 5, 6, 8 and 9 together with 7 for the weapon views.
     */
    Image[] effectImages;
    /**
     * One strip with digits stacked 5 pixels apart; drawNumber lifts it by digit * 5 under a
     * 5-pixel-tall clip so one digit shows.
     */
    Image digitImage;
    /**
     * Two frames that render shows for a single frame when effectPhase is 1 or 2.
     */
    Image[] fireImages;
    /**
     * Fetched again from the Graphics in every render call and used only to draw horizontally
     * mirrored units.
     */
    DirectGraphics directGraphics;
    /**
     * Vertical shift render applies to the scene so the crosshair sits near screen row 64; the HUD
     * part of render undoes it.
     */
    int viewOffsetY;
    /**
     * Shared generator behind randomInt and the x jitter of the type 1 burst in updateUnits.
     */
    private static Random random = new Random();
    /**
     * Three switches read as 1 or 0: [0] waives purchase costs and pins money at 16000 on stage
     * start, [1] skips the health deductions in enemy attacks, [2] keeps ammo from being spent.
     */
    byte[] cheatFlags;
    /**
     * Set to 1 by any player or enemy shot; update plays sound effect 1 once and clears it, so
     * several shots in one tick make one sound.
     */
    private int shotFired;
    /**
     * One row of 25 ints per unit: [0] row into the move tables, [1] present flag, [2] type 1..6,
     * [3] aimed x, [4] layer 0..5, [5] visibility 0..2, [6] current frame, [7] map x, [8] bottom
     * y, [9] health, [10] action, [11] action timer, [12] half width, [13] spriteInfo row, [14]
     * base frame, [15] zone or gate index, [16] crosshair-over flag, [17] and [18] hit bounds,
     * [19] mirror flag.
     */
    static int[][] units;
    /**
     * Nine after initLevel; every per-unit loop runs up to it.
     */
    int unitCount;
    /**
     * First unit index and unit count per layer, set by initLevel: layer 5 holds units 0..1, layer
     * 4 units 2..3, layer 3 units 4..5, and layers 2, 1 and 0 one unit each at 6, 7 and 8.
     */
    int[] unitRangeStart;
    int[] unitRangeCount;
    /**
     * 0 or 1, drawn per level in initLevel; it picks unit sheet 3 or 4 and whether the middle
     * units are type 3 or type 5.
     */
    int mapVariant;
    /**
     * Units still alive: spawnUnits sets it to 9, each kill lowers it, and render shows it at the
     * HUD's right edge.
     */
    int remainingTargets;
    /**
     * Bomb state read by render and updateFire: 1..19 blink the HUD icon and count up one per
     * frame, then 20 and 21 alternate each frame while the map icon shows at bombX. Both stage
     * starts reset it to 0.
     */
    int bombTimer;
    /**
     * Map x of the bomb; a defuse needs the crosshair 0..20 to its right, and drawLoseScreen tests
     * whether it is on screen.
     */
    int bombX;
    private final int hitMarkerY;
    /**
     * 0 when idle; updateFire starts it at 1 and adds one per call, and render draws the bar while
     * it is positive.
     */
    public int defuseProgress;
    /**
     * Held-key acceleration 0..4: each scroll call raises it and update lowers it by one per tick
     * while no key is held. The step it yields is 1 + 3 * speedLevel.
     */
    private int speedLevel;
    /**
     * Lowered by one per scrollRight call down to a floor of -6.
     */
    int recoilTimer;
    /**
     * Raised by 2 per scrollDown call that stays above the y limit, up to 12.
     */
    int scrollBoost;
    /**
     * Per-weapon cap on the horizontal step: 10 for weapon 3, 12 for weapon 6, 8 for weapon 1 and
     * 6 for weapon 2.
     */
    int scrollSpeed;
    /**
     * Gap from the last map column to the first across the seam, set by loadMap and used as the
     * last column's reach when the column range wraps.
     */
    private int wrapWidth;
    private int[][] damageTable;
    private int[] damageValues;
    private byte[] rollShift;
    private byte[][] moveTableA;
    private byte[][] moveTableB;
    /**
     * 0..2, set by initLevel; selects the damageTable row for enemy attacks.
     */
    int difficulty;
    /**
     * Player state by index: [0] money, [1] bought weapon (0 none, 1 or 2), [2] current weapon,
     * [3] armor, [4] fire cooldown, [5] crosshair map x, [6] crosshair y, [7] health, [8] ammo for
     * weapon 3, [9] ammo for weapons 1, 2 and 4, [13] hits one shot may score.
     */
    int[] playerStats;
    /**
     * True while a shot is live: fireWeapon sets it, render clears it for weapons 1..3 and
     * switchWeapon clears it, and fireWeapon traces the shot again on every call while it stays
     * true.
     */
    boolean isFiring;
    /**
     * Three slots of [map x, frames left]; the type 5 blast fills a free slot with 3 and render
     * draws and counts each active slot down once per frame.
     */
    private int[][] flashMarks;
    /**
     * Hit animation step: 1 or 2 show a fireImages frame once, 3, 4 and 5 show effect frames 3, 2
     * and 1 on successive frames, then it returns to 0.
     */
    private int effectPhase;
    /**
     * [0] counts the hits the current shot has scored and [1..3] record them: 10 + unit index for
     * a unit, 100 or 200 for cover that ended the shot. updateFire clears it after each firing
     * call.
     */
    int[] targetQueue;
    private byte[][] spriteInfo;
    public byte[][] imageSizes;
    /**
     * Windows on the map ring: layers 3 and 4 show and take hits only inside a zone and layer 5
     * only inside a gate; pathBounds is the x range the single layer 1 unit paces at height pathY.
     */
    public int zoneCount;
    public int gateCount;
    public int[][] zoneBounds;
    public int[][] gateBounds;
    public int[][] pathBounds;
    public int[] pathY;
    /**
     * Counts of track and marker scenery sprites; loadMap replaces these starting values with the
     * map's.
     */
    public int trackCount;
    public int markerCount;
    /**
     * Each row is [vehicleImages index, map x, y] from the map; tracks draw over layers 3 and 4,
     * markers over layer 5, and the hit boxes of both stop shots from weapon 3.
     */
    public int[][] trackSprites;
    public int[][] markerSprites;
    /**
     * Five decimal digits of the number drawNumber is drawing, most significant first.
     */
    int[] digitBuffer;
    /**
     * Screen width findStartPosition uses when choosing the right column.
     */
    int visibleWidth;
    int viewWidth;
    final int spriteSize;
    /**
     * Backdrop from /c.png, drawn three times 64 pixels apart.
     */
    Image backdropImage;
    /**
     * 16x16 tiles cut from /b.png; columnTiles holds indices into it.
     */
    Image[] tileImages;
    /**
     * Per map column: columnX is its map x, and columnTiles and columnTileY list its tiles' image
     * indices and y values, columnTileCounts entries long.
     */
    int[] columnX;
    int[][] columnTiles;
    int[][] columnTileY;
    int[] columnTileCounts;
    /**
     * Map x at the left screen edge, kept in 0..879; the crosshair x in playerStats[5] moves with
     * it, 64 ahead.
     */
    int scrollX;
    /**
     * Inclusive, wrapping range of map columns render draws; -1 when findStartPosition found none.
     * The start pair keeps the values at scroll 0 for stage restarts.
     */
    int leftColumn;
    int rightColumn;
    int startLeftColumn;
    int startRightColumn;
    /**
     * Number of map columns read by loadMap.
     */
    int columnCount;

    /**
     * Fills only fixed tables and map geometry; images, level data and playerStats come later from
     * init and initLevel.
     */
    public BattleScreen(GameCanvas game) {
        hitMarkerY = 170;
        // Row is the difficulty (0..2) and column is enemy type minus 1. Column 4 also feeds the
        // state 6 blast and column 5 the state 8 attack.
        damageTable = new int[][]{{20, 25, 15, 20, 25, 20}, {80, 100, 60, 80, 60, 80}, {120, 160, 80, 100, 80, 100}};
        // Player weapon damage by playerStats[2] - 1. tryShootUnit applies 1/8, 1/4 or 1/2 by hit
        // height, so weapon 3's 100 deals 12, 25 or 50; weapon 6 uses the last entry, 320, in full
        // or halved.
        damageValues = new int[]{120, 400, 100, 200, 80, 320};
        // Indexed by a roll 0..9, so a shift of 1 comes up once in 10, 2 six times and 3 three
        // times; difficulty 1's 80 against type 1 then deals 40, 20 or 10.
        rollShift = new byte[]{1, 2, 2, 2, 2, 2, 2, 3, 3, 3};
        // Row is the unit's [0]; a roll 0..9 gives 1 (hold and record the crosshair x), 3 (attack)
        // or 9 (walk). moveTableA decides after an attack and moveTableB after a walk; row 1 of
        // table A walks 8 times in 10.
        moveTableA = new byte[][]{{1, 1, 1, 3, 3, 3, 3, 3, 3, 9}, {1, 9, 9, 9, 9, 9, 9, 9, 9, 3}, {1, 1, 1, 9, 9, 9, 9, 1, 3, 3}};
        moveTableB = new byte[][]{{1, 1, 1, 1, 3, 3, 3, 3, 3, 9}, {3, 3, 3, 1, 1, 1, 1, 1, 1, 9}, {1, 1, 1, 1, 9, 9, 3, 3, 3, 1}};
        // Per sprite row: [0] is the half width copied into a unit's [12], and [1] is doubled by
        // tryShootUnit for the height a hit may reach. Each standing row is followed by its
        // walking row, used as [13] + 1.
        spriteInfo = new byte[][]{{9, 14}, {16, 15}, {12, 19}, {22, 20}, {9, 13}, {16, 15}, {12, 20}, {19, 20}, {12, 20},
                {18, 20}, {33, 29}, {34, 29}};
        // Per vehicle sprite: [0] drawn width, also render's clip width, [1] height, then the hit
        // box for weapon 3 as x offset [2], y offset [3], width [4] and height [5].
        imageSizes = new byte[][]{{44, 42, 0, 0, 44, 42}, {46, 36, 1, 0, 44, 42}, {32, 36, 2, 0, 28, 36}, {23, 26, 1, 0, 21, 26},
                {28, 27, 0, 0, 28, 27}, {28, 22, 1, 0, 26, 22}};
        zoneCount = 2;
        gateCount = 3;
        // Zone windows for layers 3 and 4 and gate windows for layer 5, as map x from and to;
        // render clips those units to their window and fireWeapon treats crosshair x outside them
        // as cover.
        zoneBounds = new int[][]{{96, 390}, {615, 802}};
        gateBounds = new int[][]{{144, 232}, {281, 343}, {615, 723}};
        pathBounds = new int[][]{{425, 590}};
        // The layer 1 unit starts strictly inside pathBounds[0] and walks between its ends with
        // its bottom at y 106.
        pathY = new int[]{106};
        trackCount = 5;
        markerCount = 1;
        // Five slots, so drawNumber shows at most the five lowest digits, up to 99999.
        digitBuffer = new int[5];
        visibleWidth = 128;
        viewWidth = 128;
        spriteSize = 16;
        this.game = game;
    }

    public void update() {
        // Visibility goes first: it zeroes [5] for every unit, and updateUnits then branches on
        // the fresh value and writes the blink state of dying units into it.
        updateVisibility();
        updateUnits();
        // Fire cooldown drops by one per tick; fireWeapon starts a new shot only at 0.
        if (playerStats[4] > 0) {
            playerStats[4]--;
        }
        // Acceleration decays only while no key is held, so holding a key keeps the larger scroll
        // step.
        if (speedLevel > 0 && !game.keyHeld) {
            speedLevel--;
        }
        if (shotFired == 1) {
            game.playSoundEffect(1);
        }
        shotFired = 0;
    }

    public void init() {
        // Must precede initLevel: loadImages creates unitImages, which loadLevelImages writes
        // into, and cheatFlags start as three zeros for the stage starts to read.
        loadImages();
        panelImages = new Image[4];
        cheatFlags = new byte[3];
    }

    public void startStage() {
        scrollX = 0;
        leftColumn = startLeftColumn;
        rightColumn = startRightColumn;
        // Stage grant of 1000, capped at 16000, or pinned at the cap by cheatFlags[0]; 15500
        // becomes 16000, not 16500.
        playerStats[0] += 1000;
        if (cheatFlags[0] == 1) {
            playerStats[0] = 16000;
        }
        if (playerStats[0] > 16000) {
            playerStats[0] = 16000;
        }
        // Full reset: weapon 3 with 20 ammo, nothing bought, no armor, no cooldown, crosshair at
        // (64, 144), health 100 and no ammo for the bought weapons.
        playerStats[2] = 3;
        playerStats[1] = 0;
        scrollSpeed = 10;
        playerStats[3] = 0;
        playerStats[4] = 0;
        playerStats[5] = 64;
        playerStats[6] = 144;
        playerStats[7] = 100;
        playerStats[8] = 20;
        playerStats[9] = 0;
        bombTimer = 0;
        defuseProgress = 0;
        // Units are dealt again with fresh types, rows and positions.
        spawnUnits();
    }

    public void continueStage() {
        scrollX = 0;
        leftColumn = startLeftColumn;
        rightColumn = startRightColumn;
        // Grants 2500 and, unlike startStage, keeps the current and bought weapon, armor and both
        // ammo counts; only cooldown, crosshair, health and the bomb state reset.
        playerStats[0] += 2500;
        if (cheatFlags[0] == 1) {
            playerStats[0] = 16000;
        }
        if (playerStats[0] > 16000) {
            playerStats[0] = 16000;
        }
        playerStats[4] = 0;
        playerStats[5] = 64;
        playerStats[6] = 144;
        playerStats[7] = 100;
        bombTimer = 0;
        defuseProgress = 0;
        spawnUnits();
    }

    private static final int abs(int value) {
        return value > 0 ? value : -value;
    }

    /**
     * One enemy shot at the player. If the unit's remembered aim x [3] is within 10 of the
     * crosshair, the damage is multiplied by randomInt(2), so half of aimed shots deal nothing.
     * Otherwise a 1-in-10 stray shot always lands. Difficulty 0, type 1, shift 2 gives
     * 20 >> 2 = 5.
     */
    private void enemyShoot(int unit) {
        shotFired = 1;
        // Aimed branch: [3] was set to the crosshair x when the unit began holding, so a player
        // who has moved 10 or more away since then is reached only by the stray roll below.
        if (abs(angleDiff(playerStats[5], units[unit][3])) < 10) {
            int roll = randomInt(10);
            int damage = (damageTable[difficulty][units[unit][2] - 1] >> rollShift[roll]) * randomInt(2);
            // Armor quarters the hit and also loses the quartered amount: 20 with armor 50 costs 5
            // health and 5 armor.
            if (playerStats[3] > 0) {
                damage >>= 2;
                if (cheatFlags[1] == 0) {
                    playerStats[3] -= damage;
                }
            }
            // Armor is clamped at 0 after absorbing.
            if (playerStats[3] < 0) {
                playerStats[3] = 0;
            }
            if (cheatFlags[1] == 0) {
                playerStats[7] -= damage;
            }
        } else if (randomInt(10) == 1) {
            int roll = randomInt(10);
            int damage = damageTable[difficulty][units[unit][2] - 1] >> rollShift[roll];
            if (playerStats[3] > 0) {
                damage >>= 2;
                if (cheatFlags[1] == 0) {
                    playerStats[3] -= damage;
                }
            }
            if (playerStats[3] < 0) {
                playerStats[3] = 0;
            }
            if (cheatFlags[1] == 0) {
                playerStats[7] -= damage;
            }
        }
        // Health at 0 also wipes any armor.
        if (playerStats[7] < 0) {
            playerStats[7] = 0;
            playerStats[3] = 0;
        }
    }

    /**
     * Steps each present unit ([1] > 0) once. A living unit whose timer [11] has run out picks its
     * next action [10] from its current action, its visibility [5], a roll and the move tables;
     * with time left it plays that action, animating and shooting only while visible. A dead unit
     * blinks through [5] for the ticks tryShootUnit gave it and is then marked absent.
     */
    private void updateUnits() {
        for (int unit = 0; unit < unitCount; unit++) {
            if (units[unit][1] > 0) {
                if (units[unit][9] > 0) {
                    // Timer expired: choose the next action, with mirroring cleared and, when
                    // visible, the base frame restored.
                    if (units[unit][11] == 0) {
                        units[unit][19] = 0;
                        if (units[unit][5] > 0) {
                            units[unit][6] = units[unit][14];
                            switch (units[unit][10]) {
                                // Fresh unit: types other than 6 start walking left (13) or right
                                // (14) for 2..12 ticks in steps of 2; type 6 starts chasing (28).
                                case 0:
                                    if (units[unit][2] != 6) {
                                        units[unit][10] = 13 + randomInt(2);
                                        units[unit][11] = 2 + randomInt(6) * 2;
                                        break;
                                    }
                                    units[unit][10] = 28;
                                    units[unit][11] = 28;
                                    break;
                                case 1:
                                case 2:
                                case 18:
                                    // After holding, or from actions 1 and 2: a fully visible unit
                                    // attacks, otherwise it walks for 12..19 ticks.
                                    if (units[unit][5] == 2) {
                                        chooseNextAction(unit);
                                        break;
                                    }
                                    units[unit][10] = 13 + randomInt(2);
                                    units[unit][11] = 12 + randomInt(8);
                                    break;
                                case 3:
                                case 4:
                                case 5:
                                case 6:
                                    {
                                        // After an attack, moveTableA's row for this unit decides.
                                        // 8 + randomInt(4) << 1 parses as (8 + r) << 1, a hold of
                                        // 16..22 ticks, and [3] records the crosshair x that
                                        // enemyShoot aims at.
                                        int roll = randomInt(10);
                                        byte move = moveTableA[units[unit][0]][roll];
                                        if (move == 1) {
                                            units[unit][10] = 18;
                                            units[unit][11] = 8 + randomInt(4) << 1;
                                            units[unit][3] = playerStats[5];
                                            break;
                                        }
                                        if (move == 3) {
                                            // Attack again by type: type 1 gets an even timer
                                            // 0..8, type 3 a multiple of 3 up to 12, types 2 and 5
                                            // a 20-tick burst, and type 6 goes back to chasing.
                                            switch (units[unit][2]) {
                                                case 1:
                                                    units[unit][10] = 3;
                                                    units[unit][11] = randomInt(5) << 1;
                                                    break;
                                                case 2:
                                                    units[unit][10] = 4;
                                                    units[unit][11] = 20;
                                                    break;
                                                case 3:
                                                    units[unit][10] = 5;
                                                    units[unit][11] = randomInt(5) * 3;
                                                    break;
                                                case 5:
                                                    units[unit][10] = 6;
                                                    units[unit][11] = 20;
                                                    break;
                                                case 6:
                                                    units[unit][10] = 28;
                                                    units[unit][11] = 28;
                                                    break;
                                            }
                                            break;
                                        }
                                        // Otherwise walk: the layer 1 unit paces its path (20 or
                                        // 21) while the others walk left or right, for 6..20
                                        // ticks.
                                        if (unit >= unitRangeStart[1] && unit < unitRangeStart[1] + unitRangeCount[1]) {
                                            units[unit][10] = 20 + randomInt(2);
                                            units[unit][11] = 6 + randomInt(8) * 2;
                                        } else {
                                            units[unit][10] = 13 + randomInt(2);
                                            units[unit][11] = 6 + randomInt(8) * 2;
                                        }
                                        break;
                                    }
                                case 8:
                                    units[unit][10] = 28;
                                    units[unit][11] = 28;
                                    break;
                                case 13:
                                case 14:
                                case 20:
                                case 21:
                                    {
                                        // After a walk, moveTableB decides: 1 holds 8 ticks and
                                        // records the crosshair x, 3 attacks through
                                        // chooseNextAction, 9 walks again for 6..8 ticks on the
                                        // path or 12..14 elsewhere.
                                        int roll = randomInt(10);
                                        byte move = moveTableB[units[unit][0]][roll];
                                        if (move == 1) {
                                            units[unit][10] = 18;
                                            units[unit][11] = 8;
                                            units[unit][3] = playerStats[5];
                                            break;
                                        }
                                        if (move == 3) {
                                            chooseNextAction(unit);
                                            break;
                                        }
                                        if (unit >= unitRangeStart[1] && unit < unitRangeStart[1] + unitRangeCount[1]) {
                                            units[unit][10] = 20 + randomInt(2);
                                            units[unit][11] = 6 + randomInt(3);
                                        } else {
                                            units[unit][10] = 13 + randomInt(2);
                                            units[unit][11] = 12 + randomInt(3);
                                        }
                                        break;
                                    }
                                default:
                                    break;
                            }
                        } else if (units[unit][2] != 6) {
                            int roll = randomInt(3);
                            if (roll == 0 && (unit < unitRangeStart[1] || unit >= unitRangeStart[0])) {
                                if (angleDiff(playerStats[5], units[unit][7]) > 0) {
                                    units[unit][10] = 13;
                                } else {
                                    units[unit][10] = 14;
                                }
                                units[unit][11] = 4 + randomInt(4);
                            } else if (roll == 1) {
                                units[unit][10] = 18;
                                units[unit][11] = 16 + randomInt(4);
                                units[unit][3] = playerStats[5];
                            } else if (unit >= unitRangeStart[1] && unit < unitRangeStart[1] + unitRangeCount[1]) {
                                units[unit][10] = 20 + randomInt(2);
                                units[unit][11] = 6 + randomInt(5) * 2;
                            } else {
                                units[unit][10] = 13 + randomInt(2);
                                units[unit][11] = 6 + randomInt(5) * 2;
                            }
                        } else if (units[unit][10] == 0) {
                            units[unit][10] = 28;
                            units[unit][11] = 28;
                        }
                    } else {
                        // Timer running and visible: play the current action, then count the timer
                        // down.
                        if (units[unit][5] != 0) {
                            switch (units[unit][10]) {
                                case 3:
                                    {
                                        units[unit][19] = 0;
                                        // Type 1 burst: odd timer values show the firing frame,
                                        // jitter x by -1..1 and shoot, so a timer of 8 fires 4
                                        // times.
                                        int frame = units[unit][11] % 2;
                                        units[unit][12] = spriteInfo[units[unit][13]][0];
                                        if (frame == 1) {
                                            units[unit][6] = units[unit][14] + 1;
                                            units[unit][7] += random.nextInt() % 2;
                                            enemyShoot(unit);
                                            break;
                                        }
                                        units[unit][6] = units[unit][14];
                                        break;
                                    }
                                case 4:
                                    {
                                        units[unit][19] = 0;
                                        // Fires when the timer mod 20 is 1: a timer of 21 from
                                        // chooseNextAction fires at 21 and at 1, a timer of 20
                                        // only at 1.
                                        int frame = units[unit][11] % 20;
                                        units[unit][12] = spriteInfo[units[unit][13]][0];
                                        if (frame == 1) {
                                            units[unit][6] = units[unit][14] + 1;
                                            enemyShoot(unit);
                                            break;
                                        }
                                        units[unit][6] = units[unit][14];
                                        break;
                                    }
                                case 5:
                                    {
                                        units[unit][19] = 0;
                                        // Fires on timer values 1, 4, 7 and so on, so a 12-tick
                                        // burst fires 4 times.
                                        int frame = units[unit][11] % 3;
                                        units[unit][12] = spriteInfo[units[unit][13]][0];
                                        if (frame == 1) {
                                            units[unit][6] = units[unit][14] + 1;
                                            enemyShoot(unit);
                                            break;
                                        }
                                        units[unit][6] = units[unit][14];
                                        break;
                                    }
                                case 6:
                                    {
                                        units[unit][19] = 0;
                                        // Type 5 blast: timer values 1 and 2 (mod 20) show frame +
                                        // 4, and each drops a flash mark at the aimed x [3] and
                                        // hurts the player by distance; values 3 and 4 show frame
                                        // + 1.
                                        int frame = units[unit][11] % 20;
                                        units[unit][12] = spriteInfo[units[unit][13]][0];
                                        if (frame != 4 && frame != 3) {
                                            if (frame != 1 && frame != 2) {
                                                units[unit][6] = units[unit][14];
                                                break;
                                            }
                                            units[unit][6] = units[unit][14] + 4;
                                            int dist = abs(angleDiff(playerStats[5], units[unit][3]));
                                            // Takes the first free of the three slots, setting
                                            // slot to 4 to end the loop; with all three busy no
                                            // mark is added.
                                            for (int slot = 0; slot < 3; slot++) {
                                                if (flashMarks[slot][1] == 0) {
                                                    flashMarks[slot][1] = 3;
                                                    flashMarks[slot][0] = units[unit][3];
                                                    slot = 4;
                                                }
                                            }
                                            if (dist < 60) {
                                                // Parsed as >> (dist / 10 + 1), so the shift grows
                                                // from 1 at distance 0..9 to 6 at 50..59. With
                                                // difficulty 1's 60, a close blast deals 30 and one
                                                // at distance 25 deals 60 >> 3 = 7.
                                                int drop = damageTable[difficulty][4] >> dist / 10 + 1;
                                                if (playerStats[3] > 0) {
                                                    drop >>= 2;
                                                    playerStats[3] -= drop;
                                                }
                                                if (playerStats[3] < 0) {
                                                    playerStats[3] = 0;
                                                }
                                                if (this.cheatFlags[1] == 0) {
                                                    playerStats[7] -= drop;
                                                }
                                            }
                                            if (playerStats[7] < 0) {
                                                playerStats[7] = 0;
                                                playerStats[3] = 0;
                                            }
                                            break;
                                        }
                                        units[unit][6] = units[unit][14] + 1;
                                        break;
                                    }
                                case 8:
                                    units[unit][19] = 0;
                                    units[unit][12] = spriteInfo[units[unit][13]][0];
                                    // Type 6 close attack: every 6th tick shows the firing frame
                                    // and takes damageTable[difficulty][5] shifted by a roll, with
                                    // no aim test; difficulty 2 at shift 2 costs 25.
                                    if (units[unit][11] % 6 == 1) {
                                        units[unit][6] = units[unit][14] + 1;
                                        int roll = randomInt(10);
                                        if (this.cheatFlags[1] == 0) {
                                            playerStats[7] -= damageTable[difficulty][5] >> rollShift[roll];
                                        }
                                        if (playerStats[7] < 0) {
                                            playerStats[7] = 0;
                                            playerStats[3] = 0;
                                        }
                                        break;
                                    }
                                    units[unit][6] = units[unit][14];
                                    break;
                                case 13:
                                    // Walk left: frames + 2 and + 3 alternate with timer parity
                                    // and the walking half width replaces the standing one. Layers
                                    // 4 and 5 move 3 per tick, lower layers 4.
                                    units[unit][6] = units[unit][14] + 2 + units[unit][11] % 2;
                                    units[unit][12] = spriteInfo[units[unit][13] + 1][0];
                                    units[unit][19] = 1;
                                    if (units[unit][4] > 3) {
                                        units[unit][7] -= 3;
                                    } else {
                                        units[unit][7] -= 4;
                                    }
                                    break;
                                case 14:
                                    units[unit][6] = units[unit][14] + 2 + units[unit][11] % 2;
                                    units[unit][12] = spriteInfo[units[unit][13] + 1][0];
                                    units[unit][19] = 0;
                                    if (units[unit][4] > 3) {
                                        units[unit][7] += 3;
                                    } else {
                                        units[unit][7] += 4;
                                    }
                                    break;
                                case 18:
                                    units[unit][6] = units[unit][14];
                                    break;
                                case 20:
                                    units[unit][6] = units[unit][14] + 2 + units[unit][11] % 2;
                                    units[unit][12] = spriteInfo[units[unit][13] + 1][0];
                                    units[unit][19] = 1;
                                    units[unit][7] -= 4;
                                    // The pathBounds row is unit - unitRangeStart[1], 0 for the
                                    // single layer 1 unit; passing an end turns it around.
                                    if (units[unit][7] < pathBounds[unit - unitRangeStart[1]][0]) {
                                        units[unit][10] = 21;
                                    }
                                    break;
                                case 21:
                                    units[unit][6] = units[unit][14] + 2 + units[unit][11] % 2;
                                    units[unit][12] = spriteInfo[units[unit][13] + 1][0];
                                    units[unit][19] = 0;
                                    units[unit][7] += 4;
                                    if (units[unit][7] > pathBounds[unit - unitRangeStart[1]][1]) {
                                        units[unit][10] = 20;
                                    }
                                    break;
                                case 28:
                                    {
                                        // Chase: within 9 of the crosshair it switches to the
                                        // attack (8) for 2 or 6 ticks. Otherwise it steps 4 toward
                                        // the crosshair and adds 1 to the timer, which the
                                        // decrement below cancels, so chasing lasts until it
                                        // arrives.
                                        int dx = angleDiff(playerStats[5], units[unit][7]);
                                        units[unit][19] = 0;
                                        if (dx > -10 && dx < 10) {
                                            units[unit][6] = units[unit][14];
                                            units[unit][12] = spriteInfo[units[unit][13]][0];
                                            units[unit][10] = 8;
                                            units[unit][11] = 2 + (randomInt(2) << 2);
                                            break;
                                        }
                                        if (dx < 0) {
                                            units[unit][7] += 4;
                                            units[unit][11]++;
                                            units[unit][6] = units[unit][14] + 2;
                                            units[unit][12] = spriteInfo[units[unit][13] + 1][0];
                                            break;
                                        }
                                        units[unit][19] = 1;
                                        units[unit][7] -= 4;
                                        units[unit][11]++;
                                        units[unit][6] = units[unit][14] + 2;
                                        units[unit][12] = spriteInfo[units[unit][13] + 1][0];
                                        break;
                                    }
                                default:
                                    break;
                            }
                            units[unit][11]--;
                        } else {
                            // Off screen with time left: the unit moves by the same rules without
                            // animation, mirroring or shooting, and keeps the walking half width
                            // for the visibility test.
                            units[unit][12] = spriteInfo[units[unit][13] + 1][0];
                            if (units[unit][9] > 0) {
                                switch (units[unit][10]) {
                                    case 13:
                                        if (units[unit][4] > 3) {
                                            units[unit][7] -= 3;
                                        } else {
                                            units[unit][7] -= 4;
                                        }
                                        break;
                                    case 14:
                                        if (units[unit][4] > 3) {
                                            units[unit][7] += 3;
                                        } else {
                                            units[unit][7] += 4;
                                        }
                                        break;
                                    case 20:
                                        units[unit][7] -= 4;
                                        if (units[unit][7] < pathBounds[unit - unitRangeStart[1]][0]) {
                                            units[unit][10] = 21;
                                        }
                                        break;
                                    case 21:
                                        units[unit][7] += 4;
                                        if (units[unit][7] > pathBounds[unit - unitRangeStart[1]][1]) {
                                            units[unit][10] = 20;
                                        }
                                        break;
                                    case 28:
                                        {
                                            int dx = angleDiff(playerStats[5], units[unit][7]);
                                            if (dx > -10 && dx < 10) {
                                                units[unit][10] = 8;
                                                units[unit][11] = 5 + (randomInt(2) >> 2);
                                                break;
                                            }
                                            if (dx < 0) {
                                                units[unit][7] += 4;
                                                units[unit][11]++;
                                                break;
                                            }
                                            units[unit][7] -= 4;
                                            units[unit][11]++;
                                            break;
                                        }
                                    default:
                                        break;
                                }
                                units[unit][11]--;
                            }
                        }
                        // Keeps x on the 880-pixel ring after a move.
                        if (units[unit][7] > 880) {
                            units[unit][7] -= 880;
                        }
                        if (units[unit][7] < 0) {
                            units[unit][7] += 880;
                        }
                    }
                } else if (units[unit][11] > 0) {
                    // Dying: tryShootUnit set the timer to 6, so [5] goes 0, 1, 0, 1, 0, 1 as it
                    // counts down, showing the body 3 times before [1] drops to 0 and the unit is
                    // skipped from then on.
                    if (units[unit][11] % 2 == 1) {
                        units[unit][5] = 1;
                    } else {
                        units[unit][5] = 0;
                    }
                    units[unit][11]--;
                } else {
                    units[unit][1] = 0;
                }
            }
        }
    }

    /**
     * Starts the type's attack. 1 + randomInt(5) << 1 parses as (1 + r) << 1, a type 1 burst of
     * 2..10 ticks; randomInt(4) / 3 * 20 is 20 once in 4 and 0 otherwise, so type 2 gets 1 or 21
     * and type 5 gets 4 or 24; type 3 gets 1..13 in steps of 3. Type 6 chases, and other types
     * keep their action and timer.
     */
    private final void chooseNextAction(int unit) {
        switch (units[unit][2]) {
            case 1:
                units[unit][10] = 3;
                units[unit][11] = 1 + randomInt(5) << 1;
                break;
            case 2:
                units[unit][10] = 4;
                units[unit][11] = 1 + randomInt(4) / 3 * 20;
                break;
            case 3:
                units[unit][10] = 5;
                units[unit][11] = 1 + randomInt(5) * 3;
                break;
            case 5:
                units[unit][10] = 6;
                units[unit][11] = 4 + randomInt(4) / 3 * 20;
                break;
            case 6:
                units[unit][10] = 28;
                units[unit][11] = 28;
                break;
        }
    }

    /**
     * Rebuilds visibility [5], the crosshair flag [16] and hit bounds [17]..[18] for every unit.
     * Only living units within 64 plus their half width of the crosshair x, the screen center, are
     * considered. Layers 0..2 are fully visible, layer 2 also flagging a crosshair strictly within
     * its half width; layers 3..4 and 5 appear only where they overlap the first matching zone or
     * gate window.
     */
    private void updateVisibility() {
        for (int unit = 0; unit < unitCount; unit++) {
            units[unit][5] = 0;
            units[unit][16] = 0;
            if (units[unit][9] > 0) {
                int dx = angleDiff(playerStats[5], units[unit][7]);
                if (dx >= -(64 + units[unit][12]) && dx < 64 + units[unit][12]) {
                    int lo = units[unit][7] - units[unit][12];
                    if (lo < 0) {
                        lo += 880;
                    }
                    int hi = units[unit][7] + units[unit][12];
                    if (lo > 880) {
                        lo -= 880;
                    }
                    switch (units[unit][4]) {
                        case 0:
                        case 1:
                            units[unit][17] = lo;
                            units[unit][18] = hi;
                            units[unit][5] = 2;
                            break;
                        case 2:
                            units[unit][17] = lo;
                            units[unit][18] = hi;
                            units[unit][5] = 2;
                            if (dx > -units[unit][12] && dx < units[unit][12]) {
                                units[unit][16] = 1;
                            }
                            break;
                        case 3:
                        case 4:
                            {
                                for (int zone = 0; zone < zoneCount; zone++) {
                                    // On overlap the bound on the crossed side is cut to the
                                    // window edge, and [5] becomes 2 only when x - [17] exceeds
                                    // half the half width and x - [18] stays below it. Example: x
                                    // 100, half width 12, zone from 96: lo 88 is cut to 96, and 4
                                    // is not above 6, so [5] stays 1.
                                    if (units[unit][7] + units[unit][12] >= zoneBounds[zone][0] && units[unit][7] - units[unit][12] < zoneBounds[zone][1]) {
                                        units[unit][17] = lo;
                                        units[unit][18] = hi;
                                        if (angleDiff(zoneBounds[zone][0], lo) < 0 && angleDiff(zoneBounds[zone][0], hi) > 0) {
                                            units[unit][17] = zoneBounds[zone][0];
                                        } else if (angleDiff(zoneBounds[zone][1], lo) < 0 && angleDiff(zoneBounds[zone][1], hi) > 0) {
                                            units[unit][18] = zoneBounds[zone][1];
                                        }
                                        units[unit][5] = 1;
                                        if (angleDiff(units[unit][17], units[unit][7]) > units[unit][12] >> 1
                                                && angleDiff(units[unit][18], units[unit][7]) < units[unit][12] >> 1) {
                                            units[unit][5] = 2;
                                        }
                                        // [16] is set when the crosshair is strictly inside the
                                        // cut bounds; [15] keeps the window for render's clip, and
                                        // setting zone to 100 stops at the first match.
                                        if (angleDiff(units[unit][17], playerStats[5]) > 0 && angleDiff(units[unit][18], playerStats[5]) < 0) {
                                            units[unit][16] = 1;
                                        } else {
                                            units[unit][16] = 0;
                                        }
                                        units[unit][15] = zone;
                                        zone = 100;
                                    }
                                }
                                break;
                            }
                        case 5:
                            {
                                for (int gate = 0; gate < gateCount; gate++) {
                                    // Same as the zone test, except both edges can be cut in one
                                    // pass.
                                    if (units[unit][7] + units[unit][12] >= gateBounds[gate][0] && units[unit][7] - units[unit][12] < gateBounds[gate][1]) {
                                        units[unit][17] = lo;
                                        units[unit][18] = hi;
                                        if (angleDiff(gateBounds[gate][0], lo) < 0 && angleDiff(gateBounds[gate][0], hi) > 0) {
                                            units[unit][17] = gateBounds[gate][0];
                                        }
                                        if (angleDiff(gateBounds[gate][1], lo) < 0 && angleDiff(gateBounds[gate][1], hi) > 0) {
                                            units[unit][18] = gateBounds[gate][1];
                                        }
                                        units[unit][5] = 1;
                                        if (angleDiff(units[unit][17], units[unit][7]) > units[unit][12] >> 1
                                                && angleDiff(units[unit][18], units[unit][7]) < units[unit][12] >> 1) {
                                            units[unit][5] = 2;
                                        }
                                        units[unit][15] = gate;
                                        if (angleDiff(units[unit][17], playerStats[5]) > 0 && angleDiff(units[unit][18], playerStats[5]) < 0) {
                                            units[unit][16] = 1;
                                        } else {
                                            units[unit][16] = 0;
                                        }
                                        gate = 100;
                                    }
                                }
                                break;
                            }
                    }
                }
            }
        }
    }

    /**
     * Unit rows are sorted by layer, from 5 (rows 0..1) down to 0 (row 8), nine units in all.
     * render and fireWeapon walk the rows by index and rely on this back-to-front order.
     */
    public void initLevel(int difficulty) {
        this.difficulty = difficulty;
        collectGarbage();
        playerStats = new int[14];
        flashMarks = new int[3][3];
        targetQueue = new int[4];
        unitRangeCount = new int[6];
        unitRangeStart = new int[6];
        // Loading progress climbs 5, 15, 25, 45, 65, 85 and 95, each step followed by a repaint
        // request.
        game.progress = 5;
        collectGarbage();
        game.requestRepaint();
        unitRangeStart[5] = 0;
        unitRangeCount[5] = 2;
        unitRangeStart[4] = 2;
        unitRangeCount[4] = 2;
        unitRangeStart[3] = 4;
        unitRangeCount[3] = 2;
        unitRangeStart[2] = 6;
        unitRangeCount[2] = 1;
        unitRangeStart[1] = 7;
        unitRangeCount[1] = 1;
        unitRangeStart[0] = 8;
        unitRangeCount[0] = 1;
        // Layer 0 comes last, so unitCount is 8 + 1 = 9.
        unitCount = unitRangeStart[0] + unitRangeCount[0];
        // Rows are 25 wide; the code reads indices 0..19.
        units = new int[unitCount][25];
        collectGarbage();
        // Picks the image set and whether the middle slots hold type 3 or type 5. It has to be set
        // before loadLevelImages and spawnUnits, which both read it.
        mapVariant = randomInt(2);
        // The column tables and wrapWidth built here are needed by findStartPosition and the
        // scroll methods.
        loadMap("/mapsort.map");
        collectGarbage();
        game.progress = 15;
        game.requestRepaint();
        loadLevelImages(14);
        collectGarbage();
        // Finds the map columns on screen at scroll 0. They are saved as startLeftColumn and
        // startRightColumn for later restarts.
        findStartPosition(0);
        game.progress = 95;
        game.requestRepaint();
    }

    /**
     * Deals types without replacement: each pick takes index r among the pool's remaining entries
     * and shifts the later ones down. Units 0..3 (layers 5 and 4) get a shuffle of {2, 1, 2, 1},
     * units 4..7 get {1, v, v, 1} with v 5 on map variant 1 and 3 otherwise, and unit 8 is type 6.
     */
    public void spawnUnits() {
        int[] types = new int[5];
        types[0] = 2;
        types[1] = 1;
        types[2] = 2;
        types[3] = 1;
        int count = unitRangeCount[5] + unitRangeCount[4];
        for (int i = 0; i < count; i++) {
            // Example: with 4 left, a roll of 1 gives type 1 and the pool becomes {2, 2, 1}.
            int roll = randomInt(count - i);
            units[i][2] = types[roll];
            for (int j = roll; j < count - i - 1; j++) {
                types[j] = types[j + 1];
            }
        }
        types[0] = 1;
        types[1] = mapVariant == 1 ? 5 : 3;
        types[2] = mapVariant == 1 ? 5 : 3;
        types[3] = 1;
        int countB = unitRangeCount[3] + unitRangeCount[2] + unitRangeCount[1];
        for (int i = 0; i < countB; i++) {
            int roll = randomInt(countB - i);
            units[i + unitRangeStart[3]][2] = types[roll];
            for (int j = roll; j < countB - i - 1; j++) {
                types[j] = types[j + 1];
            }
        }
        units[unitRangeStart[0]][2] = 6;
        remainingTargets = 0;
        int idx;
        // idx carries across the loops, so each layer's units are set up in slot order; every
        // layer's range must start where the previous one ended.
        for (idx = 0; idx < unitRangeCount[5]; idx++) {
            initUnit(idx, 5);
        }
        for (; idx < unitRangeStart[4] + unitRangeCount[4]; idx++) {
            initUnit(idx, 4);
        }
        for (; idx < unitRangeStart[3] + unitRangeCount[3]; idx++) {
            initUnit(idx, 3);
        }
        for (; idx < unitRangeStart[2] + unitRangeCount[2]; idx++) {
            initUnit(idx, 2);
        }
        for (; idx < unitRangeStart[1] + unitRangeCount[1]; idx++) {
            initUnit(idx, 1);
        }
        for (; idx < unitRangeStart[0] + unitRangeCount[0]; idx++) {
            initUnit(idx, 0);
        }
        // All nine units count as targets.
        remainingTargets = idx;
    }

    /**
     * Resets one unit for the given layer: present, random move-table row (row 1 for type 5),
     * health 100 (150 on layer 0), the base frame and sprite row for its layer and type, and a
     * random x with the layer's fixed bottom y. Action and timer 0 send its first update through
     * the fresh case.
     */
    private void initUnit(int unit, int layer) {
        units[unit][1] = 1;
        units[unit][0] = randomInt(3);
        if (units[unit][2] == 5) {
            units[unit][0] = 1;
        }
        units[unit][3] = 0;
        units[unit][4] = layer;
        units[unit][5] = 0;
        units[unit][9] = 100;
        // Frame bases: layers 4 and 5 use slots 0 (type 1) and 8 (type 2); layers 1..3 use 4 (type
        // 1), 12 (type 3) and 16 (type 5); layer 0 uses 21. The sprite row is half the base.
        switch (layer) {
            case 0:
                units[unit][9] = 150;
                units[unit][6] = 21;
                units[unit][13] = 10;
                break;
            case 1:
                if (units[unit][2] == 5) {
                    units[unit][6] = 16;
                    units[unit][13] = 8;
                } else if (units[unit][2] == 1) {
                    units[unit][6] = 4;
                    units[unit][13] = 2;
                } else if (units[unit][2] == 3) {
                    units[unit][6] = 12;
                    units[unit][13] = 6;
                }
                break;
            case 2:
            case 3:
                if (units[unit][2] == 5) {
                    units[unit][6] = 16;
                    units[unit][13] = 8;
                } else if (units[unit][2] == 1) {
                    units[unit][6] = 4;
                    units[unit][13] = 2;
                } else if (units[unit][2] == 3) {
                    units[unit][6] = 12;
                    units[unit][13] = 6;
                }
                break;
            case 4:
            case 5:
                if (units[unit][2] == 2) {
                    units[unit][6] = 8;
                    units[unit][13] = 4;
                } else if (units[unit][2] == 1) {
                    units[unit][6] = 0;
                    units[unit][13] = 0;
                }
                break;
        }
        units[unit][12] = spriteInfo[units[unit][13]][0];
        switch (layer) {
            case 0:
                // Layer 0 starts at x 440..615, the other layers at 352..527; y is the unit's
                // bottom edge.
                units[unit][7] = 440 + randomInt(176);
                units[unit][8] = 210;
                break;
            case 1:
                // Strictly inside the path: with 425..590 this is 426 + randomInt(164), so
                // 426..589.
                units[unit][7] = pathBounds[unit - unitRangeStart[1]][0] + 1 + randomInt(pathBounds[unit - unitRangeStart[1]][1] - pathBounds[unit - unitRangeStart[1]][0] - 1);
                units[unit][8] = pathY[unit - unitRangeStart[1]];
                break;
            case 2:
                units[unit][7] = 352 + randomInt(176);
                units[unit][8] = 177;
                break;
            case 3:
                units[unit][7] = 352 + randomInt(176);
                units[unit][8] = 167;
                break;
            case 4:
                units[unit][7] = 352 + randomInt(176);
                units[unit][8] = 151;
                break;
            case 5:
                units[unit][7] = 352 + randomInt(176);
                units[unit][8] = 143;
                break;
        }
        units[unit][10] = 0;
        units[unit][11] = 0;
        units[unit][14] = units[unit][6];
        units[unit][15] = 0;
        units[unit][16] = 0;
        units[unit][17] = 0;
        units[unit][18] = 0;
    }

    /**
     * Each spec row is {width, height, sheet x, sheet y}: a blank image of that size is made and
     * the sheet drawn into it at the negated offset, so only that area lands in it.
     */
    public void loadImages() {
        try {
            short[][] effectSpecs = {{21, 15, 0, 0}, {31, 32, 21, 0}, {31, 32, 52, 0}, {31, 32, 83, 0}, {47, 18, 82, 38},
                    {26, 23, 38, 38}, {38, 23, 0, 38}, {9, 9, 129, 38}, {18, 19, 64, 38}, {25, 38, 114, 0}};
            Image sheet = Image.createImage("/a.png");
            effectImages = new Image[effectSpecs.length];
            for (int i = 0; i < effectSpecs.length; i++) {
                // Fill color 0 is a fully transparent ARGB value, so pixels the sheet leaves clear
                // stay see-through.
                effectImages[i] = DirectUtils.createImage(effectSpecs[i][0], effectSpecs[i][1], 0);
                effectImages[i].getGraphics().drawImage(sheet, -effectSpecs[i][2], -effectSpecs[i][3], Graphics.LEFT | Graphics.TOP);
            }
            unitImages = new Image[24];
            short[][][] unitSpecs = {{{19, 29, 19, 0}, {19, 29, 0, 0}, {32, 31, 38, 0}, {32, 31, 70, 0}},
                    {{25, 38, 0, 0}, {25, 38, 25, 0}, {45, 41, 50, 0}, {45, 41, 95, 0}},
                    {{19, 26, 0, 0}, {19, 26, 19, 0}, {32, 30, 38, 0}, {32, 30, 70, 0}},
                    {{25, 40, 25, 0}, {25, 40, 0, 0}, {38, 40, 50, 0}, {38, 40, 88, 0}},
                    {{25, 40, 0, 0}, {25, 40, 25, 0}, {37, 40, 75, 0}, {37, 40, 112, 0}, {25, 40, 50, 0}},
                    {{66, 59, 0, 0}, {66, 59, 66, 0}, {42, 58, 132, 0}}};
            // First unitImages slot per sheet: sheet 0 fills 0..3, 1 fills 4..7, 2 fills 8..11 and
            // 5 fills 21..23. Within a sheet the frames are base, base + 1 firing, base + 2/+3
            // walking. Sheets 3 and 4 (slots 12..15 or 16..20) are loaded per map variant by
            // loadLevelImages and freed by releaseResources.
            byte[] unitBase = {0, 4, 8, 12, 16, 21};
            for (int i = 0; i < unitSpecs.length; i++) {
                if (i != 3 && i != 4) {
                    // Sheet i comes from /i.png, and its frames fill consecutive slots from
                    // unitBase[i].
                    Image unitSheet = Image.createImage("/" + i + ".png");
                    int slot = unitBase[i];
                    int j = 0;
                    while (j < unitSpecs[i].length) {
                        unitImages[slot] = DirectUtils.createImage(unitSpecs[i][j][0], unitSpecs[i][j][1], 0);
                        unitImages[slot].getGraphics().drawImage(unitSheet, -unitSpecs[i][j][2], -unitSpecs[i][j][3], Graphics.LEFT | Graphics.TOP);
                        j++;
                        slot++;
                    }
                }
            }
            fireImages = new Image[2];
            fireImages[0] = Image.createImage("/0043.png");
            fireImages[1] = Image.createImage("/0044.png");
            digitImage = Image.createImage("/d.png");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // Signed distance from one position to another on the 880-wide wrapping map.
    private int angleDiff(int from, int to) {
        // Example: from 870 to 10 gives 10 - 870 + 880 = 20, to the right over the seam, and from
        // 10 to 870 gives -20. For positions in 0..880 the result lies in -440..440.
        if (from - to > 440) {
            return to - from + 880;
        }
        if (from - to < -440) {
            return to - from - 880;
        }
        return to - from;
    }

    /**
     * Draws one frame back to front, shifted by viewOffsetY: sky, backdrop, the layer 1 unit, map
     * columns, layer 5 clipped to gates, markers, layers 4 and 3 clipped to zones, tracks, layer
     * 2, hit effects, bomb, flash marks, layer 0 and the crosshair. Unshifted, it then draws the
     * bomb blink, weapon view, defuse bar and HUD. It also advances effectPhase, bombTimer and
     * flashMarks and clears isFiring, so each call moves those animations one step.
     */
    public void render(Graphics graphics) {
        graphics.setColor(129, 171, 219);
        graphics.fillRect(0, 0, 128, 128);
        // Camera keeps the crosshair at screen row 64 until its y passes 144, then holds at -80: y
        // 100 gives -36 and the crosshair at 64, y 160 gives -80 and the crosshair at 80.
        viewOffsetY = playerStats[6] <= 144 ? -playerStats[6] + 64 : -80;
        // Firing any weapon except 3 nudges the scene down one pixel for that frame.
        if (isFiring && playerStats[2] != 3) {
            graphics.translate(0, viewOffsetY + 1);
        } else {
            graphics.translate(0, viewOffsetY);
        }
        // Three copies 64 apart, shifted by scrollX mod 64, cover the 128-pixel screen at any
        // offset.
        int tile = scrollX % 64;
        graphics.drawImage(backdropImage, -tile, 19, Graphics.LEFT | Graphics.TOP);
        graphics.drawImage(backdropImage, -tile + 64, 19, Graphics.LEFT | Graphics.TOP);
        graphics.drawImage(backdropImage, -tile + 128, 19, Graphics.LEFT | Graphics.TOP);
        int scroll = scrollX;
        directGraphics = DirectUtils.getDirectGraphics(graphics);
        for (int idx = unitRangeStart[1]; idx < unitRangeStart[1] + unitRangeCount[1]; idx++) {
            if (units[idx][5] > 0) {
                // [7],[8] are the unit's bottom center. The image is mirrored when [19] is set.
                if (units[idx][19] == 0) {
                    graphics.drawImage(unitImages[units[idx][6]], angleDiff(scroll, units[idx][7]), units[idx][8], Graphics.HCENTER | Graphics.BOTTOM);
                } else {
                    directGraphics.drawImage(unitImages[units[idx][6]], angleDiff(scroll, units[idx][7]), units[idx][8], Graphics.HCENTER | Graphics.BOTTOM, DirectGraphics.FLIP_HORIZONTAL);
                }
            }
        }
        int column = leftColumn;
        // Draws the map columns from leftColumn through rightColumn, wrapping at columnCount. It
        // handles at most 12 columns and skips the loop when leftColumn is -1.
        for (int step = 0; step < 12 && column != -1; step++) {
            int sx = angleDiff(scroll, columnX[column]);
            for (int part = 0; part < columnTileCounts[column]; part++) {
                graphics.drawImage(tileImages[columnTiles[column][part]], sx, columnTileY[column][part], Graphics.LEFT | Graphics.TOP);
            }
            if (column == rightColumn) {
                break;
            }
            column++;
            if (column == columnCount) {
                column = 0;
            }
        }
        int slot;
        // slot carries on after this loop: layer 5 units, then layers 4 and 3 while [4] > 2, then
        // layer 2, relying on initLevel's slot order.
        for (slot = unitRangeStart[5]; slot < unitRangeStart[5] + unitRangeCount[5]; slot++) {
            if (units[slot][5] > 0) {
                // Clipped to the unit's gate window across the full translated height, so only the
                // part inside the gate shows.
                graphics.setClip(angleDiff(scroll, gateBounds[units[slot][15]][0]), 0, gateBounds[units[slot][15]][1] - gateBounds[units[slot][15]][0], 208);
                if (units[slot][19] == 0) {
                    graphics.drawImage(unitImages[units[slot][6]], angleDiff(scroll, units[slot][7]), units[slot][8], Graphics.HCENTER | Graphics.BOTTOM);
                } else {
                    directGraphics.drawImage(unitImages[units[slot][6]], angleDiff(scroll, units[slot][7]), units[slot][8], Graphics.HCENTER | Graphics.BOTTOM, DirectGraphics.FLIP_HORIZONTAL);
                }
            }
        }
        for (int part = 0; part < markerCount; part++) {
            // The sprite's width doubles as the clip width; sprites that far or farther left, or
            // starting at x 128 or beyond, are skipped.
            byte halfWidth = imageSizes[markerSprites[part][0]][0];
            int sx = angleDiff(scroll, markerSprites[part][1]);
            if (sx >= -halfWidth && sx < 128) {
                graphics.setClip(sx, markerSprites[part][2], halfWidth, 60);
                graphics.drawImage(vehicleImages[markerSprites[part][0]], sx, markerSprites[part][2], Graphics.LEFT | Graphics.TOP);
            }
        }
        for (; slot < unitCount && units[slot][4] > 2; slot++) {
            if (units[slot][5] > 0) {
                graphics.setClip(angleDiff(scroll, zoneBounds[units[slot][15]][0]), 0, zoneBounds[units[slot][15]][1] - zoneBounds[units[slot][15]][0], 208);
                if (units[slot][19] == 0) {
                    graphics.drawImage(unitImages[units[slot][6]], angleDiff(scroll, units[slot][7]), units[slot][8], Graphics.HCENTER | Graphics.BOTTOM);
                } else {
                    directGraphics.drawImage(unitImages[units[slot][6]], angleDiff(scroll, units[slot][7]), units[slot][8], Graphics.HCENTER | Graphics.BOTTOM, DirectGraphics.FLIP_HORIZONTAL);
                }
            }
        }
        for (int part = 0; part < trackCount; part++) {
            byte halfWidth = imageSizes[trackSprites[part][0]][0];
            int sx = angleDiff(scroll, trackSprites[part][1]);
            if (sx >= -halfWidth && sx < 128) {
                graphics.setClip(sx, trackSprites[part][2], halfWidth, 60);
                graphics.drawImage(vehicleImages[trackSprites[part][0]], sx, trackSprites[part][2], Graphics.LEFT | Graphics.TOP);
            }
        }
        // Clip is reset before layer 2, which draws unclipped.
        graphics.setClip(0, 0, 128, 208);
        for (; slot < unitRangeStart[2] + unitRangeCount[2]; slot++) {
            if (units[slot][5] > 0) {
                if (units[slot][19] == 0) {
                    graphics.drawImage(unitImages[units[slot][6]], angleDiff(scroll, units[slot][7]), units[slot][8], Graphics.HCENTER | Graphics.BOTTOM);
                } else {
                    directGraphics.drawImage(unitImages[units[slot][6]], angleDiff(scroll, units[slot][7]), units[slot][8], Graphics.HCENTER | Graphics.BOTTOM, DirectGraphics.FLIP_HORIZONTAL);
                }
            }
        }
        // Phases 3, 4 and 5 show effect frames 3, 2 and 1 at the crosshair on successive frames,
        // then stop; phases 1 and 2 show one fire frame and stop at once.
        if (effectPhase > 2) {
            graphics.drawImage(effectImages[6 - effectPhase], 64, playerStats[6], Graphics.HCENTER | Graphics.VCENTER);
            effectPhase++;
            if (effectPhase == 6) {
                effectPhase = 0;
            }
        } else if (effectPhase > 0) {
            graphics.drawImage(fireImages[effectPhase - 1], 64, playerStats[6], Graphics.HCENTER | Graphics.VCENTER);
            effectPhase = 0;
        }
        if (this.bombTimer > 0) {
            int sx = angleDiff(scroll, bombX);
            if (sx > -20 && sx < 128) {
                graphics.drawImage(effectImages[0], sx, 170, Graphics.LEFT | Graphics.TOP);
                // Timer values 20 and 21 alternate each frame, 21 adding two blue dots on the
                // icon.
                if (this.bombTimer == 20) {
                    this.bombTimer++;
                } else if (this.bombTimer == 21) {
                    graphics.setColor(0, 0, 255);
                    graphics.fillRect(sx + 6, 177, 3, 3);
                    graphics.fillRect(sx + 12, 177, 3, 3);
                    this.bombTimer--;
                }
            }
        }
        for (int part = 0; part < 3; part++) {
            int sx = angleDiff(scroll, flashMarks[part][0]);
            // Each mark shows effect frames 1, 2 and 3 as its count falls from 3 to 1.
            if (flashMarks[part][1] > 0) {
                if (sx > -5 && sx < 128) {
                    graphics.drawImage(effectImages[4 - flashMarks[part][1]], sx, 185, Graphics.HCENTER | Graphics.TOP);
                }
                flashMarks[part][1]--;
            }
        }
        // Layer 0 draws last, over the effects and every other layer.
        for (int idx = unitRangeStart[0]; idx < unitCount; idx++) {
            if (units[idx][5] > 0) {
                if (units[idx][19] == 0) {
                    graphics.drawImage(unitImages[units[idx][6]], angleDiff(scroll, units[idx][7]), units[idx][8], Graphics.HCENTER | Graphics.BOTTOM);
                } else {
                    directGraphics.drawImage(unitImages[units[idx][6]], angleDiff(scroll, units[idx][7]), units[idx][8], Graphics.HCENTER | Graphics.BOTTOM, DirectGraphics.FLIP_HORIZONTAL);
                }
            }
        }
        // Crosshair arms: while firing they are raised 2 pixels with a wider gap at the center.
        if (isFiring) {
            graphics.setColor(0xff0000);
            graphics.drawLine(64, playerStats[6] - 2 - 6, 64, playerStats[6] - 2 - 3);
            graphics.drawLine(64, playerStats[6] - 2 + 3, 64, playerStats[6] - 2 + 6);
            graphics.drawLine(58, playerStats[6] - 2, 61, playerStats[6] - 2);
            graphics.drawLine(67, playerStats[6] - 2, 70, playerStats[6] - 2);
        } else {
            graphics.setColor(0xff0000);
            graphics.drawLine(64, playerStats[6] - 5, 64, playerStats[6] - 2);
            graphics.drawLine(64, playerStats[6] + 2, 64, playerStats[6] + 5);
            graphics.drawLine(59, playerStats[6], 62, playerStats[6]);
            graphics.drawLine(66, playerStats[6], 69, playerStats[6]);
        }
        // The weapon view and HUD are drawn in screen coordinates.
        graphics.translate(0, -viewOffsetY);
        graphics.setClip(0, 0, 128, 208);
        // Bomb timer 1..19: the HUD icon shows on odd values and the timer advances one per frame
        // until 20.
        if (this.bombTimer > 0 && this.bombTimer < 20) {
            if (this.bombTimer % 2 == 1) {
                graphics.drawImage(effectImages[0], 110, 25, Graphics.LEFT | Graphics.TOP);
            }
            this.bombTimer++;
        }
        int lift;
        // Weapon view sinks by a quarter of how far the crosshair is below 144: y 173 gives 29 >>
        // 2 = 7.
        if (playerStats[6] > 144) {
            lift = playerStats[6] - 144 >> 2;
        } else {
            lift = 0;
        }
        // Weapon view by current weapon. Weapons 1 and 3 show a 2-pixel recoil with frame 7 for
        // the frame after a shot and then clear isFiring.
        switch (playerStats[2]) {
            case 1:
                if (isFiring) {
                    graphics.drawImage(effectImages[5], 130, 130 + lift, Graphics.RIGHT | Graphics.BOTTOM);
                    graphics.drawImage(effectImages[7], 104, 107 + lift, Graphics.RIGHT | Graphics.BOTTOM);
                    isFiring = false;
                } else {
                    graphics.drawImage(effectImages[5], 128, 128 + lift, Graphics.RIGHT | Graphics.BOTTOM);
                }
                break;
            // Weapon 2 animates over its 15-tick cooldown: at 14 it kicks with frame 7, at 13 and
            // 12 it settles, and isFiring clears at 11 or 9.
            case 2:
                if (playerStats[4] == 14) {
                    graphics.drawImage(effectImages[6], 130, 128 + lift, Graphics.RIGHT | Graphics.BOTTOM);
                    graphics.drawImage(effectImages[7], 90, 107 + lift, Graphics.RIGHT | Graphics.BOTTOM);
                    break;
                }
                if (playerStats[4] == 13) {
                    graphics.drawImage(effectImages[6], 132, 127 + lift, Graphics.RIGHT | Graphics.BOTTOM);
                    break;
                }
                if (playerStats[4] == 12) {
                    graphics.drawImage(effectImages[6], 127, 125 + lift, Graphics.RIGHT | Graphics.BOTTOM);
                    break;
                }
                if (playerStats[4] == 11) {
                    isFiring = false;
                    graphics.drawImage(effectImages[6], 128, 126 + lift, Graphics.RIGHT | Graphics.BOTTOM);
                    break;
                }
                if (playerStats[4] == 9) {
                    isFiring = false;
                }
                graphics.drawImage(effectImages[6], 128, 126 + lift, Graphics.RIGHT | Graphics.BOTTOM);
                break;
            case 3:
                if (isFiring) {
                    graphics.drawImage(effectImages[8], 130, 130 + lift, Graphics.RIGHT | Graphics.BOTTOM);
                    graphics.drawImage(effectImages[7], 112, 111 + lift, Graphics.RIGHT | Graphics.BOTTOM);
                    isFiring = false;
                } else {
                    graphics.drawImage(effectImages[8], 128, 128 + lift, Graphics.RIGHT | Graphics.BOTTOM);
                }
                break;
            // Weapon 6 shifts its view at cooldown 4 and 3 and rests otherwise.
            case 6:
                if (playerStats[4] == 4) {
                    graphics.drawImage(effectImages[9], 65, 90 + lift, Graphics.LEFT | Graphics.TOP);
                    break;
                }
                if (playerStats[4] == 3) {
                    graphics.drawImage(effectImages[9], 69, 95 + lift, Graphics.LEFT | Graphics.TOP);
                    break;
                }
                graphics.drawImage(effectImages[9], 85, 106 + lift, Graphics.LEFT | Graphics.TOP);
                break;
        }
        // The fill width is defuseProgress * 2 and reaches 100 pixels at 50, inside the 103-wide
        // frame.
        if (defuseProgress > 0) {
            graphics.setColor(0xfedf6a);
            graphics.drawRect(12, 70, 103, 6);
            graphics.fillRect(14, 72, defuseProgress * 100 / 50, 3);
        }
        // Right-aligned HUD numbers: health, armor, ammo for the current weapon (none for weapon
        // 6) and units left.
        drawNumber(graphics, playerStats[7], 33, 10);
        drawNumber(graphics, playerStats[3], 66, 10);
        if (playerStats[2] == 3) {
            drawNumber(graphics, playerStats[8], 93, 10);
        } else if (playerStats[2] > 0 && playerStats[2] < 6) {
            drawNumber(graphics, playerStats[9], 93, 10);
        }
        drawNumber(graphics, remainingTargets, 127, 10);
        // Four clipped windows into the HUD strip place one icon beside each number.
        graphics.setClip(1, 4, 12, 12);
        graphics.drawImage(effectImages[4], -17, 1, Graphics.LEFT | Graphics.TOP);
        graphics.setClip(34, 4, 12, 12);
        graphics.drawImage(effectImages[4], 4, 1, Graphics.LEFT | Graphics.TOP);
        graphics.setClip(67, 4, 5, 12);
        graphics.drawImage(effectImages[4], 25, 1, Graphics.LEFT | Graphics.TOP);
        graphics.setClip(100, 1, 18, 18);
        graphics.drawImage(effectImages[4], 100, 1, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Draws value right-aligned so its last digit ends at x. Zeros before the first nonzero digit
     * are skipped, a 1 takes 4 pixels and other digits 8, and the clip allows 8 per digit.
     * Example: 120 gives digits 0, 0, 1, 2, 0 and lead 2; 0 is drawn at x - 8, 2 at x - 16 and 1
     * at x - 20. Zero draws a single 0.
     */
    public void drawNumber(Graphics graphics, int value, int x, int y) {
        digitBuffer[4] = value % 10;
        digitBuffer[3] = value / 10 % 10;
        digitBuffer[2] = value / 100 % 10;
        digitBuffer[1] = value / 1000 % 10;
        digitBuffer[0] = value / 10000 % 10;
        if (value != 0) {
            int lead;
            for (lead = 0; digitBuffer[lead] == 0; lead++) {}
            graphics.setClip(x - (5 - lead << 3), y, 5 - lead << 3, 5);
            int cursorX = x;
            for (int pos = 4; pos >= lead; pos--) {
                if (digitBuffer[pos] == 1) {
                    cursorX -= 4;
                    graphics.drawImage(digitImage, cursorX, y - digitBuffer[pos] * 5, Graphics.LEFT | Graphics.TOP);
                } else {
                    cursorX -= 8;
                    graphics.drawImage(digitImage, cursorX, y - digitBuffer[pos] * 5, Graphics.LEFT | Graphics.TOP);
                }
            }
        } else {
            graphics.setClip(x - 8, y, 8, 5);
            graphics.drawImage(digitImage, x - 8, y, Graphics.LEFT | Graphics.TOP);
        }
    }

    /**
     * A defuse starts when bombTimer is running, the crosshair is 0..20 right of bombX at y
     * 170..184, and no defuse is under way. While defusing, no shot is taken. Otherwise the hit
     * effect shows only if the first entry hit (below 100) was a unit, and the queue is cleared on
     * every call.
     */
    public void updateFire() {
        int dx = angleDiff(bombX, playerStats[5]);
        if (this.bombTimer > 0 && dx >= 0 && dx < 21 && playerStats[6] >= 170 && playerStats[6] < 185 && defuseProgress == 0) {
            defuseProgress = 1;
        }
        if (defuseProgress > 0) {
            defuseProgress++;
        } else {
            fireWeapon();
            // targetQueue[1] below 100 means the shot's first hit was a unit (10 + index), not
            // cover.
            if (targetQueue[0] > 0 && targetQueue[1] < 100) {
                if (playerStats[2] == 4) {
                    effectPhase = 3;
                } else {
                    effectPhase = 2;
                }
            }
            for (int i = 0; i < 4; i++) {
                targetQueue[i] = 0;
            }
        }
    }

    /**
     * Starts a shot when the cooldown is 0, then, while isFiring, traces the crosshair through the
     * layers front to back, recording hits until playerStats[13] are scored or cover ends the
     * shot. Layers 0..2 come first; the shot then reaches layers 4 and 3 only with the crosshair x
     * inside a zone, and layer 5 only inside a gate. Weapon 3 also stops at track and marker hit
     * boxes.
     */
    private final void fireWeapon() {
        shotFired = 1;
        if (playerStats[4] == 0) {
            switch (playerStats[2]) {
                // Cooldown and hits per shot are 2 and 2 for weapon 1, 15 and 3 for weapon 2, 3
                // and 1 for weapon 3, and 20 and 3 for weapon 4; without ammo nothing starts, and
                // cheatFlags[2] keeps the ammo.
                case 1:
                    if (playerStats[9] > 0) {
                        if (cheatFlags[2] == 0) {
                            playerStats[9]--;
                        }
                        playerStats[4] = 2;
                        playerStats[13] = 2;
                        isFiring = true;
                        effectPhase = 1;
                    }
                    break;
                case 2:
                    if (playerStats[9] > 0) {
                        if (cheatFlags[2] == 0) {
                            playerStats[9]--;
                        }
                        playerStats[4] = 15;
                        isFiring = true;
                        effectPhase = 1;
                        playerStats[13] = 3;
                    }
                    break;
                case 3:
                    if (playerStats[8] > 0) {
                        if (cheatFlags[2] == 0) {
                            playerStats[8]--;
                        }
                        playerStats[4] = 3;
                        playerStats[13] = 1;
                        effectPhase = 1;
                        isFiring = true;
                    }
                    break;
                case 4:
                    if (playerStats[9] > 0) {
                        if (cheatFlags[2] == 0) {
                            playerStats[9]--;
                        }
                        playerStats[4] = 20;
                        playerStats[13] = 3;
                        effectPhase = 3;
                        isFiring = true;
                    }
                    break;
                // Weapon 6 hits layer 0 directly: a unit within 29 of the crosshair, with y above
                // 100, loses 320, or 160 outside y 149..159, so either kills a fresh 150-health
                // unit at once. It returns without tracing.
                case 6:
                    playerStats[4] = 4;
                    for (int idx = unitRangeStart[0]; idx < unitRangeStart[0] + unitRangeCount[0]; idx++) {
                        if (units[idx][9] > 0 && abs(angleDiff(playerStats[5], units[idx][7])) < 30 && playerStats[6] > 100) {
                            if (playerStats[6] > 148 && playerStats[6] < 160) {
                                units[idx][9] -= damageValues[5];
                            } else {
                                units[idx][9] -= damageValues[5] >> 1;
                            }
                            if (units[idx][9] <= 0) {
                                // Kill: 6 blink ticks, one more hit counted, one target fewer and
                                // 300 money, capped at 16000.
                                units[idx][11] = 6;
                                units[idx][9] = 0;
                                game.hitCount++;
                                remainingTargets--;
                                playerStats[0] += 300;
                                if (playerStats[0] > 16000) {
                                    playerStats[0] = 16000;
                                }
                            }
                        }
                    }
                    return;
            }
        }
        if (isFiring) {
            int i;
            // Starts at the last unit (layer 0) and walks down while [4] < 3, covering units 8, 7
            // and 6; i is kept for the later passes.
            for (i = unitRangeStart[0] + unitRangeCount[0] - 1; units[i][4] < 3; i--) {
                if (units[i][5] > 0 && targetQueue[0] < playerStats[13]) {
                    tryShootUnit(i);
                }
                if (targetQueue[0] == playerStats[13]) {
                    return;
                }
            }
            for (int sprite = 0; sprite < trackCount; sprite++) {
                int lo = trackSprites[sprite][2] + imageSizes[trackSprites[sprite][0]][3];
                // Weapon 3 stops at a track sprite's hit box with code 100.
                if (playerStats[6] > lo && playerStats[6] < lo + imageSizes[trackSprites[sprite][0]][5]) {
                    int left = trackSprites[sprite][1] + imageSizes[trackSprites[sprite][0]][2];
                    if (playerStats[5] > left && playerStats[5] < left + imageSizes[trackSprites[sprite][0]][4] && playerStats[2] == 3) {
                        targetQueue[0]++;
                        targetQueue[targetQueue[0]] = 100;
                        return;
                    }
                }
            }
            // Provisional cover entry 100, removed if the crosshair x is inside a zone; if it
            // stays, the shot ends there.
            targetQueue[0]++;
            targetQueue[targetQueue[0]] = 100;
            for (int zone = 0; zone < zoneCount; zone++) {
                if (playerStats[5] > zoneBounds[zone][0] && playerStats[5] < zoneBounds[zone][1]) {
                    targetQueue[targetQueue[0]] = 0;
                    targetQueue[0]--;
                    zone = 100;
                }
            }
            if (targetQueue[targetQueue[0]] == 100) {
                return;
            }
            // Layers 3 and 4: units 5 down to 2.
            for (; i >= 0 && units[i][4] < 5; i--) {
                if (units[i][5] > 0 && targetQueue[0] < playerStats[13]) {
                    tryShootUnit(i);
                }
                if (targetQueue[0] == playerStats[13]) {
                    return;
                }
            }
            for (int sprite = 0; sprite < markerCount; sprite++) {
                int lo = markerSprites[sprite][2] + imageSizes[markerSprites[sprite][0]][3];
                if (playerStats[6] > lo && playerStats[6] < lo + imageSizes[markerSprites[sprite][0]][5]) {
                    int left = markerSprites[sprite][1] + imageSizes[markerSprites[sprite][0]][2];
                    if (playerStats[5] > left && playerStats[5] < left + imageSizes[markerSprites[sprite][0]][4] && playerStats[2] == 3) {
                        targetQueue[0]++;
                        targetQueue[targetQueue[0]] = 100;
                        return;
                    }
                }
            }
            // Same test against the gates with code 200; only inside a gate does the shot reach
            // layer 5.
            targetQueue[0]++;
            targetQueue[targetQueue[0]] = 200;
            for (int gate = 0; gate < gateCount; gate++) {
                if (playerStats[5] > gateBounds[gate][0] && playerStats[5] < gateBounds[gate][1]) {
                    targetQueue[targetQueue[0]] = 0;
                    targetQueue[0]--;
                    gate = 100;
                }
            }
            if (targetQueue[targetQueue[0]] == 200) {
                return;
            }
            // Layer 5: units 1 and 0.
            for (; i >= 0; i--) {
                if (units[i][5] > 0 && targetQueue[0] < playerStats[13]) {
                    tryShootUnit(i);
                }
                if (targetQueue[0] == playerStats[13]) {
                    return;
                }
            }
        }
    }

    /**
     * Scores a hit when the unit is alive, the crosshair x is strictly inside its hit bounds and
     * the crosshair lies from the unit's bottom up to 2h + 1 above it, h being spriteInfo[row][1].
     * Within h/2 of the bottom it deals 1/8 of the weapon's damage, below h + h/4 it deals 1/4,
     * and higher it deals 1/2 but only inside a narrower column around x.
     */
    private void tryShootUnit(int unit) {
        if (units[unit][9] > 0 && angleDiff(units[unit][17], playerStats[5]) > 0 && angleDiff(units[unit][18], playerStats[5]) < 0 && units[unit][8] - playerStats[6] >= 0
                && units[unit][8] - playerStats[6] - (spriteInfo[units[unit][13]][1] << 1) - 2 < 0) {
            int dx = angleDiff(units[unit][7], playerStats[5]);
            // Example with weapon 3 (100) and h 20: 8 above the bottom is under 10 and deals 12;
            // 30 above passes neither 10 nor 25 and deals 50 if inside the column.
            if (units[unit][8] - playerStats[6] - (spriteInfo[units[unit][13]][1] >> 1) < 0) {
                targetQueue[0]++;
                targetQueue[targetQueue[0]] = 10 + unit;
                units[unit][9] -= damageValues[playerStats[2] - 1] >> 3;
                effectPhase = 2;
            } else if (units[unit][8] - playerStats[6] - spriteInfo[units[unit][13]][1] - (spriteInfo[units[unit][13]][1] >> 2) < 0) {
                targetQueue[0]++;
                targetQueue[targetQueue[0]] = 10 + unit;
                units[unit][9] -= damageValues[playerStats[2] - 1] >> 2;
                effectPhase = 2;
            } else if (units[unit][8] - playerStats[6] - (spriteInfo[units[unit][13]][1] << 1) - 2 < 0) {
                // Top band column, with dx = crosshair x - unit x: walking left (13) spans -hw/2
                // to hw/4, walking right (14) the mirror; other actions of types besides 3 and 6
                // span only -(hw - 2) to 0; types 3 and 6 span plus or minus hw/2.
                if (units[unit][10] == 13) {
                    if (dx > -(units[unit][12] >> 1) && dx < units[unit][12] >> 2) {
                        targetQueue[0]++;
                        targetQueue[targetQueue[0]] = 10 + unit;
                        units[unit][9] -= damageValues[playerStats[2] - 1] >> 1;
                        effectPhase = 2;
                    }
                } else if (units[unit][10] == 14) {
                    if (dx > -(units[unit][12] >> 2) && dx < units[unit][12] >> 1) {
                        targetQueue[0]++;
                        targetQueue[targetQueue[0]] = 10 + unit;
                        units[unit][9] -= damageValues[playerStats[2] - 1] >> 1;
                        effectPhase = 2;
                    }
                } else if (units[unit][2] != 6 && units[unit][2] != 3) {
                    if (dx > -(units[unit][12] - 2) && dx < 0) {
                        targetQueue[0]++;
                        targetQueue[targetQueue[0]] = 10 + unit;
                        units[unit][9] -= damageValues[playerStats[2] - 1] >> 1;
                        effectPhase = 2;
                    }
                } else if (dx > -(units[unit][12] >> 1) && dx < units[unit][12] >> 1) {
                    targetQueue[0]++;
                    targetQueue[targetQueue[0]] = 10 + unit;
                    units[unit][9] -= damageValues[playerStats[2] - 1] >> 1;
                    effectPhase = 2;
                }
            }
            // Kill: 6 blink ticks, one more hit counted, one target fewer and 300 money, capped at
            // 16000.
            if (units[unit][9] <= 0) {
                units[unit][11] = 6;
                game.hitCount++;
                remainingTargets--;
                playerStats[0] += 300;
                if (playerStats[0] > 16000) {
                    playerStats[0] = 16000;
                }
            }
        }
    }

    /**
     * Buys an item if affordable; cheatFlags[0] waives the charge, and game.cursor moves after
     * items 0, 1, 3 and 4. Items 0 and 1 make weapon 1 (3000, 30 ammo, step cap 8) or weapon 2
     * (4000, 10 ammo, cap 6) both the bought and the current weapon; item 2 sets armor to 100 for
     * 1000.
     */
    public void buyItem(int item) {
        switch (item) {
            case 0:
                if (playerStats[0] >= 3000) {
                    if (cheatFlags[0] == 0) {
                        playerStats[0] -= 3000;
                    }
                    playerStats[1] = 1;
                    playerStats[9] = 30;
                    playerStats[2] = 1;
                    scrollSpeed = 8;
                    game.cursor = 4;
                }
                break;
            case 1:
                if (playerStats[0] >= 4000) {
                    if (cheatFlags[0] == 0) {
                        playerStats[0] -= 4000;
                    }
                    playerStats[1] = 2;
                    playerStats[9] = 10;
                    playerStats[2] = 2;
                    scrollSpeed = 6;
                    game.cursor = 4;
                }
                break;
            case 2:
                if (playerStats[0] >= 1000) {
                    if (cheatFlags[0] == 0) {
                        playerStats[0] -= 1000;
                    }
                    playerStats[3] = 100;
                }
                break;
            case 3:
                // Weapon 3 ammo: +20 for 40 while below 60, capped at 60 after the charge, so 50
                // becomes 60 and still costs 40.
                if (playerStats[8] < 60 && playerStats[0] >= 40) {
                    playerStats[8] += 20;
                    if (cheatFlags[0] == 0) {
                        playerStats[0] -= 40;
                    }
                    if (playerStats[8] > 60) {
                        playerStats[8] = 60;
                    }
                    game.cursor = 3;
                }
                break;
            case 4:
                // Ammo for the bought weapon: weapon 1 gets +30 up to 120 for 60, weapon 2 gets
                // +10 up to 40 for 80; with nothing bought nothing happens.
                if (playerStats[1] == 1) {
                    if (playerStats[9] < 120 && playerStats[0] >= 60) {
                        playerStats[9] += 30;
                        if (cheatFlags[0] == 0) {
                            playerStats[0] -= 60;
                        }
                        if (playerStats[9] > 120) {
                            playerStats[9] = 120;
                        }
                        game.cursor = 4;
                    }
                } else if (playerStats[1] == 2 && playerStats[9] < 40 && playerStats[0] >= 80) {
                    playerStats[9] += 10;
                    if (cheatFlags[0] == 0) {
                        playerStats[0] -= 80;
                    }
                    if (playerStats[9] > 40) {
                        playerStats[9] = 40;
                    }
                    game.cursor = 4;
                }
                break;
        }
    }

    /**
     * Cycles weapon 3 to 6, 6 to the bought weapon or back to 3 if none, and any other weapon to
     * 3, setting the step cap to match: 10 for 3, 12 for 6, 8 for 1 and 6 for 2. Any live shot is
     * dropped.
     */
    public void switchWeapon() {
        isFiring = false;
        if (playerStats[2] == 3) {
            playerStats[2] = 6;
            scrollSpeed = 12;
        } else if (playerStats[2] == 6) {
            if (playerStats[1] != 0) {
                playerStats[2] = playerStats[1];
                if (playerStats[2] == 2) {
                    scrollSpeed = 6;
                } else if (playerStats[2] == 1) {
                    scrollSpeed = 8;
                }
            } else {
                playerStats[2] = 3;
                scrollSpeed = 10;
            }
        } else {
            playerStats[2] = 3;
            scrollSpeed = 10;
        }
    }

    /**
     * Frees the variant's unit images. mapVariant must still hold the value loadLevelImages used
     * so the matching slots are cleared.
     */
    public void releaseResources() {
        backdropImage = null;
        vehicleImages = null;
        tileImages = null;
        columnX = null;
        columnTiles = null;
        columnTileY = null;
        trackSprites = null;
        markerSprites = null;
        flashMarks = null;
        targetQueue = null;
        columnTileCounts = null;
        units = null;
        playerStats = null;
        unitRangeStart = null;
        unitRangeCount = null;
        // Slots 12..15 hold sheet 3's four frames and 16..20 sheet 4's five.
        if (mapVariant == 0) {
            unitImages[12] = null;
            unitImages[13] = null;
            unitImages[14] = null;
            unitImages[15] = null;
        } else {
            unitImages[16] = null;
            unitImages[17] = null;
            unitImages[18] = null;
            unitImages[19] = null;
            unitImages[20] = null;
        }
    }

    public void scrollLeft() {
        // Step is the smaller of scrollSpeed and 1 + 3 * speedLevel: levels 0..4 give 1, 4, 7, 10
        // and 13, so weapon 1's cap of 8 is reached at level 3.
        int step = scrollSpeed > 1 + speedLevel + (speedLevel << 1) ? 1 + speedLevel + (speedLevel << 1) : scrollSpeed;
        scrollX -= step;
        if (scrollX < 0) {
            scrollX += 880;
        }
        // Crosshair x moves with the view so it stays at screen x 64.
        playerStats[5] -= step;
        if (playerStats[5] < 0) {
            playerStats[5] += 880;
        }
        if (speedLevel < 4) {
            speedLevel++;
        }
        // leftColumn is the leftmost column whose 16-wide body still reaches the screen (distance
        // above -16). Below column 0 it wraps to the last columns, using wrapWidth for the seam
        // gap.
        int beforeLeft = leftColumn - 1;
        if (beforeLeft < 0) {
            if (columnCount - 1 > 0 && angleDiff(scrollX, columnX[columnCount - 2]) > -16) {
                leftColumn = columnCount - 2;
            } else if (angleDiff(scrollX, columnX[columnCount - 1]) > -wrapWidth) {
                leftColumn = columnCount - 1;
            }
        } else if (angleDiff(scrollX, columnX[beforeLeft]) > -16) {
            leftColumn--;
        }
        // rightColumn is the rightmost column starting left of 128. It steps back once its column
        // scrolls past the right edge.
        int beforeRight = rightColumn - 1;
        if (angleDiff(scrollX, columnX[rightColumn]) >= 128) {
            if (beforeRight < 0) {
                if (angleDiff(scrollX, columnX[columnCount - 1]) >= 128) {
                    rightColumn = columnCount - 2;
                } else {
                    rightColumn = columnCount - 1;
                }
            } else if (angleDiff(scrollX, columnX[beforeRight]) > -16 && angleDiff(scrollX, columnX[beforeRight]) < 128) {
                rightColumn--;
            }
        }
    }

    public void scrollRight() {
        if (recoilTimer > -6) {
            recoilTimer--;
        }
        int step = scrollSpeed > 1 + speedLevel + (speedLevel << 1) ? 1 + speedLevel + (speedLevel << 1) : scrollSpeed;
        // Same step rule as scrollLeft, wrapped at 880.
        scrollX += step;
        if (scrollX >= 880) {
            scrollX -= 880;
        }
        playerStats[5] += step;
        if (playerStats[5] > 880) {
            playerStats[5] -= 880;
        }
        if (speedLevel < 4) {
            speedLevel++;
        }
        // At the last column, leftColumn wraps to 0 or 1 once the seam gap has scrolled off.
        if (leftColumn == columnCount - 1) {
            if (angleDiff(scrollX, columnX[leftColumn]) <= -wrapWidth) {
                if (angleDiff(scrollX, columnX[0]) <= -16) {
                    leftColumn = 1;
                } else {
                    leftColumn = 0;
                }
            }
        } else if (angleDiff(scrollX, columnX[leftColumn]) <= -16) {
            leftColumn++;
        }
        // rightColumn advances once the next column starts left of 128; from the second-to-last
        // column it goes to 0 if column 0 already starts on screen and to the last column
        // otherwise.
        if (rightColumn == columnCount - 2) {
            if (angleDiff(scrollX, columnX[0]) < 128) {
                rightColumn = 0;
            } else {
                rightColumn = columnCount - 1;
            }
        } else {
            int next = rightColumn + 1;
            if (next == columnCount) {
                next = 0;
            }
            if (angleDiff(scrollX, columnX[next]) < 128) {
                rightColumn = next;
            }
        }
    }

    public void scrollDown() {
        // Vertical step is 1 + 3 * speedLevel; the level only rises to 3 here, but a level of 4
        // left by horizontal scrolling still gives 13. y is clamped at 173.
        playerStats[6] += 1 + speedLevel + (speedLevel << 1);
        if (playerStats[6] > 173) {
            playerStats[6] = 173;
        } else if (scrollBoost < 12) {
            scrollBoost += 2;
        }
        if (speedLevel < 3) {
            speedLevel++;
        }
    }

    public void scrollUp() {
        playerStats[6] -= 1 + speedLevel + (speedLevel << 1);
        // The crosshair y stops at 56.
        if (playerStats[6] < 56) {
            playerStats[6] = 56;
        }
        if (speedLevel < 3) {
            speedLevel++;
        }
    }

    // Non-negative random value below the given limit.
    public static int randomInt(int limit) {
        // << 1 >>> 1 clears the sign bit, so the modulo is never negative; limit must be positive,
        // and randomInt(1) is 0.
        return (random.nextInt() << 1 >>> 1) % limit;
    }

    /**
     * leftColumn becomes the first column whose right edge reaches target while the previous one
     * does not. rightColumn becomes the column starting within visibleWidth of target whose
     * successor starts beyond it. Both stay -1 when nothing matches, and the loops stop on -1.
     */
    public void findStartPosition(int target) {
        leftColumn = -1;
        for (int idx = 0; idx < columnCount; idx++) {
            if (idx == 0) {
                // Column 0 is the left one when it reaches target and the last column lies
                // wrapWidth or more to the left across the seam.
                if (angleDiff(target, columnX[idx]) >= -16 && angleDiff(target, columnX[columnCount - 1]) <= -wrapWidth) {
                    leftColumn = 0;
                    break;
                }
            } else if (angleDiff(target, columnX[idx]) >= -16 && angleDiff(target, columnX[idx - 1]) < -16) {
                leftColumn = idx;
                break;
            }
        }
        // rightColumn keeps the left column when no column passes the width test.
        rightColumn = leftColumn;
        startLeftColumn = leftColumn;
        int column = leftColumn;
        // Walks forward at most columnCount steps, wrapping past the last column.
        for (int step = 0; step < columnCount && column != -1; step++) {
            int next = column + 1 == columnCount ? 0 : column + 1;
            if (angleDiff(target, columnX[column]) < visibleWidth && angleDiff(target, columnX[next]) >= visibleWidth) {
                rightColumn = column;
                break;
            }
            column++;
            if (column == columnCount) {
                column = 0;
            }
        }
        startRightColumn = rightColumn;
    }

    /**
     * Format: a short column count; per column a short tile count, a short x, then per tile a byte
     * image index and a byte y (stored + 100). Then a byte track count with (byte sprite, short x,
     * short y) each, and the markers in the same form. Tile indices must stay below the 14 images
     * loadLevelImages makes.
     */
    private void loadMap(String path) {
        // Any read error is caught and ignored, leaving the tables as far as they were filled.
        try {
            InputStream input = getClass().getResourceAsStream(path);
            DataInputStream data = new DataInputStream(input);
            // Numbers are big-endian as DataInputStream reads them; bytes are signed, so a tile y
            // spans -28..227 after the +100.
            columnCount = data.readShort();
            columnTiles = new int[columnCount][];
            columnTileY = new int[columnCount][];
            columnX = new int[columnCount];
            columnTileCounts = new int[columnCount];
            for (int i = 0; i < columnCount; i++) {
                columnTileCounts[i] = data.readShort();
                columnX[i] = data.readShort();
                columnTiles[i] = new int[columnTileCounts[i]];
                columnTileY[i] = new int[columnTileCounts[i]];
                for (int f = 0; f < columnTileCounts[i]; f++) {
                    columnTiles[i][f] = data.readByte();
                    columnTileY[i][f] = data.readByte() + 100;
                }
            }
            // Example: last column at 864 and first at 0 gives 0 - 864 + 880 = 16.
            wrapWidth = angleDiff(columnX[columnCount - 1], columnX[0]);
            trackCount = data.readByte();
            trackSprites = new int[trackCount][3];
            for (int i = 0; i < trackCount; i++) {
                trackSprites[i][0] = data.readByte();
                trackSprites[i][1] = data.readShort();
                trackSprites[i][2] = data.readShort();
            }
            markerCount = data.readByte();
            markerSprites = new int[markerCount][3];
            for (int i = 0; i < markerCount; i++) {
                markerSprites[i][0] = data.readByte();
                markerSprites[i][1] = data.readShort();
                markerSprites[i][2] = data.readShort();
            }
            input.close();
        } catch (Exception ex) {
        }
    }

    /**
     * Draws one shop element: 0 the top banner with a notch at x 24, 2 the bottom bar, 3..5 the
     * three item rows with icon, label and the price buyItem charges, 6 weapon 3's ammo box, 7 the
     * current weapon 1 or 2 with its ammo, 8 the armor icon while armor is positive. Slot 1 draws
     * nothing; selected switches the row fill to the highlight color.
     */
    public void drawSlot(Graphics graphics, int slot, boolean selected) {
        // Clip is reset because render and drawNumber leave narrow clips.
        graphics.setClip(0, 0, 128, 128);
        switch (slot) {
            case 0:
                graphics.setColor(0x51603f);
                for (int i = 0; i < 7; i++) {
                    graphics.drawLine(0, 1 + i, 24 - i, 1 + i);
                }
                for (int i = 0; i < 7; i++) {
                    graphics.drawLine(24 + i, 1 + i, 128, 1 + i);
                }
                graphics.setColor(0x87a069);
                graphics.drawLine(0, 0, 24, 0);
                graphics.drawLine(24, 0, 128, 0);
                graphics.setColor(0);
                graphics.drawLine(17, 8, 24, 1);
                graphics.drawLine(0, 9, 17, 9);
                graphics.drawLine(24, 1, 31, 8);
                graphics.drawLine(31, 9, 128, 9);
                break;
            case 2:
                graphics.setColor(0x51603f);
                graphics.fillRect(0, 120, 128, 128);
                graphics.setColor(0x87a069);
                graphics.drawLine(0, 119, 128, 119);
                break;
            case 3:
                graphics.setColor(0);
                graphics.drawLine(1, 55, 126, 55);
                graphics.drawLine(127, 36, 127, 54);
                graphics.setColor(0x293949);
                graphics.drawLine(1, 36, 126, 36);
                graphics.drawLine(1, 36, 1, 54);
                graphics.setColor(selected ? 0x002f56 : 0x141b22);
                graphics.fillRect(2, 37, 126, 18);
                graphics.drawImage(panelImages[0], 90, 38, Graphics.RIGHT | Graphics.TOP);
                graphics.setColor(0xb96f0b);
                graphics.drawString("AK", 3, 38, Graphics.LEFT | Graphics.TOP);
                graphics.drawString("3000", 125, 38, Graphics.RIGHT | Graphics.TOP);
                break;
            case 4:
                graphics.setColor(0);
                graphics.drawLine(1, 75, 126, 75);
                graphics.drawLine(127, 56, 127, 74);
                graphics.setColor(0x293949);
                graphics.drawLine(1, 56, 126, 56);
                graphics.drawLine(1, 56, 1, 74);
                graphics.setColor(selected ? 0x002f56 : 0x141b22);
                graphics.fillRect(2, 57, 126, 18);
                graphics.drawImage(panelImages[1], 90, 58, Graphics.RIGHT | Graphics.TOP);
                graphics.setColor(0xb96f0b);
                graphics.drawString("AWP", 3, 58, Graphics.LEFT | Graphics.TOP);
                graphics.drawString("4000", 125, 58, Graphics.RIGHT | Graphics.TOP);
                break;
            case 5:
                graphics.setColor(0);
                graphics.drawLine(1, 95, 126, 95);
                graphics.drawLine(127, 76, 127, 94);
                graphics.setColor(0x293949);
                graphics.drawLine(1, 76, 126, 76);
                graphics.drawLine(1, 76, 1, 94);
                graphics.setColor(selected ? 0x002f56 : 0x141b22);
                graphics.fillRect(2, 77, 126, 18);
                graphics.drawImage(panelImages[2], 90, 78, Graphics.RIGHT | Graphics.TOP);
                graphics.setColor(0xb96f0b);
                graphics.drawString("KEV", 3, 78, Graphics.LEFT | Graphics.TOP);
                graphics.drawString("1000", 125, 78, Graphics.RIGHT | Graphics.TOP);
                break;
            case 6:
                graphics.setColor(0);
                graphics.drawLine(1, 97, 1, 113);
                graphics.drawLine(1, 97, 28, 97);
                graphics.setColor(0x293949);
                graphics.drawLine(28, 97, 28, 113);
                graphics.drawLine(1, 113, 28, 113);
                graphics.setColor(selected ? 0x002f56 : 0x141b22);
                graphics.fillRect(2, 98, 26, 15);
                graphics.drawImage(panelImages[3], 24, 99, Graphics.RIGHT | Graphics.TOP);
                graphics.setColor(0xb96f0b);
                graphics.drawString("" + playerStats[8], 15, 115, Graphics.RIGHT | Graphics.BOTTOM);
                break;
            case 7:
                graphics.setColor(0);
                graphics.drawLine(41, 97, 41, 113);
                graphics.drawLine(41, 97, 98, 97);
                graphics.setColor(0x293949);
                graphics.drawLine(98, 97, 98, 113);
                graphics.drawLine(41, 113, 98, 113);
                graphics.setColor(selected ? 0x002f56 : 0x141b22);
                graphics.fillRect(42, 98, 56, 15);
                graphics.setColor(0xb96f0b);
                if (playerStats[2] == 1) {
                    graphics.drawImage(panelImages[0], 90, 99, Graphics.RIGHT | Graphics.TOP);
                    graphics.drawString("" + playerStats[9], 62, 115, Graphics.RIGHT | Graphics.BOTTOM);
                    break;
                }
                if (playerStats[2] == 2) {
                    graphics.drawImage(panelImages[1], 90, 98, Graphics.RIGHT | Graphics.TOP);
                    graphics.drawString("" + playerStats[9], 62, 115, Graphics.RIGHT | Graphics.BOTTOM);
                }
                break;
            case 8:
                graphics.setColor(0);
                graphics.drawLine(110, 97, 110, 113);
                graphics.drawLine(110, 97, 126, 97);
                graphics.setColor(0x293949);
                graphics.drawLine(126, 97, 126, 113);
                graphics.drawLine(110, 113, 126, 113);
                graphics.setColor(selected ? 0x002f56 : 0x141b22);
                graphics.fillRect(111, 98, 15, 15);
                graphics.setColor(0xb96f0b);
                if (playerStats[3] > 0) {
                    graphics.drawImage(panelImages[2], 112, 99, Graphics.LEFT | Graphics.TOP);
                }
                break;
        }
    }

    /**
     * Cuts level graphics in stages, each followed by a progress step: count 16x16 tiles, the
     * scenery sprites, the variant's unit frames and the backdrop.
     */
    public void loadLevelImages(int count) {
        try {
            Image sheet = Image.createImage("/b.png");
            tileImages = new Image[count];
            for (int i = 0; i < count; i++) {
                tileImages[i] = DirectUtils.createImage(16, 16, 0);
                // (-i) / 6 truncates like -(i / 6), so tile i comes from column i % 6 and row i /
                // 6: tile 8 from (32, 16).
                tileImages[i].getGraphics().drawImage(sheet, -(i % 6) * 16, -i / 6 * 16, Graphics.LEFT | Graphics.TOP);
            }
            System.gc();
            game.progress = 25;
            game.requestRepaint();
            vehicleImages = new Image[6];
            short[][] vehicleSpecs = {{44, 42, 60, 68}, {46, 36, 32, 32}, {32, 36, 0, 48}, {23, 26, 78, 32}, {28, 27, 32, 68},
                    {28, 22, 1, 84}};
            for (int i = 0; i < vehicleSpecs.length; i++) {
                // Sprite 1 is not cut, so vehicleImages[1] stays null and drawing a map sprite
                // with index 1 would fail.
                if (i != 1) {
                    vehicleImages[i] = DirectUtils.createImage(vehicleSpecs[i][0], vehicleSpecs[i][1], 0);
                    vehicleImages[i].getGraphics().drawImage(sheet, -vehicleSpecs[i][2], -vehicleSpecs[i][3], Graphics.LEFT | Graphics.TOP);
                }
            }
            collectGarbage();
            game.progress = 45;
            game.requestRepaint();
            short[][][] unitSpecs = {{{25, 40, 25, 0}, {25, 40, 0, 0}, {38, 40, 50, 0}, {38, 40, 88, 0}},
                    {{25, 40, 0, 0}, {25, 40, 25, 0}, {37, 40, 75, 0}, {37, 40, 112, 0}, {25, 40, 50, 0}}};
            // Variant 0 loads /3.png into slots 12..15 and variant 1 loads /4.png into 16..20,
            // matching initUnit's frame bases 12 and 16.
            int slot = mapVariant == 0 ? 12 : 16;
            Image unitSheet = Image.createImage("/" + (3 + mapVariant) + ".png");
            int j = 0;
            while (j < unitSpecs[mapVariant].length) {
                unitImages[slot] = DirectUtils.createImage(unitSpecs[mapVariant][j][0], unitSpecs[mapVariant][j][1], 0);
                unitImages[slot].getGraphics().drawImage(unitSheet, -unitSpecs[mapVariant][j][2], -unitSpecs[mapVariant][j][3], Graphics.LEFT | Graphics.TOP);
                j++;
                slot++;
            }
            collectGarbage();
            game.progress = 65;
            game.requestRepaint();
            backdropImage = Image.createImage("/c.png");
            collectGarbage();
            game.progress = 85;
            game.requestRepaint();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Counts game.timer down once per call. If bombX is on screen (distance -16..128) it flashes
     * white with the effect at a random spot. At 0 it adds a kill and goes to screen 119 when on
     * screen, and otherwise takes 1500 and goes to screen 50.
     */
    public void drawLoseScreen(Graphics graphics) {
        int dx = angleDiff(scrollX, bombX);
        if (dx > -16 && dx < 128) {
            graphics.setColor(0xffffff);
            graphics.fillRect(0, 0, 128, 128);
            // The effect lands at x 20..119 and y 30..129, at a new spot each call.
            int rx = randomInt(100);
            int ry = randomInt(100);
            graphics.drawImage(effectImages[1], 20 + rx, 30 + ry, Graphics.LEFT | Graphics.TOP);
        }
        game.timer--;
        if (game.timer <= 0) {
            if (dx > -16 && dx < 128) {
                game.killCount++;
                game.screen = 119;
            } else {
                playerStats[0] -= 1500;
                game.screen = 50;
            }
        }
        graphics.setColor(0xff0000);
        graphics.drawString("失败!", 64, 70, Graphics.HCENTER | Graphics.TOP);
    }

    /**
     * Panel images load once, on the first call with slot 0 empty. item is the selected item
     * 0..5, and slot item + 3 is drawn last, highlighted, over its plain copy.
     */
    public void drawShopScreen(Graphics graphics, int item) {
        if (panelImages[0] == null) {
            try {
                panelImages[0] = Image.createImage("/0054.png");
                panelImages[1] = Image.createImage("/0064.png");
                panelImages[2] = Image.createImage("/0056.png");
                panelImages[3] = Image.createImage("/0065.png");
            } catch (Exception ex) {
            }
        }
        graphics.setColor(0x141b22);
        graphics.fillRect(0, 0, 128, 128);
        graphics.setColor(0x293949);
        graphics.drawLine(0, 34, 128, 34);
        graphics.setColor(0xffffff);
        graphics.drawString("反恐特警", 123, 11, Graphics.RIGHT | Graphics.TOP);
        graphics.drawString("确定", 2, 127, Graphics.LEFT | Graphics.BOTTOM);
        graphics.drawString("返回", 126, 127, Graphics.RIGHT | Graphics.BOTTOM);
        graphics.setColor(0xb96f0b);
        graphics.drawString("$" + playerStats[0], 50, 10, Graphics.RIGHT | Graphics.TOP);
        // game.elapsed is in milliseconds: 65000 shows 1, a colon and 05.
        graphics.drawString("" + game.elapsed / 1000L / 60L, 104, 23, Graphics.RIGHT | Graphics.TOP);
        graphics.drawString(":", 108, 23, Graphics.RIGHT | Graphics.TOP);
        int seconds = (int) (game.elapsed / 1000L) % 60;
        int tens = seconds / 10;
        int ones = seconds % 10;
        graphics.drawString("" + tens + ones, 110, 23, Graphics.LEFT | Graphics.TOP);
        // The hint line depends on the item group: one text for 0..2, another for 3..4 and none
        // for 5.
        if (item < 3) {
            graphics.drawString("左软键购买", 2, 22, Graphics.LEFT | Graphics.TOP);
        } else if (item < 5) {
            graphics.drawString("左软键购买子弹", 2, 22, Graphics.LEFT | Graphics.TOP);
        }
        drawSlot(graphics, 0, false);
        drawSlot(graphics, 1, false);
        drawSlot(graphics, 3, false);
        drawSlot(graphics, 4, false);
        drawSlot(graphics, 5, false);
        drawSlot(graphics, 6, false);
        drawSlot(graphics, 7, false);
        drawSlot(graphics, 8, false);
        drawSlot(graphics, item + 3, true);
    }

    /**
     * System.gc is only a request to the VM; the loaders call it between steps.
     */
    void collectGarbage() {
        System.gc();
    }
}
