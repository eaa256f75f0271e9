/*
 * Checks the rules the game jobs rest on by calling the game's static methods and setting its
 * fields directly through the same GameRunner rule, instead of playing through menus. The rules
 * covered are which block values can complete a line, scoring at the end of a level, entry into
 * the high-score list, the saved record round trip, text wrapping, and a resource split across bin
 * files. Results are compared with worked numbers.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Rule;
import org.junit.Test;

/** The rules the jobs rest on, where a fault would hide from the job tests. */
public class RulesTest {

    @Rule
    public final GameRunner game = new GameRunner();

    @Test
    public void specialBlocksMatchTheirColourButStonesLockedAndEmptyCellsNever() throws Exception {
        game.startClassic();
        // For each of these middle values, 0 among them, the row of 1s must stay: after five
        // frames the score is still 0 and cell 0 still holds 1.
        for (int middle : new int[] {600, 1000, 0}) {
            game.board(0, 1, 1, middle, 2, 1);
            game.resume();
            game.frames(5);
            assertEquals("value " + middle, 0, game.score());
            assertEquals(1, game.cells()[0][9]);
        }
        // Each of these middle values must complete the row with the two 1s and add at least 10
        // points.
        for (int middle : new int[] {200, 301, 401, 501, 901}) {
            game.board(0, 1, 1, middle, 2, 1);
            int before = game.score();
            game.resume();
            game.waitFor("match with " + middle, () -> game.score() >= before + 10);
        }
    }

    @Test
    public void finishingLevelFourScoresTheStageAndUnlocksLevelFive() throws Exception {
        game.startClassic();
        game.board(0, 1);
        game.set("PuzzleGame", "level", 4);
        // With no blocks remaining at level 4, the stage ends on the next frames.
        game.set("PuzzleGame", "remaining", 0);
        game.resume();
        game.waitFor("stage result", () -> game.getInt("PuzzleGame", "state") == 2);
        game.frames(2);
        // The expected score is 1950, written as 4 × 250 + 95 × 10.
        assertEquals(4 * 250 + 95 * 10, game.score());
        game.press(GameRunner.SELECT);
        game.waitFor("level reached panel", () -> game.getInt("PuzzleGame", "state") == 6);
        assertEquals(5, game.getInt("PuzzleGame", "level"));
        assertEquals(1, game.getInt("PuzzleGame", "bestEasy"));
        assertNotNull(game.get("PuzzleGame", "backgroundImage"));
        // SELECT on the level-reached panel returns to the intro panel, state 1.
        game.press(GameRunner.SELECT);
        assertEquals(1, game.getInt("PuzzleGame", "state"));
    }

    @Test
    public void highScoreListTakesATopScoreAndIgnoresOneBelowTheLast() throws Exception {
        // recordScore works on this array in place, so the same reference shows each result.
        int[] scores = (int[]) game.get("PuzzleGame", "highScores");
        game.set("PuzzleGame", "score", 700);
        // 700 is below the last entry, 720, so the list stays as it was.
        game.call("PuzzleGame", "recordScore", 700);
        assertArrayEquals(new int[] {800, 790, 780, 770, 760, 750, 740, 730, 720}, scores);
        game.set("PuzzleGame", "score", 900);
        // 900 goes to the top, everything shifts down one place, and 720 drops out.
        game.call("PuzzleGame", "recordScore", 900);
        assertArrayEquals(new int[] {900, 800, 790, 780, 770, 760, 750, 740, 730}, scores);
    }

    @Test
    public void recordIsReadBackByteForByte() throws Exception {
        // The values sit on either side of 127/128, 255/256 and 65535/65536, and above 16 bits, so
        // a value written in too few bytes would read back wrong.
        int[] high = {100000, 65536, 300, 256, 255, 200, 128, 127, 5};
        int[] time = {70000, 1000, 400, 300, 256, 255, 129, 128, 2};
        System.arraycopy(high, 0, game.get("PuzzleGame", "highScores"), 0, 9);
        System.arraycopy(time, 0, game.get("PuzzleGame", "timeScores"), 0, 9);
        String[] bytes = {"bestEasy", "bestNormal", "bestHard", "bestExpert", "flagCount", "tokenCount"};
        for (int i = 0; i < bytes.length; i++) game.set("PuzzleGame", bytes[i], i + 1);
        game.set("GameAssets", "musicOn", 0);
        game.call("GameAssets", "saveRecord");

        // Before reloading, the settings are reset and the six fields zeroed, so only a correct
        // read can bring each value back.
        game.call("GameAssets", "resetSettings");
        for (String name : bytes) game.set("PuzzleGame", name, 0);
        game.call("GameAssets", "loadRecord");
        assertArrayEquals(high, (int[]) game.get("PuzzleGame", "highScores"));
        assertArrayEquals(time, (int[]) game.get("PuzzleGame", "timeScores"));
        for (int i = 0; i < bytes.length; i++) assertEquals(bytes[i], i + 1, game.getInt("PuzzleGame", bytes[i]));
        // soundOn reads back as 1 because the rule set it to 1 before the save.
        assertEquals(1, game.getInt("GameAssets", "soundOn"));
        assertEquals(0, game.getInt("GameAssets", "musicOn"));
    }

    @Test
    public void wrapTextBreaksBetweenWordsWithinTheWidth() throws Exception {
        Object font = game.get("GameAssets", "font");
        String text = "Match three or more blocks of one colour|in a row";
        String wrapped = (String) game.call("GameAssets", "wrapText", text, font, 40);
        List<String> lines = Arrays.asList(wrapped.split("\\|"));
        // At a width of 40, the text needs more than three lines; the "|" already in the text
        // stays as a break.
        assertTrue(lines.size() > 3);
        assertTrue(wrapped.contains("colour|in"));
        for (String line : lines) {
            int width = (Integer) font.getClass().getMethod("getStringWidth", String.class).invoke(font, line);
            assertTrue(line, width < 40);
        }
        // Joining the lines with spaces must give back the original words, so no word is lost or
        // split.
        assertEquals(text.replace('|', ' '), String.join(" ", lines).trim());

        // a last line with no separator after it is drawn and counted too
        Graphics g = Image.createImage(132, 176).getGraphics();
        Method drawLines = font.getClass().getMethod("drawLines", Graphics.class, String.class, int.class, int.class, int.class, int.class, int.class);
        int step = (Integer) font.getClass().getMethod("getLineSpacing").invoke(font) + 2;
        // Two lines starting at y 10 must end at 10 + 2 × step, which shows that the last line,
        // with no "|" after it, is counted.
        assertEquals(10 + 2 * step, drawLines.invoke(font, g, "in a row|of one colour", 0, 10, 90, 0, 176));
    }

    @Test
    public void resourceSplitAcrossTwoBinFilesIsReadBackWhole() throws Exception {
        File dir = new File("target/classes");
        List<String> head = Files.readAllLines(new File(dir, "res-head.bin").toPath());
        // The first line of res-head.bin holds the chunk size; after each name come its length,
        // its bin index and its offset inside that bin.
        int chunk = Integer.parseInt(head.get(0));
        int i = head.indexOf("incadiafont.fnt");
        int length = Integer.parseInt(head.get(i + 1));
        // The absolute start is bin index × chunk + offset; a chunk of 1000 with bin 2 and offset
        // 40 would give 2040.
        int start = Integer.parseInt(head.get(i + 2)) * chunk + Integer.parseInt(head.get(i + 3));
        assertTrue("the font data ends in the next bin", start / chunk != (start + length - 1) / chunk);
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        // The bins are joined in order bin0, bin1 and so on, so the expected bytes are a plain
        // slice at start.
        for (int bin = 0; new File(dir, "bin" + bin).exists(); bin++) all.write(Files.readAllBytes(new File(dir, "bin" + bin).toPath()));

        byte[] read = (byte[]) game.call("GameAssets", "readBinary", "incadiafont.fnt");
        assertArrayEquals(Arrays.copyOfRange(all.toByteArray(), start, start + length), read);
    }
}
