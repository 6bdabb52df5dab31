/*
 * Drives the title menu, help, ranking, channel and exit screens, the key mapping and the wall
 * checks of one running game through the Game harness, pressing key codes and waiting for the
 * state each should reach. Codes -1 to -4 are up, down, left and right, -5 select, -6 and -7 the
 * left and right soft keys.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class MenuTest {

    static final String CHANNEL = "http://portal.example/gamecms/go/jpgd";

    static GameCanvas game;

    @BeforeClass
    public static void start() {
        game = Game.start();
    }

    @Before
    public void toTitle() {
        Game.toTitle();
    }

    /**
     * Steps right one entry at a time, waiting for each step; the selection must start below the
     * entry, since a wrap past the last entry never matches the value waited for.
     */
    private static void choose(int entry) {
        while (game.menuSelection != entry) {
            final int next = game.menuSelection + 1;
            Game.press(-4, "entry " + next, () -> game.menuSelection == next);
        }
    }

    private static void open(int key, final int state) {
        Game.press(key, "state " + state, () -> game.state == state);
    }

    /** Ends a game of the given score through the in-game menu, as a new game each time. */
    private static void storeScore(int score) {
        game.scoreRank = 10;
        // State 34 is the in-game question; the left soft key there stores the score and opens the
        // title menu with inMenu set.
        game.state = 34;
        game.score = score;
        open(-6, 0);
    }

    @Test
    public void titleMenuStepsThroughFiveEntriesAndOpensTheChosenOne() {
        // Right steps 0 to 4 and wraps to 0; left then wraps to 4 and goes on to 3.
        int[] right = {1, 2, 3, 4, 0};
        for (final int entry : right) {
            Game.press(-4, "entry " + entry, () -> game.menuSelection == entry);
        }
        Game.press(-3, "wrap to exit", () -> game.menuSelection == 4);
        Game.press(-3, "ranking", () -> game.menuSelection == 3);
        // Entry n opens states[n]: help, channel, ranking, exit; odd entries use the left soft key
        // and even ones select, so both keys are shown to open entries, and the right soft key
        // returns each to the title.
        int[] states = {0, 2, 31, 201, 32};
        for (int entry = 1; entry < 5; entry++) {
            Game.toTitle();
            choose(entry);
            open(entry % 2 == 0 ? -5 : -6, states[entry]);
            open(-7, 0);
        }
        Game.toTitle();
        open(-5, 4);
        assertEquals(1, game.level);
        assertTrue(game.introMode);
    }

    @Test
    public void helpScrollsDownAndUpAndTheRightSoftKeyReturns() {
        choose(1);
        open(-5, 2);
        // Down twice reaches 2, then up three times comes back to 0 and stays there.
        int[] scroll = {1, 2, 1, 0, 0};
        int[] keys = {-2, -2, -1, -1, -1};
        for (int i = 0; i < keys.length; i++) {
            final int expected = scroll[i];
            // The wait ends once the key flags are cleared; one more tick passes before the index
            // is read.
            Game.press(keys[i], "scroll " + expected, () -> !game.upPressed && !game.downPressed);
            Game.ticks(1);
            assertEquals(expected, Game.get("scrollIndex"));
        }
        Game.press(-2, "scroll 1", () -> (Integer) Game.get("scrollIndex") == 1);
        open(-7, 0);
        assertEquals(0, Game.get("scrollIndex"));
    }

    @Test
    public void rankingShowsStoredScoresInOrderAndTheStartReadsThemBack() throws Exception {
        // highScores is the game's own array, so this clears the table the game sorts into.
        Arrays.fill(Game.highScores(), 0);
        storeScore(300);
        storeScore(500);
        storeScore(100);
        int[] expected = {500, 300, 100, 0, 0};
        assertArrayEquals(expected, Game.highScores());
        assertTrue(game.inMenu);
        // In the six-entry menu the store opens, entry 4 is the ranking, state 201.
        choose(4);
        open(-5, 201);
        open(-7, 0);

        // The table is record 1 of the store Pheny, five ints highest first; loadScores reads it
        // back into the cleared array.
        RecordStore store = RecordStore.openRecordStore("Pheny", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        store.closeRecordStore();
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], in.readInt());
        }
        Arrays.fill(Game.highScores(), 0);
        Game.call("loadScores");
        assertArrayEquals(expected, Game.highScores());
    }

    @Test
    public void aScoreEntersBelowAnEqualOneAndTheFifthDropsOut() {
        // With 100 last, a new 100 goes below it and drops out, leaving the table as it was; 300
        // enters below the existing 300 and pushes 100 out; 900 takes the top and pushes 200 out.
        int[] scores = Game.highScores();
        System.arraycopy(new int[] {500, 400, 300, 200, 100}, 0, scores, 0, 5);
        storeScore(100);
        assertArrayEquals(new int[] {500, 400, 300, 200, 100}, scores);
        storeScore(300);
        assertArrayEquals(new int[] {500, 400, 300, 300, 200}, scores);
        storeScore(900);
        assertArrayEquals(new int[] {900, 500, 400, 300, 300}, scores);
    }

    @Test
    public void gameChannelAsksThePhoneToOpenItsAddressAndEnds() {
        choose(2);
        open(-5, 31);
        // The harness counts notifyDestroyed without acting on it, so the game keeps running after
        // the left soft key here requests the address and ends.
        int destroyed = Game.destroyRequests;
        Game.press(-6, "the channel", () -> Game.destroyRequests > destroyed);
        assertEquals(CHANNEL, Game.platformRequests.get(Game.platformRequests.size() - 1));
    }

    @Test
    public void exitAsksAgainThenEndsOrOpensTheChannelFirst() {
        choose(4);
        open(-5, 32);
        open(-6, 33);
        // At the second question the right soft key ends with no platform request; the left soft
        // key requests the channel first and then ends.
        int requests = Game.platformRequests.size();
        int destroyed = Game.destroyRequests;
        Game.press(-7, "the end", () -> Game.destroyRequests == destroyed + 1);
        assertEquals(requests, Game.platformRequests.size());
        Game.press(-6, "the channel", () -> Game.destroyRequests == destroyed + 2);
        assertEquals(CHANNEL, Game.platformRequests.get(requests));
    }

    @Test
    public void keysMapArrowsDigitsAndSoftKeys() {
        // keyPressed is called directly and the flags read at once, all cleared before each code;
        // digits 2, 8, 4, 6 and 5 match the arrows and select, and 1 sets none.
        game.state = 6;
        Game.ticks(2);
        int[] codes = {-1, 50, -2, 56, -3, 52, -4, 54, -5, 53, -6, -7, 49};
        String[] flags = {"up", "up", "down", "down", "left", "left", "right", "right", "fire",
                "fire", "softLeft", "softRight", ""};
        for (int i = 0; i < codes.length; i++) {
            Game.toTitle();
            game.state = 6;
            game.keyPressed(codes[i]);
            String pressed = (game.upPressed ? "up" : "") + (game.downPressed ? "down" : "")
                    + (game.leftPressed ? "left" : "") + (game.rightPressed ? "right" : "")
                    + (game.firePressed ? "fire" : "") + (game.softLeftPressed ? "softLeft" : "")
                    + (game.softRightPressed ? "softRight" : "");
            assertEquals("key " + codes[i], flags[i], pressed);
        }
    }

    /**
     * Flags 1 to 8 are the walls of a tile: 1 top and left, 2 bottom and left, 3 bottom and
     * right, 4 top and right, 5 top, 6 left, 7 bottom, 8 right. A wall blocks a step across it,
     * from either tile, and the map's edge blocks too.
     */
    @Test
    public void wallFlagsBlockStepsAcrossThemInEachDirection() {
        String[] walls = {"", "UL", "DL", "DR", "UR", "U", "L", "D", "R"};
        String directions = "UDLR";
        String opposite = "DURL";
        String[] moves = {"canMoveUp", "canMoveDown", "canMoveLeft", "canMoveRight"};
        // Neighbours of tile 8,2 (pixels 128,32 in 16-pixel tiles) up, down, left and right; flags
        // are indexed [x][y].
        int[][] neighbours = {{8, 1}, {8, 3}, {7, 2}, {9, 2}};
        int[][] flags = Game.tileMap().flags;
        Sprite sprite = new Sprite();
        sprite.x = 8 * 16;
        sprite.y = 2 * 16;
        sprite.width = 16;
        sprite.height = 16;
        // One tile holds a flag at a time. Example: flag 3 (bottom, right) on the sprite's tile
        // blocks down and right; on tile 9,2 it leaves right open, having no left wall, while flag
        // 6 there blocks it.
        for (int flag = 1; flag <= 8; flag++) {
            for (int d = 0; d < 4; d++) {
                flags[8][2] = flag;
                assertEquals(moves[d] + " from flag " + flag,
                        walls[flag].indexOf(directions.charAt(d)) < 0, Game.call(moves[d], sprite));
                flags[8][2] = 0;
                flags[neighbours[d][0]][neighbours[d][1]] = flag;
                assertEquals(moves[d] + " into flag " + flag,
                        walls[flag].indexOf(opposite.charAt(d)) < 0, Game.call(moves[d], sprite));
                flags[neighbours[d][0]][neighbours[d][1]] = 0;
            }
        }
        sprite.x = 0;
        sprite.y = 0;
        assertFalse((Boolean) Game.call("canMoveUp", sprite));
        assertFalse((Boolean) Game.call("canMoveLeft", sprite));
        sprite.x = (Game.tileMap().width - 1) * 16;
        sprite.y = (Game.tileMap().height - 1) * 16;
        assertFalse((Boolean) Game.call("canMoveDown", sprite));
        assertFalse((Boolean) Game.call("canMoveRight", sprite));
    }
}
