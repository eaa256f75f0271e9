/*
 * Plays the game through GameRunner: keys go in through the host display, and the game's static
 * fields are read or set by reflection. Each test gets a newly started MIDlet that waits at the
 * main menu, and the rule ends the game loop afterwards. Many tests freeze play with board(),
 * plant cells or values, resume, and then wait for the loop to react. Because of this, assertions
 * follow waitFor rather than fixed sleeps, with one exception: the time attack tick check.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;

import org.junit.Rule;
import org.junit.Test;

/** One test for each job the game does, run as MicroEmulator runs it. */
public class JobsTest {

    private static final int UP = GameRunner.UP, DOWN = GameRunner.DOWN, LEFT = GameRunner.LEFT, RIGHT = GameRunner.RIGHT,
            SELECT = GameRunner.SELECT, SOFT_LEFT = GameRunner.SOFT_LEFT, SOFT_RIGHT = GameRunner.SOFT_RIGHT;

    /**
     * JUnit runs before() ahead of each test and after() once it ends, so every test starts at the
     * main menu with soundOn set to 1 and ends with the game thread joined.
     */
    @Rule
    public final GameRunner game = new GameRunner();

    /**
     * Screen 0 is the main menu; the other numbers are the ids the game itself assigns to its
     * screens.
     */
    private int menu() throws Exception {
        return game.getInt("GameAssets", "screenId");
    }

    private int selection() throws Exception {
        return game.getInt("GameAssets", "selection");
    }

    /**
     * This is stricter than the runner's start-up wait: besides scene 2 running, the shown screen
     * must be back at 0.
     */
    private void waitForMenu() throws Exception {
        game.waitFor("main menu", () -> game.getInt("PuzzleGame", "nextScene") == 2 && game.getBool("PuzzleGame", "sceneRunning")
                && menu() == 0);
    }

    @Test
    public void startShowsLoadingSplashesThenMainMenu() throws Exception {
        // The splash screens have already run, because the rule only returns once scene 2 is
        // running.
        assertEquals(0, menu());
        assertEquals("Play", ((String[]) game.get("GameAssets", "texts"))[1]);
        assertNotNull(game.get("GameAssets", "font"));
        // each splash screen loads its share of the images
        for (Object image : (Object[]) game.get("GameAssets", "images")) assertNotNull(image);
    }

    @Test
    public void menuMovesOneItemPerPressEntersGoesBackAndRefusesLockedItems() throws Exception {
        // Each press is held until the loop has read it, so one press moves the cursor exactly one
        // item.
        game.press(DOWN);
        assertEquals(1, selection());
        game.press(DOWN, UP);
        assertEquals(1, selection());
        game.press(UP);
        assertEquals(0, selection());
        game.press(SELECT);
        assertEquals(8, menu());
        // From item 0, two DOWN presses still leave the cursor on 1, because item 2 is locked
        // while no bonus flag is held.
        game.press(DOWN, DOWN);
        assertEquals("Puzzle needs a bonus flag", 1, selection());
        game.press(UP, SELECT);
        assertEquals(9, menu());
        game.press(DOWN, DOWN, DOWN);
        assertEquals("Expert needs 5 tokens", 2, selection());
        // SOFT_RIGHT goes back one level, from screen 9 to screen 8.
        game.press(SOFT_RIGHT);
        assertEquals(8, menu());
        game.press(SELECT, SELECT);
        assertEquals(7, menu());
        game.press(DOWN);
        assertEquals("level 5 is not reached", 0, selection());
    }

    @Test
    public void soundOptionFlipsAndIsSaved() throws Exception {
        game.press(DOWN, SELECT);
        assertEquals(1, menu());
        // soundOn starts at 1 because the rule set it that way, so one SELECT flips it to 0.
        game.press(SELECT);
        assertEquals(0, game.getInt("GameAssets", "soundOn"));
        // The field is overwritten and the record reloaded; getting 0 back shows the flip was
        // written to the record, not just held in memory.
        game.set("GameAssets", "soundOn", 1);
        game.call("GameAssets", "loadRecord");
        assertEquals(0, game.getInt("GameAssets", "soundOn"));
        game.press(SOFT_RIGHT);
        assertEquals(0, menu());
    }

    @Test
    public void moreOpensHelpTopicsAndAboutAsTextPagesThatScroll() throws Exception {
        game.press(DOWN, DOWN, SELECT, SELECT);
        assertEquals(3, menu());
        game.press(DOWN, SELECT);
        assertEquals(15, menu());
        assertEquals(201, game.getInt("GameAssets", "screenKind"));
        // A DOWN press has no effect until the page reports that it can scroll, so the test waits
        // for that first.
        game.waitFor("help page can scroll down", () -> game.getBool("PuzzleGame", "canScrollDown"));
        game.press(DOWN);
        // Scrolling down moves the text offset below zero; one UP press brings it back to 0.
        assertTrue(game.getInt("PuzzleGame", "textScroll") < 0);
        game.press(UP);
        assertEquals(0, game.getInt("PuzzleGame", "textScroll"));
        game.press(DOWN, SOFT_RIGHT, SOFT_RIGHT);
        assertEquals(10, menu());
        game.press(DOWN, SELECT);
        assertEquals(2, menu());
        assertEquals(201, game.getInt("GameAssets", "screenKind"));
        // The About page opens at offset 0 even though the help page was scrolled before leaving
        // it.
        assertEquals(0, game.getInt("PuzzleGame", "textScroll"));
    }

    @Test
    public void finishedClassicScoreEntersHighScoresInOrderAndIsSaved() throws Exception {
        game.startClassic();
        game.set("PuzzleGame", "score", 775);
        // In board()'s layout, index 88 is row 11, column 0; a block there ends the round, which
        // brings up result panel state 7.
        game.board(88, 1);
        game.resume();
        game.waitFor("result panel", () -> game.getInt("PuzzleGame", "state") == 7);
        game.press(SELECT);
        waitForMenu();
        // Clearing the list and reading it back from the record shows the entry was saved: 775
        // falls between 780 and 770, and the old lowest entry drops out so nine remain.
        game.call("PuzzleGame", "initHighScores");
        game.call("GameAssets", "loadRecord");
        int[] expected = {800, 790, 780, 775, 770, 760, 750, 740, 730};
        assertArrayEquals(expected, (int[]) game.get("PuzzleGame", "highScores"));
    }

    @Test
    public void classicPieceMovesTurnsDropsMatchesAndEndsAtTheTop() throws Exception {
        game.startClassic();
        game.board();
        int[][] piece = (int[][]) game.get("PuzzleGame", "playerPieces");
        // Column 9 holds each part's value, and piece[i][0] holds an x position.
        for (int i = 0; i < 3; i++) piece[i][9] = i + 1;
        game.set("PuzzleGame", "swapMode", 3);
        game.resume();
        int x = piece[0][0];
        // Moving right from x 0, or left from anywhere else, keeps the piece away from the left
        // wall, so the move is never blocked.
        game.press(x == 0 ? RIGHT : LEFT);
        int moved = piece[0][0];
        // One column step is 12 units of x, so x / 12 below gives the column index.
        assertEquals(12, Math.abs(moved - x));
        game.press(x == 0 ? LEFT : RIGHT);
        assertEquals(x, piece[0][0]);
        game.press(UP);
        // UP rotates the values 1, 2, 3 to 2, 3, 1.
        assertArrayEquals(new int[] {2, 3, 1}, new int[] {piece[0][9], piece[1][9], piece[2][9]});
        game.press(DOWN);
        int column = x / 12;
        // After the drop, part 0 lies at the bottom of its column, part 1 one row up (+8) and part
        // 2 two rows up (+16).
        game.waitFor("piece landed", () -> game.cells()[column][9] == 2);
        assertEquals(3, game.cells()[column + 8][9]);
        assertEquals(1, game.cells()[column + 16][9]);

        // There are three lines through cell 0: a row of 1s (0, 1, 2), a column of 2s (0, 8, 16)
        // and a diagonal of 3s (0, 9, 18). The 4s at 1 and 10 are only two, so they do not match.
        int[][] lines = {{0, 1, 1, 1, 2, 1}, {0, 2, 8, 2, 16, 2}, {0, 3, 1, 4, 2, 5, 9, 3, 10, 4, 18, 3}};
        for (int[] line : lines) {
            game.board(line);
            int before = game.score();
            game.resume();
            // Cell 0 emptying shows the line cleared, and the score must rise by at least 10.
            game.waitFor("cleared", () -> game.cells()[0][9] == 0);
            assertTrue(game.score() >= before + 10);
        }

        // Index 90 is in row 11, high enough to end the round, as at 281.
        game.board(90, 2);
        game.resume();
        game.waitFor("result panel", () -> game.getInt("PuzzleGame", "state") == 7);
        game.press(SELECT);
        waitForMenu();
    }

    @Test
    public void timeAttackCountsDownGainsTimeOnMatchesAndKeepsTheScore() throws Exception {
        game.press(SELECT, DOWN, SELECT);
        game.waitFor("intro panel", () -> game.getInt("PuzzleGame", "state") == 1);
        // SELECT, DOWN, SELECT picks the second item of the play menu, which the game runs as mode
        // 1.
        assertEquals(1, game.getInt("PuzzleGame", "mode"));
        game.press(SELECT);
        int first = game.getInt("PuzzleGame", "timeLeft");
        // Waiting for one tick first makes the 2.5 s sleep start just after a tick. The assertion
        // then expects exactly two more ticks, which fits one tick per second.
        game.waitFor("a tick", () -> game.getInt("PuzzleGame", "timeLeft") < first);
        int ticked = game.getInt("PuzzleGame", "timeLeft");
        Thread.sleep(2500);
        assertEquals(ticked - 2, game.getInt("PuzzleGame", "timeLeft"));

        game.board(0, 1, 1, 1, 2, 1);
        int before = game.getInt("PuzzleGame", "timeLeft");
        game.resume();
        game.waitFor("match", () -> game.score() > 0);
        // Clearing three blocks must add at least 3 to the timer.
        assertTrue(game.getInt("PuzzleGame", "timeLeft") >= before + 3);

        game.set("PuzzleGame", "score", 900);
        // With 1 left, the next tick ends the round; the time attack result is state 2, not
        // classic's 7.
        game.set("PuzzleGame", "timeLeft", 1);
        game.waitFor("time up", () -> game.getBool("PuzzleGame", "gameOver"));
        game.waitFor("result", () -> game.getInt("PuzzleGame", "state") == 2);
        game.press(SELECT);
        waitForMenu();
        // A score of 900 must head the time attack list once the result is confirmed.
        assertEquals(900, ((int[]) game.get("PuzzleGame", "timeScores"))[0]);
    }

    @Test
    public void puzzleOpensWithABonusFlagAndItsTargetGivesAToken() throws Exception {
        // One flag unlocks the Puzzle item, so the cursor can now reach item 2.
        game.set("PuzzleGame", "flagCount", 1);
        game.press(SELECT, DOWN, DOWN);
        assertEquals(2, selection());
        game.press(SELECT);
        assertEquals(14, menu());
        game.press(SELECT);
        game.waitFor("intro panel", () -> game.getInt("PuzzleGame", "state") == 1);
        assertEquals(2, game.getInt("PuzzleGame", "mode"));
        assertEquals(1, game.getInt("PuzzleGame", "level"));
        game.press(SELECT);
        game.board(0, 1, 1, 1, 2, 1, 3, 1);
        // Starting at 495 means one four-block match in row 0 is enough to reach the level target,
        // which shows as the first token.
        game.set("PuzzleGame", "score", 495);
        game.resume();
        game.waitFor("token", () -> game.getInt("PuzzleGame", "tokenCount") == 1);
        assertTrue(game.getBool("PuzzleGame", "targetReached"));
    }

    @Test
    public void pauseMenuContinuesQuitsAndOpensWhenTheCanvasIsHidden() throws Exception {
        game.startClassic();
        game.press(SOFT_LEFT);
        assertTrue(game.getBool("PuzzleGame", "paused"));
        assertEquals(6, menu());
        game.press(SELECT);
        assertFalse(game.getBool("PuzzleGame", "paused"));
        // Continuing returns to play, which is still scene 3.
        assertEquals(3, game.getInt("PuzzleGame", "nextScene"));

        Display display = Display.getDisplay(game.midlet);
        Displayable canvas = display.getCurrent();
        // Showing another Displayable hides the canvas, and the game must answer that by pausing
        // on its own.
        display.setCurrent(new Form("call"));
        game.waitFor("pause", () -> game.getBool("PuzzleGame", "paused"));
        display.setCurrent(canvas);
        // press() goes through the host display, so the test waits until the canvas reports itself
        // visible again.
        game.waitFor("canvas shown", () -> game.getBool("GameCanvas", "m_visible"));
        // The third pause-menu item quits to the main menu.
        game.press(DOWN, DOWN, SELECT);
        waitForMenu();
    }

    @Test
    public void nineEightSevenStackWinsAFlagAndShowsTheBonusScreen() throws Exception {
        game.startClassic();
        game.set("PuzzleGame", "level", 3);
        game.set("PuzzleGame", "bonusStage", 3);
        // A 9, 8, 7 stack in column 0 at bonus stage 3 must win a flag; the bonus screen, 19,
        // keeps play paused until SELECT.
        game.board(0, 9, 8, 8, 16, 7);
        game.resume();
        game.waitFor("bonus screen", () -> menu() == 19);
        assertEquals(1, game.getInt("PuzzleGame", "flagCount"));
        assertTrue(game.getBool("PuzzleGame", "paused"));
        game.press(SELECT);
        assertFalse(game.getBool("PuzzleGame", "paused"));
        assertEquals(3, game.getInt("PuzzleGame", "nextScene"));
    }

    @Test
    public void eventSoundIsQueuedAndStartedOnlyWithSoundOn() throws Exception {
        game.startClassic();
        List<String> calls = new ArrayList<>();
        // The proxy records each method name the game calls on the player and returns null.
        Player player = (Player) Proxy.newProxyInstance(Player.class.getClassLoader(), new Class<?>[] {Player.class},
                (proxy, method, args) -> {
                    calls.add(method.getName());
                    return null;
                });
        ((Object[]) game.get("GameAssets", "players"))[4] = player;
        // soundOn 0 is the on setting: with it, the UP press must start the player in slot 4, and
        // the queue must be back at -1 afterwards.
        game.set("GameAssets", "soundOn", 0);
        game.press(UP);
        assertTrue(calls.contains("start"));
        assertEquals(-1, game.getInt("GameAssets", "playingSound"));

        calls.clear();
        // With soundOn 1 the player must not start, though the queue is still cleared.
        game.set("GameAssets", "soundOn", 1);
        game.press(UP);
        assertFalse(calls.contains("start"));
        assertEquals(-1, game.getInt("GameAssets", "playingSound"));

        // a queued sound whose player failed to load reloads them all, closing the old ones
        Object[] players = (Object[]) game.get("GameAssets", "players");
        players[4] = player;
        players[0] = null;
        // Slot 0 is now null, so queuing sound 0 makes the game reload all players, which closes
        // the proxy.
        game.set("GameAssets", "playingSound", 0);
        game.waitFor("old players closed", () -> calls.contains("close"));
        // The queue is cleared again so the reload does not repeat before the rule ends the game.
        game.set("GameAssets", "playingSound", -1);
    }

    @Test
    public void quitFromTheMainMenuEndsTheMidlet() throws Exception {
        // Quit is the fourth main-menu item; s_gameCanvas becoming null marks the end of the
        // MIDlet.
        game.press(DOWN, DOWN, DOWN, SELECT);
        game.waitFor("MIDlet end", () -> game.get("Incadia", "s_gameCanvas") == null);
        assertFalse(game.getBool("PuzzleGame", "running"));
    }
}
