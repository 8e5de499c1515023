/*
 * Ends games on purpose and follows the score through the results screen, the high-score board and
 * the record store, and also drives name entry. endGame sets the tallies and a timeLimit of 0, so
 * the game thread ends the game itself and lands on screen 40, from which a soft key leads to the
 * board, 91. Store "QCS" keeps the name in record 1 and three 130-byte tables in record 2, one per
 * difficulty, each holding ten 13-byte entries. Tests share that store, and some delete it to
 * start again from the seeded defaults.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 9, 10, 11 and 16: game end, high scores, name entry and the saved data. */
public class ScoreTest {
    static GameCanvas game;

    @BeforeClass
    public static void startPhone() throws Exception {
        game = Phone.start();
    }

    @After
    public void backToMenu() throws Exception {
        // cheatFlags is replaced so a cheat left by one test cannot keep the next test's score off
        // the stored table.
        game.battle.cheatFlags = new byte[3];
        Phone.backToMenu();
    }

    private static int scoreAt(byte[] tables, int offset) throws Exception {
        // Each entry is a name length byte, up to eight name bytes, and then a big-endian int at
        // offset 9.
        return new DataInputStream(new ByteArrayInputStream(tables, offset + 9, 4)).readInt();
    }

    /** Setup: a game on this difficulty with these tallies, whose chosen time has run out. */
    private static void endGame(int difficulty, int hits, int wins, int losses) throws Exception {
        game.difficulty = difficulty;
        Phone.newGame();
        game.hitCount = hits;
        game.winCount = wins;
        game.lossCount = losses;
        // A timeLimit of 0 has already run out, so the coming frames end the game.
        game.timeLimit = 0;
        Phone.waitScreen(40);
    }

    @Test
    public void theChosenTimeRunningOutShowsTheResultsThenTheBoard() throws Exception {
        endGame(1, 4, 1, 2);
        // 4 hits, 1 win and 2 losses on difficulty 1 give (4·2 + (1−2)·2)·100 = 600. Ending the
        // game also clears playerStats.
        assertEquals((4 * 2 + (1 - 2) * 2) * 100, game.finalScore);
        assertNull(game.battle.playerStats);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitScreen(91);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(60, game.screen);
    }

    @Test
    public void theFinalScoreIsNeverBelowZeroAndOnlyAScoreAboveRankSevenEntersTheBoard() throws Exception {
        byte[] before = Phone.record(2);
        // 1 hit and 3 losses on easy would come out negative and is raised to 0. Record 2 is
        // compared before and after to show that nothing was saved.
        endGame(0, 1, 0, 3);
        assertEquals(0, game.finalScore);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitScreen(91);
        assertTrue(game.highScores[7] > 0);
        assertArrayEquals(before, Phone.record(2));
        Phone.press(Phone.LEFT_SOFT);
        RecordStore.deleteRecordStore("QCS"); // easy then holds 400 at rank 6 and 300 at rank 7
        // The new 400 ties the seeded 400 at rank 6 and goes below it, to rank 7, which pushes 300
        // down to rank 8.
        endGame(0, 4, 0, 0);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitScreen(91);
        assertEquals(7, game.highlight);
        byte[] tables = Phone.record(2);
        assertEquals(400, scoreAt(tables, 13 * 7));
        assertEquals(300, scoreAt(tables, 13 * 8));
        Phone.press(Phone.LEFT_SOFT);
    }

    @Test
    public void aNewScoreIsPlacedSavedAndBlinksAndTheMenuShowsTheStoredTable() throws Exception {
        endGame(2, 5, 1, 0); // 1700 on hard: between 1800 and 1500
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitScreen(91);
        // The new score takes rank 5 on hard. Its entry sits at 2·130 + 5·13 in record 2 and
        // begins with the stored name.
        assertEquals(5, game.highlight);
        assertEquals(1800, game.highScores[4]);
        assertEquals(1700, game.highScores[5]);
        assertEquals(1500, game.highScores[6]);
        byte[] tables = Phone.record(2);
        int slot = 2 * 130 + 13 * 5;
        assertEquals(1700, scoreAt(tables, slot));
        assertEquals(game.nameLength, tables[slot]);
        for (int i = 0; i < game.nameLength; i++) {
            assertEquals(game.nameBuf[i], tables[slot + 1 + i]);
        }
        // blink is sampled for about half a second and must take both values while a new score is
        // highlighted. When the board is opened from the menu, it shows the stored table and blink
        // settles at 0.
        boolean[] seen = new boolean[2];
        for (int i = 0; i < 100; i++) {
            seen[game.blink] = true;
            Thread.sleep(5);
        }
        assertTrue(seen[0] && seen[1]);
        Phone.press(Phone.LEFT_SOFT);
        Phone.menuPick(2);
        Phone.waitScreen(91);
        assertEquals(1700, game.highScores[5]);
        assertEquals(1500, game.highScores[6]);
        Thread.sleep(300);
        assertEquals(0, game.blink);
        Phone.press(Phone.RIGHT_SOFT);
    }

    @Test
    public void aCheatKeepsTheScoreOffTheStoredTable() throws Exception {
        byte[] before = Phone.record(2);
        game.difficulty = 0;
        Phone.newGame();
        // With cheatFlags[2] set, the 2000 (20 hits on easy) tops the board on screen but leaves
        // record 2 unchanged, and leaving clears the flag.
        game.battle.cheatFlags[2] = 1;
        game.hitCount = 20;
        game.timeLimit = 0;
        Phone.waitScreen(40);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitScreen(91);
        assertEquals(2000, game.highScores[0]);
        assertArrayEquals(before, Phone.record(2));
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(0, game.battle.cheatFlags[2]);
    }

    /**
     * Moves the name-entry cursor by presses, treating DOWN and UP as moves of ten while the
     * target is 10 or more away. RIGHT or LEFT then finish one step at a time.
     */
    private static void moveCursorTo(int target) throws Exception {
        while (game.cursor != target) {
            if (target - game.cursor >= 10) {
                Phone.press(Phone.DOWN);
            } else if (game.cursor - target >= 10) {
                Phone.press(Phone.UP);
            } else {
                Phone.press(target > game.cursor ? Phone.RIGHT : Phone.LEFT);
            }
        }
    }

    @Test
    public void nameEntryTakesEightCharactersDeletesAndSavesOnOk() throws Exception {
        Phone.menuPick(1);
        assertEquals(95, game.screen);
        // One delete per character plus one more shows that deleting from an empty name leaves its
        // length at 0.
        Phone.press(Phone.RIGHT_SOFT, game.nameLength + 1);
        assertEquals(0, game.nameLength);
        moveCursorTo(1);
        // Left soft adds the character under the cursor, and the name stops growing at 8.
        Phone.press(Phone.LEFT_SOFT, 9);
        assertEquals(8, game.nameLength);
        assertEquals(game.charTable.length, game.cursor); // the ninth moved the cursor to OK
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(60, game.screen);
        // Record 1 is the length 8 followed by eight bytes of 1, the cursor index that was chosen.
        assertArrayEquals(new byte[] {8, 1, 1, 1, 1, 1, 1, 1, 1}, Phone.record(1));
        assertArrayEquals(new byte[3], game.battle.cheatFlags); // eight long, like a cheat name, but not one
    }

    @Test
    public void aCheatNameSetsItsFlag() throws Exception {
        Phone.menuPick(1);
        Phone.press(Phone.RIGHT_SOFT, game.nameLength);
        // wordTable[0] holds the character indexes of a cheat name. Typing them and confirming
        // with OK sets cheatFlags[0] and no other flag.
        byte[] cheat = game.wordTable[0];
        for (int i = 0; i < cheat.length; i++) {
            moveCursorTo(cheat[i]);
            Phone.press(Phone.LEFT_SOFT);
        }
        moveCursorTo(game.charTable.length);
        Phone.press(Phone.LEFT_SOFT);
        assertArrayEquals(new byte[] {1, 0, 0}, game.battle.cheatFlags);
    }

    @Test
    public void anEmptyStoreIsSeededWithTheDefaultNameAndThreeTables() throws Exception {
        // On a deleted store, loadRecord(1, 0) writes the default name and three tables. Every
        // entry starts with that name and scores (10 − rank)·100·(difficulty + 1), so hard rank 0
        // gives 3000.
        RecordStore.deleteRecordStore("QCS");
        Phone.call(game, "loadRecord", 1, 0);
        byte[] name = Phone.record(1);
        byte[] tables = Phone.record(2);
        assertEquals(name[0], game.nameLength);
        assertEquals(3 * 10 * 13, tables.length);
        for (int difficulty = 0; difficulty < 3; difficulty++) {
            for (int rank = 0; rank < 10; rank++) {
                int offset = difficulty * 130 + rank * 13;
                assertEquals((10 - rank) * 100 * (difficulty + 1), scoreAt(tables, offset));
                for (int i = 0; i < name.length; i++) {
                    assertEquals(name[i], tables[offset + i]);
                }
            }
        }
    }

    @Test
    public void theNameAndScoresSurviveARestart() throws Exception {
        // The name is cleared and one character, index 0, is entered. Then 1200 (12 hits on easy)
        // is saved.
        Phone.menuPick(1);
        Phone.press(Phone.RIGHT_SOFT, game.nameLength);
        Phone.press(Phone.LEFT_SOFT);
        moveCursorTo(game.charTable.length);
        Phone.press(Phone.LEFT_SOFT);
        endGame(0, 12, 0, 0);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitScreen(91);
        Phone.press(Phone.LEFT_SOFT);
        // A second GameCanvas built with null reads the same store through initGame and
        // loadRecord. highScores and records are allocated first. loadRecord(2, 0) loads the easy
        // table, topped by 1200, and its one-character name puts length 1 in records[0][0].
        GameCanvas restarted = new GameCanvas(null);
        Phone.call(restarted, "initGame");
        assertEquals(1, restarted.nameLength);
        assertEquals(0, restarted.nameBuf[0]);
        restarted.highScores = new int[10];
        restarted.records = new int[10][9];
        Phone.call(restarted, "loadRecord", 2, 0);
        assertEquals(1200, restarted.highScores[0]);
        assertEquals(1, restarted.records[0][0]);
    }
}
