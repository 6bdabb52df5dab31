/*
 * Plays whole stages through the Game harness: each test starts a fresh game at level 1 with its
 * intro, then moves sprites or sets fields while paused and waits for the loop to react. A player
 * moveState of 7 marks a won stage and 8 a lost one. healths[0] tracks the player's follower
 * count, healths[1] and healths[2] those of the kind-2 and kind-3 leaders.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class PlayTest {

    static GameCanvas game;

    @BeforeClass
    public static void start() {
        game = Game.start();
    }

    /** Starts a new game from the title menu: level 1 loads and its intro begins. */
    @Before
    public void newGame() {
        Arrays.fill(Game.highScores(), 0);
        Game.toTitle();
        Game.press(-5, "level 1", () -> game.state == 4 && game.introMode);
    }

    private static int introPhase() {
        return (Integer) Game.get("introPhase");
    }

    /** Pages through a story of the intro with select, two lines a page. */
    private static void page(int lines) {
        // Select advances two lines and the last page wraps textIndex to 0, so page(24) waits for
        // 2, 4 and on to 22, then 0.
        for (int page = 2; page <= lines; page += 2) {
            final int next = page % lines;
            Game.press(-5, "line " + page, () -> game.textIndex == next);
        }
    }

    /** Pages the intro's two stories; the map pans to the enemy and back between them. */
    private static void playIntro() {
        page(24);
        Game.waitFor("the pan to the enemy", () -> introPhase() == 2);
        page(8);
        Game.waitFor("play", () -> !game.introMode);
    }

    /** Presses select on a won or lost stage and waits for the stage that follows to load. */
    private static void nextStage() {
        Game.press(-5, "the next stage", () -> {
            Sprite player = Game.player();
            return game.state == 4 && player != null && player.moveState == 0;
        });
    }

    /** Pauses the game and waits out the tick in progress. */
    private static void pause() {
        game.paused = true;
        // The tick counter still advances while paused, so two ticks let any tick begun before the
        // flag finish before sprites are moved.
        Game.ticks(2);
    }

    /** Sets the enemy leaders on the player, with the player far ahead in count, and wins. */
    private static void winStage() {
        pause();
        game.healths[0] = 100;
        for (int kind = 2; kind <= 3; kind++) {
            // Level 1 has no kind-3 leader, and first fails on a missing kind.
            if (Game.count(kind) > 0) {
                Game.first(kind).x = Game.player().x;
                Game.first(kind).y = Game.player().y;
            }
        }
        game.paused = false;
        Game.waitFor("the win", () -> Game.player().moveState == 7);
    }

    private static Sprite behind(Sprite leader, int places) {
        Sprite sprite = leader;
        for (int i = 0; i < places; i++) {
            sprite = sprite.copy;
        }
        return sprite;
    }

    @Test
    public void newGameLoadsLevelOneAndItsIntroPansToTheEnemyAndBack() {
        assertEquals(1, game.level);
        assertEquals(5, game.lives);
        assertEquals(16, Game.tileMap().width);
        assertEquals(0, Game.player().x);
        assertEquals(0, Game.player().y);
        // Level 1 has five player followers (kind 4) and one enemy leader (kind 2) with six
        // followers (kind 5); the counts match healths[0] and healths[1].
        assertEquals(5, Game.count(4));
        assertEquals(1, Game.count(2));
        assertEquals(6, Game.count(5));
        assertEquals(0, Game.count(3));
        assertEquals(5, game.healths[0]);
        assertEquals(6, game.healths[1]);

        page(24);
        Game.waitFor("the pan to the enemy", () -> introPhase() == 2);
        // During the pan the offsets are -62 and -41; after the intro both return to 16.
        assertEquals(208 - 16 * 16 - 14, Game.tileMap().offsetX);
        assertEquals(208 - 12 * 16 - 57, Game.tileMap().offsetY);
        page(8);
        Game.waitFor("play", () -> !game.introMode);
        assertEquals(16, Game.tileMap().offsetX);
        assertEquals(16, Game.tileMap().offsetY);
    }

    @Test
    public void playerWalksTileByTileAWallStopsItFollowersTrailAndTimeRunsDown() {
        playIntro();
        int secondsLeft = game.timeLimit - game.elapsedSeconds;
        Sprite player = Game.player();
        Game.press(-4, "the walk right", () -> player.x > 0);
        // Tile 2,0 has a right wall, so the walk stops at x 32 and the followers close up behind.
        Game.waitFor("the wall", () -> player.x == 32 && player.moveState == 0);
        Game.waitFor("the followers to close up", () -> behind(player, 5).x == 32);
        assertEquals("the right wall of tile 2,0 holds the player", 32, player.x);
        Game.press(-2, "the walk down", () -> player.y >= 96);
        // After the walk down to y 96 or more, each follower stands in column 32 above the one
        // ahead of it.
        for (int i = 1; i <= 5; i++) {
            Sprite follower = behind(player, i);
            assertEquals(32, follower.x);
            assertTrue("follower " + i + " trails", follower.y < behind(player, i - 1).y);
        }
        assertTrue(game.timeLimit - game.elapsedSeconds < secondsLeft);
    }

    @Test
    public void touchingAFollowerTakesTheChainBehindIt() {
        playIntro();
        pause();
        Sprite player = Game.player();
        // Taking the enemy's third follower takes it and the three behind it: the enemy's 6 drops
        // to 2 and the player's 5 rises to 9.
        Sprite taken = behind(Game.first(2), 3);
        taken.x = player.x;
        taken.y = player.y;
        game.paused = false;
        Game.waitFor("the capture", () -> game.healths[1] == 2);
        assertEquals(9, game.healths[0]);
        assertEquals(9, Game.count(4));
        assertEquals(2, Game.count(5));

        Game.press(-2, "the walk down", () -> player.y >= 96);
        pause();
        // Reversed: the enemy leader on the player's third follower takes seven of nine, leaving 2
        // and raising the enemy to 9.
        Sprite enemy = Game.first(2);
        Sprite lost = behind(player, 3);
        enemy.x = lost.x;
        enemy.y = lost.y;
        enemy.moveState = 0;
        game.paused = false;
        Game.waitFor("the enemy's capture", () -> game.healths[0] == 2);
        assertEquals(9, game.healths[1]);
        assertEquals(2, Game.count(4));
        assertEquals(9, Game.count(5));

        winStage();
        nextStage();
        pause();
        // On the next stage the kind-3 leader's second follower and the two behind it are taken, 4
        // becoming 1.
        Sprite next = behind(Game.first(3), 2);
        next.x = Game.player().x;
        next.y = Game.player().y;
        game.paused = false;
        Game.waitFor("the capture after the win", () -> game.healths[2] != 4);
        assertEquals("the defeated chain is not counted again", 1, game.healths[2]);
        assertEquals(8, game.healths[0]);
    }

    @Test
    public void winningGoesOnToTheNextLevelAndItsMapAndAfterLevelFifteenStoresTheScore() {
        playIntro();
        winStage();
        nextStage();
        assertEquals(2, game.level);
        assertEquals(200, game.score);
        int score = 200;
        // Levels 2, 5, 8, 11 and 14 are set and won, reaching 3 to 15; each win adds the new level
        // times 100, so the score goes 500, 1100, 2000, 3200, 4700, on maps 16 to 20 tiles wide.
        for (int map = 1; map <= 5; map++) {
            game.level = 3 * map - 1;
            winStage();
            nextStage();
            assertEquals(3 * map, game.level);
            score += game.level * 100;
            assertEquals(score, game.score);
            assertEquals("map " + map, 15 + map, Game.tileMap().width);
        }
        // Winning level 15 and pressing select returns to the title, not the in-game menu, with
        // the score stored on top.
        winStage();
        Game.press(-5, "the title", () -> game.state == 0);
        assertFalse(game.inMenu);
        assertEquals(score, Game.highScores()[0]);
    }

    @Test
    public void losingCostsALifeAndTheLastOneStoresTheScore() {
        playIntro();
        pause();
        // healths[0] is set to twice the enemy's count, and the enemy leader's touch still ends
        // the stage as a loss.
        game.healths[0] = 2 * game.healths[1];
        Sprite enemy = Game.first(2);
        enemy.x = Game.player().x;
        enemy.y = Game.player().y;
        game.paused = false;
        Game.waitFor("the loss", () -> Game.player().moveState == 8);
        nextStage();
        // A loss costs one of five lives and restarts level 1 with the player back at x 0.
        assertEquals(4, game.lives);
        assertEquals(1, game.level);
        assertEquals(0, Game.player().x);

        pause();
        // Frames set to timeLimit times 20 run the clock out, another loss.
        game.elapsedFrames = game.timeLimit * 20;
        game.paused = false;
        Game.waitFor("the time to run out", () -> Game.player().moveState == 8);
        // With one life left the next select ends the game, storing 250 and returning to the
        // title.
        game.lives = 1;
        game.score = 250;
        Game.press(-5, "the title", () -> game.state == 0);
        assertFalse(game.inMenu);
        assertEquals(250, Game.highScores()[0]);
    }

    @Test
    public void rightSoftKeyPausesAndResumesAndHidingPauses() {
        playIntro();
        Game.press(-7, "the pause", () -> game.paused);
        int frames = game.elapsedFrames;
        Game.ticks(10);
        assertEquals(frames, game.elapsedFrames);
        Game.press(-7, "the resume", () -> !game.paused);
        Game.waitFor("time to run", () -> game.elapsedFrames > frames);
        game.hideNotify();
        assertTrue(game.paused);
    }

    @Test
    public void leftSoftKeyAsksThenStoresTheScoreAndOpensTheSixEntryMenu() {
        playIntro();
        Sprite player = Game.player();
        Game.press(-6, "the question", () -> game.state == 34);
        Game.press(-7, "play", () -> game.state == 4);
        Game.press(-6, "the question", () -> game.state == 34);
        game.score = 150;
        Game.press(-6, "the menu", () -> game.state == 0 && game.inMenu);
        assertEquals(150, Game.highScores()[0]);
        // Six right presses run 1 to 5 and wrap to 0; select on entry 0 resumes the same stage,
        // same player object, without the intro.
        for (int i = 1; i <= 6; i++) {
            final int entry = i % 6;
            Game.press(-4, "entry " + entry, () -> game.menuSelection == entry);
        }
        Game.press(-5, "resumed play", () -> game.state == 4);
        assertSame(player, Game.player());
        assertFalse(game.introMode);
    }
}
