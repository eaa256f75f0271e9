import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PuzzleGame {

    public static boolean isSpecial = false;
    /**
     * HUD values are centred on x 117, which is 132 minus this margin.
     */
    private static int scoreMargin = 15;
    static int spriteIndex = 0;
    static byte animFrame = 0;
    static int spriteId = 0;
    public static boolean running;
    public static boolean rowsShifting;
    public static boolean hasFallingBlocks;
    static boolean fillPhaseDone = false;
    static boolean topPhaseDone = false;
    public static boolean fastDrop;
    public static boolean gameOver;
    public static boolean timedLevel;
    public static boolean inverted = false;
    public static boolean paused;
    public static boolean drawEnabled;
    public static boolean sceneRunning;
    private static boolean bonusAwarded = false;
    public static boolean showPopup;
    public static boolean levelReached;
    public static boolean targetReached;
    public static boolean canScrollDown = false;
    public static boolean canScrollUp = false;
    /**
     * Indexed by comboLevel. Text exists from level 3 on, matching addComboBonus.
     */
    private static String[] comboTexts = new String[]{"", "", "", "COMBO BONUS (X3) + 10", "COMBO BONUS (X4) + 20",
            "COMBO BONUS (X5) + 30", "COMBO BONUS (X6) + 50", "COMBO BONUS (X7) + 75", "COMBO BONUS (X8) + 100",
            "COMBO BONUS (X9) + 150", "MEGA COMBO + 200"};
    /**
     * Points per combo level. Indexes 1 and 2 are never added, since bonuses start at level 3.
     */
    private static int[] comboPoints = new int[]{0, 10, 10, 10, 20, 30, 50, 75, 100, 150, 200};
    private static GameCanvas gameCanvas;
    private static int[][] nextPieces;
    private static int[][] playerPieces;
    /**
     * Indexed by level - 1 in drawStageTitle.
     */
    private static int[] textIndexes = new int[]{-1, 37, 38, 39, 40, -1, 41, 38, 42, 43, -1, 44, 38, 45, -1, -1, 38,
            46, 38, -1, 47, -1};
    private static int[] iconOffsets = new int[]{0, 7, 6, 10, 16, 0, 4, 6, 17, 18, 0, 12, 6, 23, 0, 0, 6, 5, 6, 0, 0,
            0};
    public static Image backgroundImage;
    public static Image titleImage;
    public static Image loadingImage;
    public static Image splashImage;
    public static Image transitionImage;
    /**
     * Board of 96 cells, 8 columns by 12 rows, indexed column + row * 8 with row 0 at the bottom,
     * so i - 8 is the cell below and 88-95 is the top row. Slots: 0 x, 1 y, 2 home x, 3 home y, 4
     * step target y, 5 landing or fly-out y, 6 target x, 7 draw counter, 8 draw count up to 4, 9
     * value, 10 animation state, 11 start y.
     */
    private static int[][] cells;
    /**
     * Per message slot: x and y. A y of exactly 0 marks the slot free.
     */
    private static int[][] messagePos = new int[10][2];
    private static String[] messages = new String[]{"", "", "", "", "", "", "", "", "", ""};
    public static byte swapMode;
    public static int[] highScores;
    public static int[] timeScores;
    public static byte spawnCounter;
    public static byte blocksLost;
    /**
     * Pending flag per cell, set by the match code and cleared by resolveMatches: 1-3 run
     * direction (row, column, diagonal), 4 type award, 5 column fly-out, 6 row fly-out, 7 triple
     * stack.
     */
    private static byte[] cellStates;
    public static byte stageCount = 0;
    /**
     * Mode 2 targets, indexed by level - 1.
     */
    private static final int[] targetScores = new int[]{500, 1000, 1500, 2000, 2000};
    public static byte tokenCount = 0;
    public static byte flagCount = 0;
    static byte cycleFrame = 0;
    static byte cycleTick = 0;
    /**
     * Panels start off screen at y -140.
     */
    public static int panelX = 1;
    public static int panelY = -140;
    public static byte bestEasy;
    public static byte bestHard;
    public static byte bestExpert;
    public static byte bestNormal;
    static int comboLevel = 0;
    private static byte flameFrame = 0;
    private static byte flameTick = 0;
    /**
     * Blocks still to clear. Reaching 0 completes a mode 0 level or a mode 1/2 stage.
     */
    private static short remaining;
    static int pointsToTarget = 0;
    public static int playerX;
    public static int playerY;
    private static byte pulseFrame = 0;
    private static byte pulseTick = 0;
    public static byte difficulty;
    static int fillRowIndex = 0;
    public static byte dropSpeed;
    /**
     * Only index 3 (12 px, one row) is read.
     */
    private static final byte[] dropSteps = new byte[]{1, 3, 6, 12};
    static int fillIndex = 0;
    public static int fiveBonusCount;
    public static byte hudTick;
    /**
     * -1 means no cell is blinking.
     */
    public static byte targetCell;
    static byte blinkTick = 0;
    static byte blinkFrame = 0;
    public static int fourBonusCount;
    public static byte emptyCellCount;
    private static int emptyBonus;
    /**
     * -1 turns off pause-time tracking in resumeGame.
     */
    public static long pausedTimeMillis;
    public static int resultPanelX = 1;
    public static byte state;
    public static int nextScene;
    public static byte level = 0;
    private static int stageBonus;
    /**
     * Block quotas for mode 0, indexed by level - 1. startGame wraps levels past 20, so the -1
     * entries are not reached in mode 0.
     */
    private static final short[] levelTimes = new short[]{80, 100, 125, 130, 140, 150, 160, 170, 180, 190, 200, 210,
            220, 225, 230, 235, 240, 250, 260, 270, -1, -1};
    public static int timeLeft;
    public static long nextTickTime;
    public static int loadingWidth;
    public static byte maxCellType;
    public static byte cellTypeCount;
    public static byte minDiagRun;
    public static byte minHorizRun;
    public static byte minVertRun;
    public static byte mode;
    private static int insertIndex = 0;
    public static int screenState;
    public static long gameTimestamp;
    public static int titlePanelX = 1;
    public static int titlePanelY = -140;
    public static int bonusPanelX = 1;
    public static int bonusPanelY = -140;
    /**
     * Frames waited between one-row steps, see updateGame state 1.
     */
    private static int delayCounter = 0;
    private static int delayLimit = 12;
    static int lastCellIndex = 0;
    public static int score;
    /**
     * Pieces between special rolls.
     */
    private static int spawnPeriod;
    /**
     * Feature switches read by rollCellType and set in loadLevel. Index 11 is never used.
     */
    private static byte[] levelFlags = new byte[12];
    private static int[] candidateIndexes;
    public static int textBottom = 0;
    public static int textScroll = 0;
    /**
     * Each row holds an image index, then the x and y offsets of the tile inside that image.
     * Column 3 is not read in this class.
     */
    static int[][] spriteTable = new int[][]{{1, 36, 0, 4}, {1, 24, 0, 4}, {1, 60, 0, 4}, {1, 48, 0, 4},
            {1, 0, 0, 4}, {1, 12, 0, 4}, {4, 12, 0, 3}, {2, 12, 0, 4}, {3, 48, 12, 1}, {3, 48, 0, 1}, {3, 48, 36, 1},
            {3, 48, 24, 1}, {3, 60, 12, 1}, {3, 60, 0, 1}, {3, 60, 36, 1}, {3, 60, 24, 1}, {2, 0, 0, 4},
            {2, 24, 0, 4}, {4, 24, 0, 2}, {4, 0, 0, 4}, {3, 12, 0, 4}, {3, 0, 0, 4}, {3, 36, 0, 4}, {3, 24, 0, 4},
            {4, 12, 36, 4}, {4, 24, 36, 4}, {4, 36, 24, 2}, {4, 36, 0, 2}};
    static int fadeTimer = 0;
    public static int timeSeconds;
    public static byte bonusStage;
    static String cachedText = null;
    /**
     * Text keys indexed by level - 1. Index 20 is the level panel text.
     */
    private static int[] textKeys = new int[]{21, 22, 23, 24, 25, 21, 26, 27, 28, 29, 21, 30, 31, 32, 21, 21, 33, 34,
            35, 21, 36, 54, 63, 64, 65, 66, 67};
    static String cachedLabel = null;
    private static int[][] fallingBlocks;
    public static int topMargin = 11;
    static int flashPhase = 0;
    static int spriteTick = 0;
    private static String tmpText = "";

    static {
        // Preloads the small bold system font
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    }

    /**
     * Adds a message to the pending display queue.
     * Finds the first available slot in the messages array.
     * @param text The message text to display
     * @param x The x coordinate to display the message
     * @param y The y coordinate to display the message
     */
    private static final void addMessage(String text, int x, int y) {
        boolean added = false;

        // Only the first 9 of the 10 slots are used.
        for (int i = 0; i < messages.length - 1; i++) {
            if (!added) {
                if (messagePos[i][1] == 0) {
                    messages[i] = text;
                    messagePos[i][0] = x;
                    messagePos[i][1] = y;
                    added = true;
                }

                // If we have too many messages queued, clear all and start over
                if (!added && (i == messages.length - 2)) {
                    // When slot 8 is also taken, every message is dropped and i = -1 restarts the
                    // scan, so the text lands in slot 0.
                    clearMessages();
                    i = -1;
                }
            }
        }
    }

    /**
     * Checks that no cell on the board holds a value between 200 and 600.
     * Used to decide whether a value 200 block may be spawned.
     * @return true if no cell holds such a value
     */
    private static final boolean isBoardClear() {
        // Any value from 200 to 600 counts, so a 301-304, 401-404 or 501-504 block also prevents a
        // new 200.
        for (int i = 0; i < cells.length; i++) {
            if (cells[i][9] >= 200 && cells[i][9] <= 600) {
                return false;
            }
        }
        return true;
    }

    /**
     * Checks whether the board is settled: every cell is idle and no block rests over an empty cell.
     *
     * @return true if the board is settled, false otherwise
     */
    private static final boolean canMove() {
        // During game over nothing resolves and fast drop is refused.
        if (gameOver) {
            return false;
        }
        for (int i = 0; i < cells.length; i++) {
            // Unsettled means a cell is animating (a state other than 6) or a block sits over an
            // empty cell.
            if ((cells[i][10] != 6) || (((i - 8) >= 0) && (cells[i][9] > 0) && (cells[i - 8][9] == 0))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Sets the scene to run, the screen to draw and whether drawing is enabled.
     * A value of -1 leaves the scene or screen unchanged.
     *
     * @param scene The next scene to run.
     * @param screen The screen to draw.
     * @param canDraw Flag indicating if graphical elements are allowed to be drawn.
     */
    public static final void setScreen(int scene, int screen, boolean canDraw) {
        if (screen != -1) {
            screenState = screen;
        }
        if (scene != -1) {
            nextScene = scene;
        }
        drawEnabled = canDraw;
    }

    /**
     * Scans the board for diagonal matches and flags their blocks.
     * @return the length of the detected diagonal match, if any
     */
    private static final int findDiagonalMatch() {
        // loadLevel also raises the vertical and diagonal minimums to 96 on this level.
        if ((mode == 2) && (level == 2)) {
            return 0; // No diagonal matching in mode 2, level 2
        }

        // Starts below the top row, since both diagonals step one row up.
        for (byte i = 0; i < 88; i++) {
            if (cells[i][9] > 0) {
                // A block resting over an empty cell stops the scan
                if (((i - 8) >= 0) && (cells[i - 8][9] == 0)) {
                    return 0;
                }

                // Check the up-right diagonal: +9
                if ((i + 9) <= 95) {
                    // +9 is one row up and one column right. canMatch mode 3 requires both x and y
                    // to differ.
                    int startIndex = 0;
                    int endIndex = 0;
                    int matchLength = 0;
                    int count = 0;

                    if (canMatch(i, i + 9, 3)) {
                        int startOffset;
                        int anchorIndex;
                        // A start value of 200 or more is compared through the second cell, so a
                        // wildcard or special start takes its partner's type for the rest of the
                        // run. startOffset puts startIndex back on i.
                        if (cells[i][9] >= 200) {
                            startOffset = 9;
                            anchorIndex = i + 9;
                        } else {
                            startOffset = 0;
                            anchorIndex = i;
                        }
                        endIndex = i + 9;

                        // count caps the loop at 9 passes, even once endIndex stops advancing.
                        for (; canMatch(anchorIndex, endIndex + 9, 3) && (count <= 8); count++) {
                            // Extends only when the next cell lies further right and on another
                            // row.
                            if ((cells[anchorIndex][0] < cells[endIndex + 9][0])
                                    && (cells[anchorIndex][1] != cells[endIndex + 9][1])) {
                                endIndex += 9;
                            }
                        }
                        startIndex = anchorIndex - startOffset;
                        // E.g. startIndex 2 and endIndex 20 give (20 - 2) / 9 + 1 = 3 cells.
                        matchLength = ((endIndex - startIndex) / 9) + 1;
                    }

                    if (matchLength >= minDiagRun) {
                        if (i == startIndex) {
                            flagBlocks(matchLength, startIndex, endIndex, 9, (byte) 3, minDiagRun);
                        }
                        // Outside gameplay flagBlocks does nothing, so the first run reaching the
                        // minimum is returned at once, which is how buildBoard detects a match.
                        // During gameplay the scan goes on to flag every run and ends by returning
                        // 0.
                        if (state != 0) {
                            return matchLength;
                        }
                    }
                }

                // Check the up-left diagonal: +7
                if ((i + 7) <= 95) {
                    int startIndex = 0;
                    int endIndex = 0;
                    int matchLength = 0;
                    int count = 0;

                    // +7 is one row up and one column left.
                    if (canMatch(i, i + 7, 3)) {
                        int startOffset;
                        int anchorIndex;
                        if (cells[i][9] >= 200) {
                            startOffset = 7;
                            anchorIndex = i + 7;
                        } else {
                            startOffset = 0;
                            anchorIndex = i;
                        }
                        endIndex = i + 7;

                        for (; canMatch(anchorIndex, endIndex + 7, 3) && (count <= 8); count++) {
                            // Extends only when the next cell lies further left and on another
                            // row.
                            if ((cells[anchorIndex][0] > cells[endIndex + 7][0])
                                    && (cells[anchorIndex][1] != cells[endIndex + 7][1])) {
                                endIndex += 7;
                            }
                        }
                        startIndex = anchorIndex - startOffset;
                        // E.g. startIndex 5 and endIndex 19 give (19 - 5) / 7 + 1 = 3 cells.
                        matchLength = ((endIndex - startIndex) / 7) + 1;
                    }

                    if (matchLength >= minDiagRun) {
                        if (i == startIndex) {
                            flagBlocks(matchLength, startIndex, endIndex, 7, (byte) 3, minDiagRun);
                        }
                        if (state != 0) {
                            return matchLength;
                        }
                    }
                }
            }
        }
        return 0;
    }

    /**
     * Finds and marks horizontal streaks (e.g., 3+ matching blocks in a row).
     * @return the length of the detected match streak, or 0 if none found.
     */
    private static final int findHorizontalMatch() {
        int startIndex = 0;
        int lastIndexInLine = 0;
        int matchLength = 0;
        int count = 0;

        // canMatch mode 1 keeps the run inside one row.
        for (byte k = 0; k < 95; k++) {
            if (cells[k][9] > 0) {
                // Same settled-board rule as the diagonal scan.
                if (((k - 8) >= 0) && (cells[k - 8][9] == 0)) {
                    return 0;
                }
                if (canMatch(k, k + 1, 1)) {
                    int startOffset;
                    int anchorIndex;
                    // A start value of 200 or more is compared through the next cell, as in the
                    // diagonal scan.
                    if (cells[k][9] >= 200) {
                        startOffset = 1;
                        anchorIndex = k + 1;
                    } else {
                        startOffset = 0;
                        anchorIndex = k;
                    }
                    lastIndexInLine = k + 1;
                    // Extends while the next cell matches and shares the row. count stops the loop
                    // after 9 passes.
                    for (count = 0; canMatch(anchorIndex, lastIndexInLine + 1, 1)
                            && (cells[anchorIndex][1] == cells[lastIndexInLine + 1][1]) && (count <= 8); count++) {
                        if (cells[anchorIndex][1] == cells[lastIndexInLine + 1][1]) {
                            lastIndexInLine++;
                        }
                    }
                    startIndex = anchorIndex - startOffset;
                    // E.g. cells 16 to 19 give 19 - 16 + 1 = 4.
                    matchLength = lastIndexInLine - startIndex + 1;
                }
                if (matchLength >= minHorizRun) {
                    if (k == startIndex) {
                        flagBlocks(matchLength, startIndex, lastIndexInLine, 1, (byte) 1, minHorizRun);
                    }
                    if (state != 0) {
                        return matchLength;
                    }
                }
            }
        }

        return 0;
    }

    /**
     * Finds and marks vertical blocks combos (e.g., 3+ matching blocks in a column).
     * @return the length of the detected match, or 0 if none found.
     */
    private static final int findVerticalMatch() {
        if ((mode == 2) && (level == 2)) {
            return 0; // No vertical matching in mode 2, level 2
        }

        int startIndex = 0;
        int lastIndexInColumn = 0;
        int matchLength = 0;
        int count = 0;

        // Only cells in rows 0-7 start a column run.
        for (byte k = 0; k < 64; k++) {
            if (cells[k][9] > 0) {
                if (((k - 8) >= 0) && (cells[k - 8][9] == 0)) {
                    return 0;
                }
                if (canMatch(k, k + 8, 2)) {
                    int startOffset;
                    int anchorIndex;
                    if (cells[k][9] >= 200) {
                        startOffset = 8;
                        anchorIndex = k + 8;
                    } else {
                        startOffset = 0;
                        anchorIndex = k;
                    }
                    lastIndexInColumn = k + 8;
                    for (count = 0; canMatch(anchorIndex, lastIndexInColumn + 8, 2) && (count <= 12); count++) {
                        // This x test repeats one canMatch already passed for k and k + 8, so
                        // every pass that canMatch allows adds one row.
                        if (cells[k][0] == cells[k + 8][0]) {
                            lastIndexInColumn += 8;
                        }
                    }
                    startIndex = anchorIndex - startOffset;
                    // E.g. startIndex 3 and lastIndexInColumn 27 give (27 - 3) / 8 + 1 = 4.
                    matchLength = ((lastIndexInColumn - startIndex) / 8) + 1;
                }
                if (matchLength >= minVertRun) {
                    if (k == startIndex) {
                        flagBlocks(matchLength, startIndex, lastIndexInColumn, 8, (byte) 2, minVertRun);
                    }
                    if (state != 0) {
                        return matchLength;
                    }
                }
            }
        }

        return 0;
    }

    /**
     * Clears the cells array and resets each cell to starting position.
     * Initializes coordinates, values, types, and animation state.
     */
    static final void resetBoard() {
        int index = 0;
        for (int i = 0; i < 12; i++) {
            for (int j = 0; j < 8; j++) {
                // Columns are 12 px wide, so x runs from 0 to 84.
                cells[index][0] = 12 * j;
                // Row 0 sits lowest. With topMargin 11, row 0 is at y 143 and row 11 at y 11.
                cells[index][1] = topMargin + (132 - 12 * i);
                cells[index][9] = 0;
                cells[index][10] = 6;
                // Falls and fly-outs restore y from [3].
                cells[index][3] = cells[index][1];
                // 132 is the idle vertical target that the column fly-out also restores.
                cells[index][5] = 132;
                cells[index][4] = cells[index][1];
                cells[index][11] = cells[index][1];
                cells[index][7] = 0;
                cells[index][8] = 4;
                cellStates[index] = 0;
                index++;
            }
        }
    }

    /**
     * Releases the board data.
     * Clears UI messages, resets the panels and frees the board arrays.
     */
    private static final void clearGame() {
        clearMessages();
        resetPanels();
        // buildBoard rebuilds all four arrays on the next startGame, and nothing may read them
        // before then.
        cells = null;
        playerPieces = null;
        nextPieces = null;
        cellStates = null;
        // Dropping the cached text makes drawStageTitle wrap it again for the next level.
        cachedText = null;
        System.gc();
        System.gc();
        System.gc();
        System.gc();
        System.gc();
    }

    /**
     * Sets a value for the matching cell at the specified coordinates.
     * @param value The new value to set.
     * @param x The x-coordinate of the cell.
     * @param y The y-coordinate of the cell.
     */
    private static final void setCellValue(int value, int x, int y) {
        for (int i = 0; i < cells.length; i++) {
            // Matches by exact pixel position, so the coordinates must be grid-aligned. Nothing is
            // written if no cell sits there.
            if ((cells[i][0] == x) && (cells[i][1] == y)) {
                cells[i][9] = value;
            }
        }
    }

    /**
     * Copies the values of the given pieces into the column starting at a given index.
     * @param startRow the starting cell index.
     * @param source the source array of cell values.
     */
    private static final void fillFromRow(int startRow, int[][] source) {
        for (int i = 0; i < source.length; i++) {
            int blockValue = source[i][9];
            // Part i goes i rows above the start cell. Parts beyond the top row are dropped.
            if (startRow + (i * 8) < cells.length) {
                cells[startRow + (i * 8)][9] = blockValue;
            }
            // The start cell's draw count restarts at 0, and drawCell counts it back up to 4.
            cells[startRow][8] = 0;
        }
    }

    /**
     * Marks all blocks in the column at the given x to fly out vertically.
     * Blocks at or above the reference cell fly up, the others down.
     * @param index the x-coordinate of the column.
     * @param referenceIndex the reference cell index for comparison.
     */
    private static final void dropColumn(int index, int referenceIndex) {
        // While this is set, computeDropLimit ignores column blocks. updateGame clears it each
        // frame and sets it again while a fly-out runs.
        rowsShifting = true;
        for (byte i = 0; i < 96; i++) {
            // Blocks are selected by x, not by index.
            if ((cells[i][9] <= 0) || (cells[i][0] != index)) {
                continue;
            }
            // Smaller y is higher on screen. Blocks at or above the reference fly up to -12, the
            // rest down to 176.
            if (cells[i][1] <= cells[referenceIndex][1]) {
                cells[i][5] = -12;
            } else {
                cells[i][5] = 176;
            }
            // [3] keeps the home y that updateGame restores once the block is off screen.
            cells[i][3] = cells[i][1];
            // resolveMatches turns state 5 into animation state 10, the column fly-out.
            cellStates[i] = 5;
        }
    }

    /**
     * Adds a combo bonus based on the current combo level.
     * Updates score and shows a message to the player.
     * Combo levels increase with consecutive matches.
     */
    private static final void addComboBonus() {

        // Capped at 10, the last index of comboTexts and comboPoints.
        if (comboLevel < 10) {
            comboLevel++;
        }
        // Bonuses start on the third consecutive matching landing: level 3 adds 10, level 10 adds
        // 200.
        if (comboLevel > 2) {
            addMessage(comboTexts[comboLevel], 32, 132);
            score += comboPoints[comboLevel];
        }
    }

    /**
     * Awards 5 points for every block of the type found in the match.
     * Updates the score, shows a message, and marks affected cells.
     * @param matchStart the starting index of the match.
     * @param matchEnd the ending index of the match.
     * @param matchStep the step between indices of the match.
     */
    private static final void awardMatchBonus(int matchStart, int matchEnd, int matchStep) {

        int matchType = 0;
        // The type comes from the last 501-504 cell in the run. flagBlocks calls this once for
        // each such cell.
        for (int i = matchStart; i <= matchEnd; i += matchStep) {
            if ((cells[i][9] - 500 > 0) && (cells[i][9] - 500 <= 4)) {
                matchType = cells[i][9] - 500;
                System.out.println("Checking for type " + matchType);
            }
        }
        for (int i = 0; i < 96; i++) {
            // Plain blocks of that type and their 301-304, 401-404, 501-504 and 901-904 forms each
            // add 5. Each gets state 4, which resolveMatches turns into the flame.
            if ((cells[i][9] > 0) && ((cells[i][9] == matchType) || (cells[i][9] - 500 == matchType) || (cells[i][9] - 300 == matchType) || (cells[i][9] - 400 == matchType) || (cells[i][9] - 900 == matchType))) {
                addMessage("+5", cells[i][0], cells[i][1] + 12);
                score += 5;
                cellStates[i] = 4;
            }
        }
    }

    /**
     * Clears the given number of rows from the bottom of the board.
     * @param i the number of rows to clear.
     */
    static final void clearCells(int i) {
        // Clears the bottom i rows, e.g. 3 empties indexes 0-23.
        for (int j = 0; j < 8 * i; j++) {
            cells[j][9] = 0;
            cells[j][10] = 6;
            cellStates[j] = 0;
        }
    }

    /**
     * Detects and marks horizontal, vertical, and diagonal matches on the board.
     * Flagged cells are switched to their clearing animation.
     * Returns the number of flagged cells.
     */
    private static final int resolveMatches() {
        int matchCount = 0;
        // Runs only on a settled board; otherwise 0 is returned.
        if (canMove()) {
            findHorizontalMatch();
            findVerticalMatch();
            findDiagonalMatch();
            // Triple stacks are checked only after all three bonus pieces (9, 8, 7) have been
            // handed out.
            if (bonusStage > 2) {
                checkTripleStack();
            }
            // Each pending flag becomes an animation state: 1-3 and 7 pulse (2), 4 flame (8), 5
            // column fly-out (10), 6 row fly-out (9), 8 slide (11). Clearing the flag means a cell
            // is counted once per call.
            for (int i = 0; i < cellStates.length; i++) {
                if (cellStates[i] > 0) {
                    matchCount++;
                    switch (cellStates[i]) {
                        case 1:
                        case 2:
                        case 3:
                            cells[i][10] = 2;
                            break;
                        case 4:
                            cells[i][10] = 8;
                            break;
                        case 5:
                            cells[i][10] = 10;
                            break;
                        case 6:
                            cells[i][10] = 9;
                            break;
                        case 7:
                            cells[i][10] = 2;
                            break;
                        case 8:
                            cells[i][10] = 11;
                            break;
                        default:
                            break;
                    }
                    cellStates[i] = 0;
                }
            }
            return matchCount;
        }
        return matchCount;
    }

    /**
     * Renders the background.
     *
     * @param g The graphics context used for drawing.
     */
    private static final void drawBackground(Graphics g) {
        // Fill the full screen with the background image
        g.drawImage(GameAssets.images[0], 0, 0, 0);
        if (backgroundImage != null) {
            // Drawn below the top margin. Levels below 4 have no backdrop.
            g.drawImage(backgroundImage, 0, topMargin, 0);
        }
    }

    /**
     * Draws the game board cells on the screen.
     * The player and preview pieces are skipped outside gameplay or after game over.
     * @param g The graphics context used for drawing.
     */
    private static final void drawBoard(Graphics g) {

        drawCells(g, cells);
        // Player, preview and falling pieces are shown only during play.
        if ((state == 0) && (!gameOver)) {
            // animFrame cycles 0-4, one step per board draw, and drawCellFlash uses it as the
            // frame.
            if (animFrame > 3) {
                animFrame = 0;
            } else {
                animFrame++;
            }
            drawCells(g, playerPieces);
            drawCells(g, nextPieces);
            if (hasFallingBlocks) {
                drawCells(g, fallingBlocks);
            }
        }
    }

    /**
     * Renders the level panel.
     *
     * @param g The graphics context used for drawing.
     */
    private static final void drawLevelPanel(Graphics g) {
        int panelX = PuzzleGame.panelX;
        // This local is the panel's centre x, not the static panelX.
        panelX += 47; // panel x + half the panel width

        drawBackground(g);

        // Slide-in animation
        if (panelY < 1) {
            // Slides 4 px per frame from -140. After 36 frames it reaches 4, then snaps to 1.
            panelY += 4;
        } else {
            panelY = 1;
        }

        g.drawImage(GameAssets.images[10], PuzzleGame.panelX, panelY, 0);

        tmpText = GameAssets.texts[47];
        GameAssets.font.drawString(g, tmpText, panelX - (GameAssets.font.getStringWidth(tmpText) / 2), panelY + 6, 0);

        tmpText = GameAssets.wrapText(GameAssets.texts[textKeys[20]], GameAssets.font, 90);

        // Lines are clipped between the panel's y + 60 and y + 112.
        GameAssets.font.drawLines(g, tmpText, PuzzleGame.panelX + 4, panelY + 60, 86, 0, panelY + 112);

        GameCanvas.setScreenClip(g);
        GameAssets.drawButton(g, GameAssets.texts[6], PuzzleGame.panelX + 4, panelY + 122, 1000);
        GameCanvas.setScreenClip(g);

        g.drawImage(GameAssets.images[6], panelX, panelY + 36, Graphics.HCENTER | Graphics.VCENTER);

        GameCanvas.setScreenClip(g);
    }

    /**
     * Draws an animated cell effect based on the specified type and location.
     * @param g The graphics context used for drawing.
     * @param x The x-coordinate of the cell.
     * @param y The y-coordinate of the cell.
     * @param type The type of animation to draw.
     */
    private static final void drawAnimatedCell(Graphics g, int x, int y, int type) {
        switch (type) {

            case 2:
                // pulse animation
                g.setClip(x, y, 12, 12);
                // images[7] is a vertical strip of 12-px frames, and the 12x12 clip shows frame
                // pulseFrame.
                g.drawImage(GameAssets.images[7], x, y - (12 * pulseFrame), 0);
                // These counters are shared by every pulsing cell, so each drawn cell advances
                // them. With one cell, a frame holds for 8 calls.
                if (pulseFrame < 7) {
                    if (pulseTick > 6) {
                        pulseFrame++; // current frame number
                        pulseTick = 0; // timer for delay
                    } else {
                        pulseTick++;
                    }
                } else {
                    pulseFrame = 0;
                }
                break;
            case 8:
                // flame animation
                if (flameFrame < 3) {
                    // Shared like the pulse counters. A frame holds for 14 calls.
                    if (flameTick > 12) {
                        flameFrame++; // current frame number
                        flameTick = 0; // timer for delay
                    } else {
                        flameTick++;
                    }
                } else {
                    flameFrame = 0;
                }

                // Drawn 2 px up and left, inside the 12x12 clip that drawCell set just before.
                spriteIndex = 16;
                g.drawImage(GameAssets.images[spriteTable[spriteIndex][0]], x - spriteTable[spriteIndex][1] - 2, y - 2 - (12 * flameFrame), 0);
                break;
            default:
                break;
        }
    }

    /**
     * Draws one frame of the flash strip on a cell.
     * @param g The graphics context used for drawing.
     * @param i Index of the animation frame.
     * @param x X-coordinate of the cell.
     * @param y Y-coordinate of the cell.
     */
    private static final void drawCellFlash(Graphics g, int i, int x, int y) {
        // images[9] holds 12-px frames stacked vertically, and i selects one.
        g.setClip(x, y, 12, 12);
        g.drawImage(GameAssets.images[9], x, y - i * 12, 0);
    }

    /**
     * Renders the full game screen.
     * Handles all visual components and game state.
     * @param g The graphics context used for drawing.
     */
    public static final void render(Graphics g) {
        int i;

        // Background rendering
        drawBackground(g);

        // Draw game board
        drawBoard(g);

        GameCanvas.setScreenClip(g);

        if (!gameOver) {
            // Player piece pointer
            g.setColor(0xffffff);
            // The pointer sits at the piece's landing y, never below 132.
            playerY = playerPieces[0][5];
            if (playerY > 132) {
                playerY = 132;
            }
            // The image is shifted by sprite row 25's offsets, so the 12x12 clip shows that tile.
            g.setClip(playerX, playerY, 12, 12);
            g.drawImage(GameAssets.images[spriteTable[25][0]],
                    playerX - spriteTable[25][1],
                    playerY - spriteTable[25][2], 0);

            GameCanvas.setScreenClip(g);
        }
        // Message queue updates
        drawMessages(g);

        // Game over animation logic
        if (gameOver) {
            // One step per render call: first the rows fill bottom-up with 1000, 8 cells per
            // frame, for 12 frames.
            if (!topPhaseDone) {
                if (fillIndex < 96) {
                    for (i = 0; i < 8; i++) {
                        cells[fillIndex + i][9] = 1000;
                    }
                    fillIndex += 8; // next row
                } else {
                    topPhaseDone = true;
                }
            } else if (!fillPhaseDone) {
                // Then 2 cells per frame get state 5 with limit 188. updateGame's game-over branch
                // drops them 4 px per frame until they pass 188.
                if (fillRowIndex < 96) {
                    for (i = 0; i < 2; i++) {
                        cells[fillRowIndex + i][10] = 5;
                        cells[fillRowIndex + i][5] = 188;
                    }
                    fillRowIndex += 2; // next two cells
                } else {
                    fillPhaseDone = true;
                }
            } else {
                // Once both phases end, the stage result takes over and the phase counters reset.
                state = 2;
                topPhaseDone = false;
                fillPhaseDone = false;
                fillIndex = 0;
                fillRowIndex = 0;
            }
        }

        // Mode 2: display target progress
        if (mode == 2) {
            // Shown as 0 once the target is passed.
            if (pointsToTarget <= 0) {
                pointsToTarget = 0;
            }
            tmpText = "" + GameAssets.texts[83] + " " + pointsToTarget;
            GameAssets.font.drawString(g, tmpText, 2, 162, 0);

            // Draw empty life icons (5)
            for (i = 0; i < 5; i++) {
                g.drawImage(GameAssets.images[15], 72 + (i * 12), 162, 0);
            }

            // Draw filled life icons
            for (i = 0; i < tokenCount; i++) {
                // Filled icons overwrite the five empty ones.
                g.drawImage(GameAssets.images[14], 72 + (i * 12), 162, 0);
            }
        }

        // Draw HUD (heads-up display)
        drawHud(g);

        // Blinking popup logic
        if (showPopup) {
            if (fadeTimer < 30) {
                // Visible while fadeTimer is 0-5, 11-15 and 21-25: three blinks over 30 frames.
                if ((((fadeTimer >= 0) && (fadeTimer < 6)) || ((fadeTimer >= 11) && (fadeTimer < 16))) || ((fadeTimer >= 21) && (fadeTimer < 26))) {
                    GameAssets.font.drawString(g, GameAssets.texts[82],
                            30,
                            30, 0);
                }
                fadeTimer++;
            } else {
                // After the blinks the text rises from the bottom edge as a normal message.
                addMessage(GameAssets.texts[82],
                        30,
                        176);
                showPopup = false;
                // 1000 keeps isNewBest false, so the popup shows at most once until restartGame
                // sets fadeTimer back to 0.
                fadeTimer = 1000;
            }
        }
    }

    /*
     * Results panel
     */
    private static final void drawResultPanel(Graphics g) {
        int panelX = PuzzleGame.resultPanelX + 47; // results panel x + half the panel width

        drawBackground(g);

        g.drawImage(GameAssets.images[10], PuzzleGame.resultPanelX, 1, 0);

        if (isSpecial) {
            tmpText = GameAssets.wrapText(GameAssets.texts[76],
                    GameAssets.font, 90);

            GameAssets.font.drawCenteredLines(g, tmpText, panelX, 24, 86,
                    24, 136);
        } else {
            GameAssets.font.drawString(g, GameAssets.texts[48], panelX
                    - (GameAssets.font.getStringWidth(GameAssets.texts[48]) / 2), 24, 0);
        }

        if (mode == 0) {
            // Shown only if the score beats the lowest listed entry. Mode 0 uses highScores, the
            // other modes timeScores.
            if (isAboveLastScore(score, highScores)) {

                GameAssets.font.drawString(g, GameAssets.texts[80], panelX
                        - (GameAssets.font.getStringWidth(GameAssets.texts[80]) / 2), 44, 0);

                GameAssets.font.drawString(g, "" + score, panelX
                        - (GameAssets.font.getStringWidth("" + score) / 2), 56, 0);
            }
        } else {
            if (isAboveLastScore(score, timeScores)) {
                GameAssets.font.drawString(g, GameAssets.texts[80], panelX
                        - (GameAssets.font.getStringWidth(GameAssets.texts[80]) / 2), 44, 0);

                GameAssets.font.drawString(g, "" + score, panelX
                        - (GameAssets.font.getStringWidth("" + score) / 2), 56, 0);
            }
        }

        GameAssets.drawButton(g, GameAssets.texts[6], PuzzleGame.resultPanelX + 4, 124, 1000);

    }

    /**
     * Draws the right-aligned HUD values: score, time left, level and remaining blocks.
     * @param g The graphics context used for drawing.
     */
    private static final void drawHud(Graphics g) {

        // Draw your score
        GameAssets.font.drawString(g, "" + score, 132 - scoreMargin - GameAssets.font.getHalfStringWidth("" + score), 18, 0);

        // draw time left
        if (mode == 0) {
            // Mode 0 has no clock. Mode 2 shows time only on level 4, the only mode 2 level whose
            // timer can end the game.
            GameAssets.font.drawString(g, "--", 132 - scoreMargin - GameAssets.font.getHalfStringWidth("--"), 95, 0);
        } else if (mode == 2) {
            if (level == 4) {
                GameAssets.font.drawString(g, "" + timeLeft, 132 - scoreMargin - GameAssets.font.getHalfStringWidth("" + timeLeft), 95, 0);
            } else {
                GameAssets.font.drawString(g, "--", 132 - scoreMargin - GameAssets.font.getHalfStringWidth("--"), 95, 0);
            }
        } else {
            GameAssets.font.drawString(g, "" + timeLeft, 132 - scoreMargin - GameAssets.font.getHalfStringWidth("" + timeLeft), 95, 0);
        }

        // Mode 2 shows the stage count in place of the level.
        if (mode == 2) {
            GameAssets.font.drawString(g, "" + stageCount, 132 - scoreMargin - GameAssets.font.getHalfStringWidth("" + stageCount), 119, 0);

        } else {
            GameAssets.font.drawString(g, "" + level, 132 - scoreMargin - GameAssets.font.getHalfStringWidth("" + level), 119, 0);
        }

        // remaining can fall below 0 as blocks keep leaving, and the HUD shows 0.
        if (remaining < 0) {
            remaining = 0;
        }

        // draw remaining count
        GameAssets.font.drawString(g, "" + remaining, 132 - scoreMargin - GameAssets.font.getHalfStringWidth("" + remaining), 145, 0);

        // hudTick cycles 0-4.
        if (hudTick > 3) {
            hudTick = 0;
        } else {
            hudTick++;
        }
    }

    /**
     * Draws scrolling or temporary game messages on the screen.
     * Messages move upward over time and disappear when offscreen.
     * @param g The graphics context used for drawing.
     */
    private static final void drawMessages(Graphics g) {
        for (int i = 0; i < messages.length - 1; i++) {
            // Only slots with y above 0 are drawn, and each frame moves them up 8 px, e.g. a
            // message added at y 176 is drawn for 22 frames.
            if (messagePos[i][1] > 0) {
                GameAssets.font.drawString(g, messages[i], messagePos[i][0], messagePos[i][1], 0);
                if (messagePos[i][1] > -20) {
                    // Move message upward
                    messagePos[i][1] -= 8;
                } else {
                    // Reset message and position after it scrolls off-screen
                    messages[i] = "";
                    messagePos[i][1] = 0;
                }
            }
        }
    }

    /**
     * Draws only the background.
     * @param g The graphics context used for drawing.
     */
    private static final void drawBackdrop(Graphics g) {
        drawBackground(g);
    }

    /**
     * Draws the bonus summary popup after completing a level.
     * Shows point breakdowns, total score, and play time.
     * @param g The graphics context used for drawing.
     */
    private static final void drawStageResult(Graphics g) {
        // Recomputed on every frame for display, but added to the score only once.
        stageBonus = (level * 250);
        emptyBonus = (emptyCellCount * 10);
        int fourBonusPoints = (fourBonusCount * 20);
        int fiveBonusPoints = (fiveBonusCount * 50);

        int labelX; // center offset for text
        String displayText;

        // Apply bonus points once
        if (!bonusAwarded) {
            // bonusAwarded stops the bonus being added on every redraw, and loadLevel clears it.
            // E.g. mode 0, level 3, 40 empty cells: 750 + 400 = 1150.
            if (mode == 0) {
                score += stageBonus + emptyBonus;
            } else {
                score += fourBonusPoints + fiveBonusPoints;
            }
            bonusAwarded = true;
        }

        // Redraw stage behind the panel
        drawBackground(g);
        drawBoard(g);
        GameCanvas.setScreenClip(g);

        titlePanelY = 1;

        // Draw results panel background
        g.drawImage(GameAssets.images[10], titlePanelX, titlePanelY, 0);

        labelX = titlePanelX + 47;

        if (mode == 0) {
            displayText = GameAssets.texts[49];
        } else if (isSpecial) {
            displayText = GameAssets.texts[77];
        } else {
            displayText = GameAssets.texts[48];
        }

        GameAssets.font.drawString(g, displayText, labelX - (GameAssets.font.getStringWidth(displayText) / 2), titlePanelY + 6, 0);

        // Draw bonus summary
        if (mode == 0) {
            displayText = GameAssets.texts[50];
            GameAssets.font.drawString(g, displayText, labelX - (GameAssets.font.getStringWidth(displayText) / 2), titlePanelY + 24, 0);

            displayText = "" + emptyCellCount + " X 10 = " + emptyBonus;
            GameAssets.font.drawString(g, displayText, labelX - (GameAssets.font.getStringWidth(displayText) / 2), titlePanelY + 34, 0);

            displayText = GameAssets.texts[51];
            GameAssets.font.drawString(g, displayText, labelX - (GameAssets.font.getStringWidth(displayText) / 2), titlePanelY + 48, 0);

            displayText = "" + level + " X 250 = " + stageBonus;
            GameAssets.font.drawString(g, displayText, labelX - (GameAssets.font.getStringWidth(displayText) / 2), titlePanelY + 58, 0);
        } else {
            displayText = "4 X " + GameAssets.texts[88] + " X " + fourBonusCount + " = " + fourBonusPoints;
            GameAssets.font.drawString(g, displayText, labelX - (GameAssets.font.getStringWidth(displayText) / 2), titlePanelY + 24, 0);

            displayText = "5 X " + GameAssets.texts[88] + " X " + fiveBonusCount + " = " + fiveBonusPoints;
            GameAssets.font.drawString(g, displayText, labelX - (GameAssets.font.getStringWidth(displayText) / 2), titlePanelY + 34, 0);

            // This score already includes the bonus added above.
            displayText = "" + GameAssets.texts[73] + " " + score;
            GameAssets.font.drawString(g, displayText, labelX - (GameAssets.font.getStringWidth(displayText) / 2), titlePanelY + 44, 0);

            // Show play time
            if ((mode == 1) || ((mode == 2) && (level > 2))) {
                // E.g. 135 seconds shows 2 m 15 s.
                int minutes = timeSeconds / 60;
                int seconds = timeSeconds % 60;

                displayText = "" + GameAssets.texts[79];
                GameAssets.font.drawString(g, displayText, labelX - (GameAssets.font.getStringWidth(displayText) / 2), titlePanelY + 64, 0);

                displayText = "" + minutes + " m " + seconds + " s ";
                GameAssets.font.drawString(g, displayText, labelX - (GameAssets.font.getStringWidth(displayText) / 2), titlePanelY + 76, 0);
            }
        }

        // Draw "OK" button
        GameAssets.drawButton(g, GameAssets.texts[6], titlePanelX + 4, titlePanelY + 122, 1000);

        // Re-draw HUD
        drawHud(g);
    }

    /*
     * Draw stage instructions
     */
    private static final void drawStageTitle(Graphics g) {
        int panelX = bonusPanelX + 47; // panel x + half the panel width

        // Reset scroll flags
        canScrollDown = false;
        canScrollUp = false;

        drawBackground(g);
        drawBoard(g);
        GameCanvas.setScreenClip(g);

        // Draw instruction
        bonusPanelY = 1;
        g.drawImage(GameAssets.images[10], bonusPanelX, bonusPanelY, 0);

        if (timedLevel) {
            // Wrapped once and kept until clearGame drops it. textKeys, textIndexes and
            // iconOffsets are all indexed by level - 1.
            if (cachedText == null) {
                cachedText = GameAssets.wrapText(GameAssets.texts[textKeys[level - 1]],
                        GameAssets.font, 86);

                GameAssets.wrapText(GameAssets.texts[52],
                        GameAssets.font, 86);
            }

            // levelFlags[1] marks a bonus level.
            if (levelFlags[1] == 1) {
                GameAssets.font.drawString(g, GameAssets.texts[textIndexes[level - 1]], bonusPanelX + 4, bonusPanelY + 6, 0);

                textBottom = GameAssets.font.drawLines(g, cachedText, bonusPanelX + 4,
                        bonusPanelY + 28 + textScroll, 86, bonusPanelY + 28, bonusPanelY + 120);
            } else {
                GameAssets.font.drawString(g, GameAssets.texts[textIndexes[level - 1]], bonusPanelX + 4, bonusPanelY + 6, 0);

                textBottom = GameAssets.font.drawLines(g, cachedText, bonusPanelX + 4,
                        bonusPanelY + 28 + textScroll, 86, bonusPanelY + 28, bonusPanelY + 120);
            }

            // Draw the level icon
            if (levelFlags[1] == 1) {
                // A 36-px-tall window onto sprite row 6, the strip drawCell uses for values 7, 8
                // and 9.
                g.setClip(bonusPanelX + 76, bonusPanelY + 6, 12, 36);
                g.drawImage(GameAssets.images[spriteTable[6][0]], bonusPanelX + 76 - spriteTable[6][1], bonusPanelY + 10 - spriteTable[6][2], 0);
            } else {
                drawSprite(g, iconOffsets[level - 1], bonusPanelX + 74, bonusPanelY + 6);
            }
            GameCanvas.setScreenClip(g);
        } else {
            if (mode == 0) {
                cachedLabel = GameAssets.wrapText(GameAssets.texts[textKeys[level - 1]],
                        GameAssets.font, 86);

                GameAssets.font.drawString(g, GameAssets.texts[14] + " " + level, panelX
                        - (GameAssets.font.getStringWidth(GameAssets.texts[14] + " " + level) / 2), bonusPanelY + 6, 0);

            } else if (mode == 1) {
                cachedLabel = GameAssets.wrapText(GameAssets.texts[54],
                        GameAssets.font, 86);
            } else {
                cachedLabel = GameAssets.wrapText(GameAssets.texts[63 + (level - 1)],
                        GameAssets.font, 86);

                GameAssets.font.drawString(g, GameAssets.texts[58 + (level - 1)], panelX
                        - (GameAssets.font.getStringWidth(GameAssets.texts[58 + (level - 1)]) / 2), bonusPanelY + 6, 0);
            }

            // drawLines returns the text's bottom, which decides whether scrolling down is
            // offered.
            textBottom = GameAssets.font.drawLines(g, cachedLabel, bonusPanelX + 4,
                    bonusPanelY + 24 + textScroll, 86,
                    bonusPanelY + 24, bonusPanelY + 120);
        }

        // Scrolling down is offered while the text runs past the panel's y + 124.
        if (textBottom > bonusPanelY + 124) {
            canScrollDown = true;
        } else {
            canScrollDown = false;
        }

        // textScroll goes negative only by scrolling down, so a value below 0 can scroll back up.
        if (textScroll < 0) {
            canScrollUp = true;
        } else {
            canScrollUp = false;
        }

        // Draw button labels
        GameAssets.drawButton(g, GameAssets.texts[6], bonusPanelX + 4, bonusPanelY + 122, 1000);

        GameCanvas.setScreenClip(g);

        // Draw scroll arrows
        if (canScrollDown) {
            GameAssets.drawShape(g, 1, 8, bonusPanelX + 8, bonusPanelY + 126, 0xffffff);
        }

        if (canScrollUp) {
            GameAssets.drawShape(g, 0, 8, bonusPanelX + 8, bonusPanelY + 108, 0xffffff);
        }

        // Re-draw HUD
        drawHud(g);
    }

    /**
     * Draws a single cell according to its value.
     * @param g The graphics context used for drawing.
     * @param cell 1D array representing one block.
     * @param index index of the cell.
     * @param count total number of cells.
     */
    private static final void drawCell(Graphics g, int[] cell, int index, int count) {
        // Values: 1-6 plain, drawn from sprite rows 0-5; 7, 8, 9 the bonus stack; 200 wildcard;
        // 301-304 row clearer; 401-404 column clearer; 501-504 type award; 600 unmatchable;
        // 701-706 and 1101-1106 sliders; 800 pairs with 4; 901-904 falling-row trigger; 1000
        // game-over filler.
        try {
            if (cell[9] == 0) {
                return;
            }

            // Every sprite below is clipped to the cell's 12x12 square.
            g.setClip(cell[0], cell[1], 12, 12); // 0 - x, 1 - y

            if ((cell[9] > 0) && (cell[9] <= 6)) {
                spriteId = cell[9] - 1;

                // Blink target cell
                if ((index == targetCell) && (count > 3)) {

                    // count > 3 rules out the 3-part player and preview arrays. Frames 0-3 advance
                    // every 5 calls, and after frame 3 targetCell returns to -1, so each pick
                    // blinks once.
                    if (blinkFrame < 3) {
                        if (blinkTick > 3) {
                            blinkTick = 0;
                            blinkFrame++;
                        } else {
                            blinkTick++;
                        }
                    } else {
                        blinkFrame = 0;
                        targetCell = -1;
                    }
                    GameAssets.drawClippedImage(g, spriteTable[spriteId][0], blinkFrame, 12, 12, spriteTable[spriteId][1], spriteTable[spriteId][2], cell[0], cell[1]);
                } else {
                    GameAssets.drawClippedImage(g, spriteTable[spriteId][0], 0, 12, 12, spriteTable[spriteId][1], spriteTable[spriteId][2], cell[0], cell[1]);
                }
            }

            // Value 200: animated block
            if (cell[9] == 200) {
                spriteId = 7;
                GameAssets.drawClippedImage(g, spriteTable[spriteId][0], cycleFrame, 12, 12, spriteTable[spriteId][1], spriteTable[spriteId][2], cell[0], cell[1]);

                // Shared by every 200 block. A frame holds for 4 calls.
                if (cycleFrame < 3) {
                    if (cycleTick > 2) {
                        cycleFrame++; // current frame number
                        cycleTick = 0; // timer for delay
                    } else {
                        cycleTick++;
                    }
                } else {
                    cycleFrame = 0;
                }
            }

            // Values 501-504: block with overlay
            if ((cell[9] - 500 > 0) && (cell[9] - 500 <= 4)) {
                // 501-504 use the plain sprite of types 1-4, e.g. 503 uses row 2.
                spriteId = (cell[9] - 1) - 500;
                spriteIndex = 16;

                GameAssets.drawClippedImage(g, spriteTable[spriteId][0], 0, 12, 12, spriteTable[spriteId][1], spriteTable[spriteId][2], cell[0], cell[1]);
                // In flame state 8 the overlay is left off, since drawAnimatedCell draws the
                // flame.
                if (cell[10] != 8) {
                    GameAssets.drawClippedImage(g, spriteTable[spriteIndex][0], 0, 12, 12, spriteTable[spriteIndex][1], spriteTable[spriteIndex][2], cell[0], cell[1]);
                }
            }

            if (cell[9] == 7) {
                spriteId = 6;
                // Values 7, 8 and 9 share sprite row 6, using frames 2, 1 and 0.
                GameAssets.drawClippedImage(g, spriteTable[spriteId][0], 2, 12, 12, spriteTable[spriteId][1], spriteTable[spriteId][2], cell[0], cell[1]);
            }

            if (cell[9] == 8) {
                spriteId = 6;
                GameAssets.drawClippedImage(g, spriteTable[spriteId][0], 1, 12, 12, spriteTable[spriteId][1], spriteTable[spriteId][2], cell[0], cell[1]);
            }

            if (cell[9] == 9) {
                spriteId = 6;
                GameAssets.drawClippedImage(g, spriteTable[spriteId][0], 0, 12, 12, spriteTable[spriteId][1], spriteTable[spriteId][2], cell[0], cell[1]);
            }

            if (cell[9] == 600) {
                spriteId = 17;
                GameAssets.drawClippedImage(g, spriteTable[spriteId][0], 0, 12, 12, spriteTable[spriteId][1], spriteTable[spriteId][2], cell[0], cell[1]);
            }

            if (cell[9] == 1000) {
                spriteId = 24;
                GameAssets.drawClippedImage(g, spriteTable[spriteId][0], 0, 12, 12, spriteTable[spriteId][1], spriteTable[spriteId][2], cell[0], cell[1]);
            }

            if ((cell[9] - 400 > 0) && (cell[9] - 400 <= 4)) {
                if (cell[9] - 400 == 1) {
                    spriteId = 12;
                }
                if (cell[9] - 400 == 2) {
                    spriteId = 13;
                }
                if (cell[9] - 400 == 3) {
                    spriteId = 14;
                }
                if (cell[9] - 400 == 4) {
                    spriteId = 15;
                }

                GameAssets.drawClippedImage(g, spriteTable[spriteId][0], 0, 12, 12, spriteTable[spriteId][1], spriteTable[spriteId][2], cell[0], cell[1]);

                // The flash sits at +6, +3 here and at -4, -6 for 301-304.
                drawCellFlash(g, animFrame, cell[0] + 6, cell[1] + 3);
            }

            if ((cell[9] - 300 > 0) && (cell[9] - 300 <= 4)) {
                if (cell[9] - 300 == 1) {
                    spriteId = 8;
                }
                if (cell[9] - 300 == 2) {
                    spriteId = 9;
                }
                if (cell[9] - 300 == 3) {
                    spriteId = 10;
                }
                if (cell[9] - 300 == 4) {
                    spriteId = 11;
                }

                GameAssets.drawClippedImage(g, spriteTable[spriteId][0], 0, 12, 12, spriteTable[spriteId][1], spriteTable[spriteId][2], cell[0], cell[1]);
                drawCellFlash(g, animFrame, cell[0] - 4, cell[1] - 6);
            }

            // Values 701-706 and 1101-1106: sliding blocks
            if (((cell[9] - 700 > 0) && (cell[9] - 700 <= 6)) || ((cell[9] - 1100 > 0) && (cell[9] - 1100 <= 6))) {
                if (cell[9] > 1100) {
                    spriteId = (cell[9] - 1100) - 1;
                } else {
                    spriteId = (cell[9] - 700) - 1;
                }
                spriteTick = 18;
                if (cell[9] > 1100) {
                    g.drawImage(GameAssets.images[spriteTable[spriteTick][0]], cell[0] - spriteTable[spriteTick][1], cell[1] - spriteTable[spriteTick][2] - 12, 0);
                    if (flashPhase == 1) {
                        flashPhase = 0;
                    } else {
                        flashPhase = 1;
                    }

                } else {
                    if (flashPhase == 1) {
                        flashPhase = 0;
                    } else {
                        flashPhase = 1;
                    }
                }
            }

            if ((cell[9] - 900 > 0) && (cell[9] - 900 <= 4)) {
                if (cell[9] - 900 == 1) {
                    spriteId = 20;
                }
                if (cell[9] - 900 == 2) {
                    spriteId = 21;
                }
                if (cell[9] - 900 == 3) {
                    spriteId = 22;
                }
                if (cell[9] - 900 == 4) {
                    spriteId = 23;
                }
                GameAssets.drawClippedImage(g, spriteTable[spriteId][0], 0, 12, 12, spriteTable[spriteId][1], spriteTable[spriteId][2], cell[0], cell[1]);
            }

            // Counts up to 4 on each draw. fillFromRow resets it on landing.
            if (cell[8] < 4) {
                cell[8]++;
            }
        } catch (Exception e) {
        }
    }

    private static final void drawSprite(Graphics g, int spriteRow, int x, int y) { // Draw a sprite table entry
        GameAssets.drawClippedImage(g, spriteTable[spriteRow][0], 0, 12, 12, spriteTable[spriteRow][1], spriteTable[spriteRow][2], x, y);
    }

    /**
     * Creates a row of falling blocks, 24 pixels apart, with random values.
     * @param k the number of blocks to create in the row.
     */
    private static final void buildFallingBlocks(int k) {
        fallingBlocks = createRow(k, true);
        for (int i = 0; i < fallingBlocks.length; i++) {
            // Blocks land in every second column, x 0, 24, 48, 72 for a row of 4.
            fallingBlocks[i][0] = i * 24;
            fallingBlocks[i][4] = fallingBlocks[i][1] + 12;
        }
        // drawBoard, updateGame and computeDropLimit act on fallingBlocks only while this is set.
        hasFallingBlocks = true;
    }

    /**
     * Scores a detected match and flags its blocks for clearing.
     * Applies bonuses, special block effects and target checks.
     * @param matchLength the length of the match.
     * @param from the starting index of the match.
     * @param to the ending index of the match.
     * @param step the step between indices of the match.
     * @param cellState the state to flag the matched cells with.
     * @param minRun the minimum run length for this direction.
     */
    private static final void flagBlocks(int matchLength, int from, int to, int step, byte cellState, int minRun) {
        System.out.println("Flag blocks");
        // Only flag during gameplay
        if (state != 0) {
            // Outside play, e.g. while buildBoard checks a new board, nothing is scored or
            // flagged.
            return;
        }

        // Mode 2, level 3: only matches containing 301-304 or 401-404 count
        if ((mode == 2) && (level == 3)) {
            // A run with such a block adds 10 s. A run without one is dropped before combo, score
            // and flags.
            int checkCellCounter = 0;
            for (int i = from; i <= to; i += step) {
                if (isInRange(i, 300) || isInRange(i, 400)) {
                    checkCellCounter++;
                }
            }
            if (checkCellCounter <= 0) {
                return;
            }
            timeLeft += 10;
            timeSeconds += 10;
            GameAssets.queueSound(0);
        }

        // Combo bonus
        addComboBonus();

        // Mode 2 level 4 adds 10 s for every run.
        if ((mode == 2) && (level == 4)) {
            timeLeft += 10;
            timeSeconds += 10;
        }

        // Handle match length bonuses
        if (matchLength > 4) {
            if ((mode == 1) || (mode == 2)) {
                // Runs of 5 or more: +30 points, +20 s. With isSpecial, time is added only while
                // fewer than two runs of 4 or more have been scored.
                if (isSpecial && ((fourBonusCount + fiveBonusCount) < 2)) {
                    timeLeft += 20;
                    timeSeconds += 20;
                } else {
                    if (!isSpecial) {
                        timeLeft += 20;
                        timeSeconds += 20;
                    }
                }
            }
            System.out.println("Add message 4");
            addMessage("Score + 30", cells[from][0], cells[from][1]);
            score += 30;
            fiveBonusCount++;
        } else if (matchLength > 3) {
            if ((mode == 1) || (mode == 2)) {
                if (isSpecial && ((fourBonusCount + fiveBonusCount) < 2)) {
                    timeLeft += 10;
                    timeSeconds += 10;
                } else {
                    if (!isSpecial) {
                        timeLeft += 10;
                        timeSeconds += 10;
                    }
                }
            }
            System.out.println("Add message 3");
            addMessage("Score + 20", cells[from][0], cells[from][1]);
            score += 20;
            fourBonusCount++;
        } else if (matchLength > 2) {
            if ((mode == 1) || (mode == 2)) {
                if (isSpecial && ((fourBonusCount + fiveBonusCount) < 2)) {
                    timeLeft += 4;
                    timeSeconds += 4;
                } else {
                    if (!isSpecial) {
                        timeLeft += 4;
                        timeSeconds += 4;
                    }

                }
            }
            System.out.println("Add message 2");
            addMessage("Score + 10", cells[from][0], cells[from][1]);
            score += 10;
        }

        // Play sound based on match length
        if (state == 0) {
            // Sound 1 for runs longer than this direction's minimum, sound 0 otherwise.
            if (matchLength > minRun) {
                GameAssets.queueSound(1);
            } else {
                GameAssets.queueSound(0);
            }
        }

        // Handle each selected cell
        for (int i = from; i <= to; i += step) {

            // 501-504: award every block of the same type
            if (isInRange(i, 500)) {
                // The 501-504 cell itself is marked by the type award it triggers.
                awardMatchBonus(from, to, step);
            } // 901-904: drop a row of falling blocks
            else if (isInRange(i, 900)) {
                // Flagged like a plain block, and replaces fallingBlocks with a new row of 4.
                if (cellStates[i] == 0) {
                    cellStates[i] = cellState;
                }
                buildFallingBlocks(4);
                GameAssets.queueSound(6);
            } // 401-404: clear the whole column
            else if (isInRange(i, 400)) {
                // The whole column flies out, this block included.
                dropColumn(cells[i][0], i);
            } // 301-304: clear the whole row
            else if (isInRange(i, 300)) {
                // The whole row flies out, this block included.
                dropRowBlocks(cells[i][1], i);
            } else { // Else mark block for matching highlight
                if (cells[i][9] != 600) {
                    // First flag wins, so a cell in two runs keeps the direction of the first scan
                    // that found it.
                    if (cellStates[i] == 0) {
                        cellStates[i] = cellState;
                    }
                }
            }
        }

        // New best score popup
        if ((mode == 0) && isNewBest(score, highScores)) {
            // isNewBest also requires fadeTimer 0, so the popup fires once per game.
            showPopup = true;
        }

        if ((mode == 1) && isNewBest(score, timeScores)) {
            showPopup = true;
        }

        if (mode == 2) {
            // Mode 2 levels run 1-5. E.g. level 2 with score 980 leaves 20.
            pointsToTarget = targetScores[level - 1] - score;
            // targetReached allows one token per loadLevel.
            if ((pointsToTarget <= 0) && (!targetReached)) {
                tokenCount++;

                if (tokenCount >= 5) {
                    // Starts 528 px below the 176-px screen, so at 8 px per frame it scrolls into
                    // view 66 frames after the target message.
                    addMessage(GameAssets.texts[86],
                            20,
                            704);
                }
                // Target reached
                targetReached = true;
                addMessage(GameAssets.texts[85],
                        20,
                        176);
            }
        }
    }

    /**
     * Handles user input during gameplay and on the panels.
     * Manages piece rotation, movement, pausing and panel confirmation.
     */
    private static final void handleInput() {
        // State: 0 play, 1 instructions, 2 stage result, 3 backdrop, 6 level panel, 7 results
        // panel.
        if (state == 0) {
            // Each action accepts either of two key codes. Releasing 22 ends the scene and
            // runLoop.
            if (GameCanvas.isKeyReleased(22)) {
                sceneRunning = false;
                running = false;
            }
            if (GameCanvas.isKeyDown(15)
                    || GameCanvas.isKeyDown(2)) {
                rotatePieces();
            }
            // Without a down key, the step target is refreshed once the piece has passed it.
            if (!GameCanvas.isKeyDown(16)
                    && !GameCanvas.isKeyDown(8)) {
                if (playerPieces[0][1] > playerPieces[0][4]) {
                    updatePlayerLimit();
                }
            } else if (canMove()) {
                // Fast drop starts only on a settled board.
                fastDrop = true;
            }
            if (GameCanvas.isKeyDown(17)
                    || GameCanvas.isKeyDown(4)) {
                movePlayer((byte) 0);
            }
            if (GameCanvas.isKeyDown(18)
                    || GameCanvas.isKeyDown(6)) {
                movePlayer((byte) 1);
            }
            if (GameCanvas.isKeyDown(19)
                    || GameCanvas.isKeyDown(5)) {
                rotatePieces();
            }
            if (GameCanvas.isKeyDown(12)) {
                pauseGame();
                return;
            }

        } else if (state == 1) {
            if (GameCanvas.isKeyDown(19)
                    || GameCanvas.isKeyDown(5)) {
                state = 0;
                // The one-second clock restarts when play begins, so reading time is not counted.
                nextTickTime = System.currentTimeMillis() + 1000L;
            }
            if ((GameCanvas.isKeyDown(15)
                    || GameCanvas.isKeyDown(2)) && (canScrollUp)) {
                // Each scroll step is one line plus 2 px. The can-scroll flags come from the last
                // drawStageTitle.
                textScroll += GameAssets.font.getLineSpacing() + 2;
            }
            if (((GameCanvas.isKeyDown(16)
                    || GameCanvas.isKeyDown(8)) && (canScrollDown))) {
                textScroll -= GameAssets.font.getLineSpacing() + 2;
                return;
            }

        } else if (state == 6) {
            if (GameCanvas.isKeyDown(19)
                    || GameCanvas.isKeyDown(5)) {
                // Panels are reset so the instructions start unscrolled.
                resetPanels();
                state = 1;
                return;
            }

        } else if (state == 7) {
            if (GameCanvas.isKeyDown(19)
                    || GameCanvas.isKeyDown(5)) {
                restartGame();
                return;
            }

        } else if (state == 2) {
            if (GameCanvas.isKeyDown(19)
                    || GameCanvas.isKeyDown(5)) {
                // clearGame frees the board before startGame rebuilds it.
                clearGame();

                if (mode == 0) {
                    level++;

                    // Backdrops: levels 4-7, 8-11, 12-15 and 16 on each use a different image,
                    // since later tests override earlier ones. A failed load keeps the previous
                    // image.
                    if (level >= 4) {
                        try {
                            backgroundImage = Image.createImage("/back_jungle.png");
                        } catch (Exception e) {
                        }
                    }
                    if (level >= 8) {
                        try {
                            backgroundImage = Image.createImage("/back_waterfall.png");
                        } catch (Exception e) {
                        }
                    }
                    if (level >= 12) {
                        try {
                            backgroundImage = Image.createImage("/back_mine.png");
                        } catch (Exception e) {
                        }
                    }
                    if (level >= 16) {
                        try {
                            backgroundImage = Image.createImage("/back_pyramid.png");
                        } catch (Exception e) {
                        }
                    }
                    if (level < 4) {
                        backgroundImage = null;
                        System.gc();
                    }

                    startGame();
                    return;
                }
                // Other modes record the score and return to the menu through restartGame.
                recordScore(score);
                restartGame();
            }

        }
    }

    /**
     * Determines the next cell type based on current level flags.
     * Randomly picks one of the enabled special types.
     * Falls back to the provided default type if no conditions are met.
     * @param defaultType the fallback cell type.
     * @return the new cell type.
     */
    private static final int rollCellType(int defaultType) {
        int nextType = -1;
        int levelFlagCount = 0;
        int pick;
        candidateIndexes = new int[levelFlags.length];

        // Collect active level flags
        for (int i = 0; i < levelFlags.length - 1; i++) {
            candidateIndexes[i] = 0;
            // Only indexes 0-10 are read.
            if (levelFlags[i] == 1) {
                candidateIndexes[levelFlagCount] = i;
                levelFlagCount++;
            }
        }

        // No special features enabled
        if (levelFlagCount < 1) {
            // With no features on this level, the rolled type is kept.
            return defaultType;
        }

        // Pick one random flag from the active ones
        if (levelFlagCount > 1) {
            int index = GameAssets.randomRange(0, levelFlagCount + 1);
            pick = candidateIndexes[index];
        } else {
            pick = candidateIndexes[0];
        }

        switch (pick) {

            case 0:
                // Only one 200-600 block may be on the board at a time; otherwise the plain type
                // stays.
                if (isBoardClear()) {
                    nextType = 200;
                    break;
                }
                return defaultType;
            case 1: // keep the rolled type
                nextType = defaultType;
                break;
            case 2:
                // Only types 1-4 get special forms, e.g. 3 becomes 303 here, and 503, 403 or 903
                // in the cases below.
                if (defaultType <= 4) {
                    nextType = defaultType + 300;
                } else {
                    nextType = defaultType;
                }
                break;
            case 3:
                if (defaultType <= 4) {
                    nextType = defaultType + 500;
                } else {
                    nextType = defaultType;
                }
                break;
            case 5:
                nextType = 600;
                break;
            case 6:
                // Even draws give a left slider (701-706), odd ones a right slider (1101-1106).
                if (GameAssets.randomRange(0, 10) % 2 == 0) {
                    nextType = defaultType + 700;
                } else {
                    nextType = defaultType + 1100;
                }
                break;
            case 7:
                if (defaultType <= 4) {
                    nextType = defaultType + 400;
                } else {
                    nextType = defaultType;
                }
                break;
            case 8:
                if (defaultType <= 4) {
                    nextType = defaultType + 900;
                } else {
                    nextType = defaultType;
                }
                break;
            case 9:
                // In canMatch, 800 pairs with type 4 besides itself and 200.
                nextType = 800;
                break;
            default:
                break;
        }
        // The spawn clock restarts whatever was picked.
        spawnCounter = 0;
        candidateIndexes = null;
        System.gc();

        // Mode 2, level 3 only spawns values of 300 and up
        if ((mode == 2) && (level == 3)) {
            // Anything below defaultType + 300 is raised, e.g. a rolled 2 becomes 302.
            if (nextType < defaultType + 300) {
                nextType = defaultType + 300;
            }
        }

        if (nextType > -1) {
            return nextType;
        }
        return defaultType;
    }

    /**
     * Fills the board columns with random block types at the start of the game.
     * Tries to avoid having the same type in consecutive cells.
     */
    static final void fillBoardRandom() {
        for (int column = 0; column < 8; column++) {
            // Heights come from randomRange bounded by cellTypeCount + 1. Even columns use a lower
            // bound of 2.
            int height = GameAssets.randomRange(0, cellTypeCount + 1);

            if (column % 2 == 0) {
                height = GameAssets.randomRange(2, cellTypeCount + 1);
            }
            for (int row = 0; row < height; row++) {
                // Columns fill from row 0 without gaps, so the match scans see the board as
                // settled.
                int index = column + (row * 8);
                cells[index][9] = GameAssets.randomRange(1, maxCellType);
                if ((index - 1) >= 0) {
                    // Rerolls until the value differs from index - 1, the cell to the left; for
                    // column 0 that is the last cell of the row below. Vertical and diagonal
                    // repeats are left to buildBoard's recheck.
                    while (cells[index][9] == cells[index - 1][9]) {
                        cells[index][9] = GameAssets.randomRange(1, maxCellType);
                    }
                }
            }
        }

    }

    /**
     * Creates a new set of random blocks.
     * If full is true, generates a row of k blocks.
     * If full is false, generates the 3-block player piece.
     * @param k the number of cells in the row.
     * @param full whether to generate a full row.
     * @return a 2D array of block data.
     */
    private static final int[][] createRow(int k, boolean full) {
        int[][] blocks;
        byte pieceCount = (byte) GameAssets.randomRange(1, 4);

        if (full) {
            // Falling row: x every 12 px (buildFallingBlocks spreads this to 24), start y
            // randomRange(1, 4) * 12, state 0 so updateGame counts it as falling.
            blocks = new int[k][12];
            for (int i = 0; i < k; i++) {
                blocks[i][0] = i * 12;
                blocks[i][1] = (GameAssets.randomRange(1, 4)) * 12;
                blocks[i][9] = GameAssets.randomRange(1, maxCellType); // [9] - Cell value
                blocks[i][10] = 0;
                blocks[i][7] = 0;
                blocks[i][8] = 4;
            }
            return blocks;
        }
        // Three slots stacked upward at the preview x 107 in state 4. Slots past pieceCount stay 0
        // (empty).
        blocks = new int[3][12];

        for (int i = 0; i < 3; i++) {
            blocks[i][0] = 107;
            blocks[i][1] = 62 - (i * 12);
            blocks[i][9] = 0; // cell value
            blocks[i][10] = 4;
            blocks[i][7] = 0;
            blocks[i][8] = 4;
        }

        for (int i = 0; i < pieceCount; i++) {
            blocks[i][9] = GameAssets.randomRange(1, maxCellType);

            // Slot 1 is forced to 1, the only value that matches on this level, before the repeat
            // check below.
            if ((mode == 2) && (level == 4) && (i % 2 == 1)) {
                blocks[i][9] = 1;
            }

            // Each slot differs from the one below it.
            if (i > 0) {
                while (blocks[i][9] == blocks[i - 1][9]) {
                    blocks[i][9] = GameAssets.randomRange(1, maxCellType);
                }
            }
            if (i > 1) {
                while (blocks[i][9] == blocks[i - 1][9]) {
                    blocks[i][9] = GameAssets.randomRange(1, maxCellType);
                }
            }

            // The rolled special goes to the first slot that finds the counter above spawnPeriod,
            // and the reset keeps the other slots plain. With spawnPeriod 7 the counter must reach
            // 8.
            if (spawnCounter > spawnPeriod) {
                blocks[i][9] = rollCellType(blocks[i][9]);
                spawnCounter = 0;
            }

            // Bonus levels hand out 9, 8 and 7 once each as remaining drops below 90, 70 and 40.
            // If several thresholds are crossed at once, the same slot ends as 7 and bonusStage
            // jumps to 3.
            if ((mode == 0) && isBonusLevel()) {
                if ((remaining < 90) && (bonusStage < 1)) {
                    blocks[i][9] = 9;
                    bonusStage = 1;
                }
                if ((remaining < 70) && (bonusStage < 2)) {
                    blocks[i][9] = 8;
                    bonusStage = 2;
                }
                if ((remaining < 40) && (bonusStage < 3)) {
                    blocks[i][9] = 7;
                    bonusStage = 3;
                }
            }
        }

        // One tick per piece, not per slot.
        spawnCounter++;
        return blocks;
    }

    /**
     * Finds the landing y in the column at the given x.
     * @param x the x-coordinate to search.
     * @return the y-coordinate above the highest block of the column.
     */
    private static final int findDropY(int x) {
        int highestEmptyY = topMargin + 132;
        // Column from x, e.g. x 24 is column 2.
        int k = x / 12;
        for (int i = 0; i < 12; i++) {
            // Scanned bottom-up, so the last hit is the highest block even with gaps below it. An
            // empty column gives topMargin + 132.
            if (cells[k + (i * 8)][9] > 0) {
                highestEmptyY = cells[k + (i * 8)][1] - 12;
            }
        }

        return highestEmptyY;
    }

    /**
     * Counts how many cells are currently empty (value 0).
     * Looks at all cells in the grid.
     * @return the number of empty cells.
     */
    private static final int countEmptyCells() {
        int emptyCells = 0;
        for (int i = 0; i < 96; i++) {
            if (cells[i][9] == 0) {
                emptyCells++;
            }
        }

        return emptyCells;
    }

    /**
     * Initializes the high scores and time scores arrays.
     * Fills the score lists with descending values (800, 790, ... 720).
     */
    public static final void initHighScores() {
        if (highScores == null) {
            highScores = new int[9];
        }
        for (int i = 0; i < highScores.length; i++) {
            // Lists are kept sorted highest first, which recordScore and isAboveLastScore depend
            // on.
            highScores[i] = 800 - (i * 10);
        }
        if (timeScores == null) {
            timeScores = new int[9];
        }

        for (int i = 0; i < timeScores.length; i++) {
            timeScores[i] = 800 - (i * 10);
        }
    }

    /**
     * Finds how far a block can slide right in its row.
     * Also stores the target cell index in lastCellIndex.
     * @param startIndex the index of the sliding cell.
     * @return the x-coordinate where the slide ends.
     */
    private static final int findRunEndRight(int startIndex) {
        // Rightmost cell of the start cell's row, e.g. 21 gives 23.
        lastCellIndex = Math.abs(startIndex / 8) * 8 + 7;
        int endColumn = cells[lastCellIndex][0]; // x of the rightmost cell of the row
        int offset = lastCellIndex;
        // If the right neighbour is adjacent, not lower and filled, the block stays. Otherwise it
        // slides up to the nearest block further right.
        if ((cells[startIndex + 1][0] != (cells[startIndex][0] + 12))
                || (cells[startIndex + 1][1] > cells[startIndex][1])
                || (cells[startIndex + 1][9] <= 0)) {
            // Scanning right to left, the last hit is the nearest blocker. With none, the slide
            // ends at the row's right edge.
            for (int l = offset; l > startIndex; l--) {
                if ((cells[l][0] > (cells[startIndex][0] + 12))
                        && (cells[l][9] > 0)
                        && (cells[l][1] <= cells[startIndex][1])) {
                    // Stops one cell short of the blocker.
                    endColumn = cells[l][0] - 12;
                    lastCellIndex = l - 1;
                }
            }
            return endColumn;
        }
        endColumn = cells[startIndex][0];
        // No slide: lastCellIndex is the cell itself.
        lastCellIndex = startIndex;
        return endColumn;
    }

    /**
     * Finds how far a block can slide left in its row.
     * Also stores the target cell index in lastCellIndex.
     * @param startIndex the index of the sliding cell.
     * @return the x-coordinate where the slide ends.
     */
    private static final int findRunEndLeft(int startIndex) {
        // Leftmost cell of the row, e.g. 21 gives 16.
        lastCellIndex = Math.abs(startIndex / 8) * 8;
        int lastX = cells[lastCellIndex][0]; // x of the leftmost cell of the row
        int offset = lastCellIndex;
        if ((cells[startIndex - 1][0] != (cells[startIndex][0] - 12))
                || (cells[startIndex - 1][1] > cells[startIndex][1])
                || (cells[startIndex - 1][9] <= 0)) {
            // Scanning left to right, the last hit is the nearest blocker on the left. With none,
            // the slide ends at the row's left edge.
            for (int l = offset; l < startIndex; l++) {
                if ((cells[l][0] < (cells[startIndex][0] - 12))
                        && (cells[l][9] > 0)
                        && (cells[l][1] <= cells[startIndex][1])) {
                    lastX = cells[l][0] + 12;
                    lastCellIndex = l + 1;
                }
            }
            return lastX;
        }
        lastX = cells[startIndex][0];
        lastCellIndex = startIndex;
        return lastX;
    }

    /**
     * Checks if a score is higher than the lowest value in the list.
     * @param currentScore the current score to compare.
     * @param scores the list of high scores.
     * @return true if the current score is higher than the lowest in the list.
     */
    private static final boolean isAboveLastScore(int currentScore, int[] scores) {
        // Strictly greater, so equalling the lowest entry does not qualify.
        if (currentScore > scores[scores.length - 1]) {
            return true;
        }
        return false;
    }

    /**
     * Checks if a new score is higher than the top score while the popup has not been shown yet.
     * @param newScore the new score to compare.
     * @param scoreList the list of top scores.
     * @return true if the new score is higher than the highest in the list and fadeTimer is 0.
     */
    private static final boolean isNewBest(int newScore, int[] scoreList) {
        if (newScore > scoreList[0] && fadeTimer == 0) {
            return true;
        }
        return false;
    }

    /**
     * Initializes a new game session.
     * Sets speed and difficulty, loads the level, builds the board
     * and spawns the first pieces.
     */
    public static final void startGame() {
        showPopup = false;
        dropSpeed = 2;
        delayLimit = 12;
        stageBonus = 0;
        emptyBonus = 0;
        System.out.println("Difficulty " + difficulty);
        // In mode 0, play past level 20 starts over at level 1 one difficulty higher. This wrap
        // never raises difficulty past 3.
        if ((level > 20) && (mode == 0)) {
            level = 1;
            if (difficulty < 3) {
                difficulty++;
            }
        }
        // Difficulty 1 gives speed 2 and delay 12, 2 gives 4 and 8, 3 gives 8 and 4. loadLevel
        // sets 8 and 0 for difficulty 4.
        if (difficulty == 2) {
            dropSpeed = 4;
            delayLimit = 8;
        }
        if (difficulty == 3) {
            dropSpeed = 8;
            delayLimit = 4;
        }
        if (delayLimit < 1) {
            delayLimit = 1;
        }

        // Modes 1 and 2 play at difficulty 1, set before cellTypeCount is derived below.
        if (mode == 1) {
            difficulty = 1;
            level = 1;
        }

        if (mode == 2) {
            difficulty = 1;
            stageCount = 1;
        }

        comboLevel = 0;
        // Any nonzero state here makes the match scans in buildBoard report runs instead of
        // flagging them. loadLevel may still change it to 6.
        state = 1;

        if (isSpecial && (level > 5)) {
            state = 7;
        }

        gameOver = false;
        fastDrop = false;
        rowsShifting = false;
        hasFallingBlocks = false;
        bonusStage = 0;

        // Random column x, a multiple of 12.
        playerX = GameAssets.randomRange(0, 8) * 12;
        playerY = 132;
        minHorizRun = 3;
        minVertRun = 3;
        minDiagRun = 3;
        maxCellType = 5;
        hudTick = 0;
        spawnCounter = 0;
        blocksLost = 0;
        // E.g. difficulty 1 gives 4, which bounds the starting column heights.
        cellTypeCount = (byte) (3 + difficulty);
        targetCell = -1;
        timeLeft = 30;
        timeSeconds = 30;
        nextTickTime = System.currentTimeMillis() + 1000L;
        fourBonusCount = 0;
        fiveBonusCount = 0;
        // Order matters. loadLevel sets the value range and flags used by the fill and the pieces,
        // buildBoard creates nextPieces, and spawnPlayerPieces promotes them.
        loadLevel();
        buildBoard();
        spawnPlayerPieces();
    }

    /**
     * Builds a board and fills it with random block types.
     * Refills until the board has no matches.
     * Also generates the next piece preview.
     */
    private static final void buildBoard() {
        // The arrays are created once and reused until clearGame drops them.
        if (cells == null) {
            cells = new int[96][20]; // create new board
        }

        if (playerPieces == null) {
            playerPieces = new int[3][20];
        }

        if (nextPieces == null) {
            nextPieces = new int[3][20];
        }
        if (cellStates == null) {
            cellStates = new byte[96];
        }
        // Refills until no run reaches the level's minimum length. This works only because state
        // is nonzero here, so the scans return the first run instead of flagging it.
        resetBoard();
        fillBoardRandom();

        // Ensure the board has no matches at start
        while (findHorizontalMatch() > 0
                || findVerticalMatch() > 0 || findDiagonalMatch() > 0) {
            resetBoard();
            fillBoardRandom();
        }
        nextPieces = createRow(3, false);

    }

    /**
     * Starts the slide of a 701-706 or 1101-1106 block.
     * Values above 1100 slide right, the others slide left.
     * @param referenceIndex the index of the sliding cell in the grid.
     */
    private static final void setSlideTarget(int referenceIndex) {
        if (cells[referenceIndex][9] > 1100) {
            // Values above 1100 slide right, the rest left. [6] gets the end x and lastCellIndex
            // the destination cell.
            cells[referenceIndex][6] = findRunEndRight(referenceIndex);
        } else {
            cells[referenceIndex][6] = findRunEndLeft(referenceIndex);
        }

        // [2] keeps the home x that updateGame restores.
        cells[referenceIndex][2] = cells[referenceIndex][0];
        cells[referenceIndex][10] = 11; // slide is running
    }

    /**
     * Checks that the column left of x holds no block at or above y.
     * @param x the x-coordinate of the piece.
     * @param y the y-coordinate of the piece.
     * @return true if the piece may move left.
     */
    private static final boolean isClearLeft(int x, int y) {
        for (int k = 0; k < 96; k++) {
            // Smaller y is higher, so only blocks level with or above the piece's bottom part stop
            // it; lower blocks do not.
            if (cells[k][1] <= y && cells[k][0] == x - 12 && cells[k][9] > 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Checks whether two cells match along the given direction.
     * @param index1 the index of the first cell.
     * @param index2 the index of the second cell.
     * @param matchConnect 1 = same row, 2 = same column, 3 = diagonal.
     * @return true if the cells match.
     */
    private static final boolean canMatch(int index1, int index2, int matchConnect) {
        // Horizontal: both cells must be in the same row
        if (matchConnect == 1 && cells[index1][1] != cells[index2][1]) {
            return false;
        }
        // Vertical: both cells must be in the same column
        if (matchConnect == 2 && cells[index1][0] != cells[index2][0]) {
            return false;
        }
        // Diagonal: cells must differ in both row and column
        if (matchConnect == 3 && (cells[index1][1] == cells[index2][1]
                || cells[index1][0] == cells[index2][0])) {
            return false;
        }

        // Mode 2, level 4: only value 1 blocks match
        if (mode == 2 && level == 4) {
            if (cells[index1][9] != 1 || cells[index2][9] != 1) {
                return false;
            }
        }

        // Empty cells never match
        if (cells[index1][9] == 0 || cells[index2][9] == 0) {
            return false;
        }
        // 1000 fills the board during game over and never matches.
        if (cells[index1][9] == 1000 || cells[index2][9] == 1000) {
            return false;
        }
        if (cells[index1][9] == 600 || cells[index2][9] == 600) {
            return false;
        }
        // Directly matching
        if (cells[index1][9] == cells[index2][9]) {
            return true;
        }
        // Value 200 matches anything
        if (cells[index1][9] == 200) {
            // 200 matches any value not excluded above.
            return true;
        }
        if (cells[index2][9] == 200) {
            return true;
        }
        if (cells[index1][9] == 800 && cells[index2][9] == 4) {
            return true;
        }
        if (cells[index2][9] == 800 && cells[index1][9] == 4) {
            return true;
        }
        // Values that differ by exactly 300, 400, 500 or 900 match, pairing a special with its
        // plain type, e.g. 302 with 2.
        if (cells[index1][9] - 300 != cells[index2][9]
                && cells[index2][9] - 300 != cells[index1][9]) {
            if (cells[index1][9] - 400 != cells[index2][9]
                    && cells[index2][9] - 400 != cells[index1][9]) {
                if (cells[index1][9] - 500 != cells[index2][9]
                        && cells[index2][9] - 500 != cells[index1][9]) {
                    if (cells[index1][9] - 900 != cells[index2][9]
                            && cells[index2][9] - 900 != cells[index1][9]) {
                        if (cells[index1][9] - 300 == cells[index2][9] - 300) {
                            return true;
                        }
                        if (cells[index1][9] - 400 == cells[index2][9] - 400) {
                            return true;
                        }
                        if (cells[index1][9] - 500 == cells[index2][9] - 500) {
                            return true;
                        }
                        if (cells[index1][9] - 900 == cells[index2][9] - 900) {
                            return true;
                        }
                        // Two specials match when both reduce to the same type, e.g. 503 with 303,
                        // or 302 with 902.
                        if (cells[index1][9] - 500 == cells[index2][9] - 300
                                || cells[index2][9] - 500 == cells[index1][9] - 300) {
                            return true;
                        }
                        if (cells[index1][9] - 500 == cells[index2][9] - 400
                                || cells[index2][9] - 500 == cells[index1][9] - 400) {
                            return true;
                        }
                        if (cells[index1][9] - 500 == cells[index2][9] - 900
                                || cells[index2][9] - 500 == cells[index1][9] - 900) {
                            return true;
                        }
                        if (cells[index1][9] - 300 == cells[index2][9] - 400
                                || cells[index2][9] - 300 == cells[index1][9] - 400) {
                            return true;
                        }
                        if (cells[index1][9] - 300 == cells[index2][9] - 900
                                || cells[index2][9] - 300 == cells[index1][9] - 900) {
                            return true;
                        }
                        if (cells[index1][9] - 400 == cells[index2][9] - 900
                                || cells[index2][9] - 400 == cells[index1][9] - 900) {
                            return true;
                        }
                        if (cells[index1][9] >= 7 && cells[index1][9] <= 9) {
                            return false;
                        }
                        if (cells[index1][9] >= 7 && cells[index1][9] <= 9) {
                            return false;
                        }
                    } else {
                        return true;
                    }
                } else {
                    return true;
                }
            } else {
                return true;
            }
        } else {
            return true;
        }
        return false;
    }

    /**
     * Moves the player piece left or right.
     * Prevents movement if there's no space or if the piece is not dropping.
     * @param direction direction to move (0 = left, 1 = right).
     */
    private static final void movePlayer(byte direction) {
        // Only a dropping (0) or waiting (1) piece moves, and x stays within 0-84.
        if (playerPieces[0][10] == 0 || playerPieces[0][10] == 1) {
            switch (direction) {
                case 0: // Left
                    if (playerPieces[0][0] > 0 && isClearLeft(playerPieces[0][0], playerPieces[0][1])) {
                        for (int i = 0; i < playerPieces.length; i++) {
                            playerPieces[i][0] -= 12; // Move left
                        }
                    }
                    break;

                case 1: // Right
                    if (playerPieces[0][0] < 84 && isClearRight(playerPieces[0][0], playerPieces[0][1])) {
                        for (int i = 0; i < playerPieces.length; i++) {
                            playerPieces[i][0] += 12; // Move right
                        }
                    }
                    break;
                default:
                    break;
            }
        }

        // draw cell pointer
        playerX = playerPieces[0][0];
    }

    /**
     * Renders the current screen.
     * @param g the graphics object used for drawing.
     */
    public static final void paint(Graphics g) {
        // setScreen sets this flag on every call.
        if (!drawEnabled) {
            return;
        }
        switch (screenState) {
            case 0: // Loading screen
                g.setColor(0);
                g.fillRect(0, 0, 132, 176);

                // Progress bar
                g.setClip(66 - loadingImage.getWidth() / 2, 80, 99, 16);
                // The image holds two 16-px strips. The first is drawn in full, then the second,
                // drawn 16 px higher, shows through a clip loadingWidth wide.
                g.drawImage(loadingImage, 66 - loadingImage.getWidth() / 2, 80, 0);

                g.setClip(66 - loadingImage.getWidth() / 2, 80, loadingWidth, 16);
                g.drawImage(loadingImage, 66 - loadingImage.getWidth() / 2, 64, 0);
                return;

            case 1: // Title image
                g.setColor(0xffffff);

                if (inverted) {
                    g.setColor(0x5a2800);
                }

                g.fillRect(0, 0, 132, 176);
                g.drawImage(titleImage, 66, 88, Graphics.HCENTER | Graphics.VCENTER);
                return;

            case 2:
                GameAssets.drawScreen(g);
                return;

            case 3: // Draw gameplay or overlays depending on state
                if (!paused) {
                    switch (state) {
                        case 0: // Main game
                            if (!paused) {
                                render(g);
                            } else {
                                GameAssets.drawScreen(g);
                            }
                            // images[16] covers the play screen and is drawn last.
                            g.drawImage(GameAssets.images[16], 0, 0, 0);
                            break;

                        case 1: // Stage instructions screen
                            drawStageTitle(g);
                            break;

                        case 2: // Stage result popup
                            drawStageResult(g);
                            break;

                        case 3:
                            drawBackdrop(g);
                            break;

                        case 6:
                            drawLevelPanel(g);
                            break;

                        case 7:
                            drawResultPanel(g);
                            break;
                        default:
                            break;
                    }
                }
                GameCanvas.setScreenClip(g);
                return;

            case 4: // game over
                drawShadowText(g, "Game Over");
                break;

            case 6:
                g.setColor(0xffffff);
                g.fillRect(0, 0, 132, 176);
                g.drawImage(transitionImage, 66, 88, Graphics.HCENTER | Graphics.VCENTER);
                return;

            case 7:
                g.setColor(0);
                g.fillRect(0, 0, 132, 176);
                g.drawImage(splashImage, 66, 88, Graphics.HCENTER | Graphics.VCENTER);
                return;
            default:
                break;
        }
    }

    /**
     * Draws a group of cells to the screen.
     * Iterates through the array and draws each non-null cell using drawCell().
     * @param g The graphics context used for drawing.
     * @param cellArray A 2D array containing the cell data to be drawn.
     */
    public static final void drawCells(Graphics g, int[][] cellArray) {
        for (int i = 0; i < cellArray.length; i++) {
            if (cellArray[i] == null) {
                continue;
            }
            // [10] states: 0 dropping, 1 waiting, 2 match pulse, 4 preview, 5 falling off, 6 idle,
            // 7 drop one row, 8 flame, 9 row fly-out, 10 column fly-out, 11 slide.
            switch (cellArray[i][10]) {

                // Plain drawing
                case 0:
                case 1:
                case 4:
                case 5:
                case 6:
                case 7:
                case 12:
                    drawCell(g, cellArray[i], i, cellArray.length);
                    break;

                // Match pulsation animation
                case 2:
                    // [7] advances only when the cell is drawn, so these animations progress with
                    // rendering. After 17 drawn frames the matched block becomes state 5 and falls
                    // off from its current y.
                    if (cellArray[i][7] > 16) {
                        cellArray[i][3] = cellArray[i][1];
                        cellArray[i][10] = 5;
                        cellArray[i][7] = 0;
                    } else {
                        // The block shows on counts 4-7 and 12-15, blinking under the pulse.
                        if (cellArray[i][7] >= 4 && cellArray[i][7] <= 7 || cellArray[i][7] >= 12 && cellArray[i][7] <= 15) {
                            drawCell(g, cellArray[i], i, cellArray.length);
                        }
                        drawAnimatedCell(g, cellArray[i][0], cellArray[i][1], cellArray[i][10]);
                        cellArray[i][7]++; // add to draw count
                    }
                    break;

                case 8: // Flame animation
                    // The flame lasts 17 drawn frames with the block visible, then the block falls
                    // off.
                    if (cellArray[i][7] > 16) {
                        cellArray[i][3] = cellArray[i][1];
                        cellArray[i][10] = 5;
                        cellArray[i][7] = 0;
                    } else {
                        drawCell(g, cellArray[i], i, cellArray.length);
                        drawAnimatedCell(g, cellArray[i][0], cellArray[i][1], cellArray[i][10]);
                        cellArray[i][7]++; // add to draw count
                    }
                    break;

                // Blinking before the block flies out
                case 9: // Horizontal
                case 10: // Vertical
                    // After the blink the block is drawn steadily, and updateGame moves it once
                    // [7] passes 16.
                    if (cellArray[i][7] > 16) {
                        drawCell(g, cellArray[i], i, cellArray.length);
                    } else {
                        if (cellArray[i][7] >= 4 && cellArray[i][7] <= 7 || cellArray[i][7] >= 12 && cellArray[i][7] <= 15) {
                            drawCell(g, cellArray[i], i, cellArray.length);
                        }
                        drawAnimatedCell(g, cellArray[i][0], cellArray[i][1], cellArray[i][10]);
                        cellArray[i][7]++; // add to draw count
                    }
                    break;
                // Block in movement
                case 11:
                    drawCell(g, cellArray[i], i, cellArray.length);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Saves the records and pauses the game, showing screen 6.
     */
    public static final void pauseGame() {
        // Records are saved on every call, even when already paused.
        GameAssets.saveRecord();

        if (!paused) {
            // resumeGame uses this to add the paused span.
            gameTimestamp = System.currentTimeMillis();
            paused = true;

            GameAssets.setScreen((short) 6);
            // This also sets nextScene 2, which is read only after the game loop ends.
            setScreen(2, 2, false);
        }
    }

    /**
     * Saves the records and pauses the game, showing screen 19.
     */
    public static final void startBonusMode() {
        // Same as pauseGame but opens screen 19. checkTripleStack calls it.
        GameAssets.saveRecord();

        if (!paused) {
            gameTimestamp = System.currentTimeMillis();
            paused = true;

            GameAssets.setScreen((short) 19);
            setScreen(2, 2, false);
        }
    }

    /**
     * Draws a white text with a black text under for better visibility.
     *
     * @param g The graphics context used for drawing.
     * @param text The content text string.
     */
    public static final void drawShadowText(Graphics g, String text) {

        // Set text color to black
        g.setColor(0);
        // The black copy sits one pixel up and left of the white one.
        g.drawString(text, 5, 5, 0);

        // Set text color to white
        g.setColor(0xffffff);
        g.drawString(text, 6, 6, 0); // Draw white text with one pixel shift
    }

    /**
     * Resets the game state and returns to the main menu scene.
     * Clears current game data, records the score in mode 0,
     * resets score and level and prepares a fresh game.
     */
    public static final void restartGame() {
        clearGame();
        // The score is recorded before it is reset.
        if (mode == 0) {
            recordScore(score);
        }
        fadeTimer = 0;
        score = 0;
        level = 1; // start from the first level

        startGame();
        resetPanels();
        nextScene = 2;
        // Ends the game loop, which then frees the new board and returns to the menu.
        sceneRunning = false;

    }

    /**
     * Updates the player's landing limit from the column below it.
     */
    private static final void updatePlayerLimit() {
        int landingY = topMargin + 132;
        int column = playerPieces[0][0] / 12;
        for (int h = 0; h < 12; h++) {
            // Scanned bottom-up, so the last hit is the grid row just below the piece. E.g. y 40
            // with topMargin 11 gives 47. Blocks are not considered.
            if (playerPieces[0][1] < cells[column + (h * 8)][1]) {
                landingY = cells[column + (h * 8)][1];
            }
        }
        for (int k = 0; k < playerPieces.length; k++) {
            // The parts above the bottom one get targets 12 px apart.
            playerPieces[k][4] = landingY - (k * 12);
        }
    }

    /**
     * Clears all message strings and resets their positions.
     */
    private static final void clearMessages() {
        for (int i = 0; i < messages.length; i++) {
            messages[i] = "";
        }
        for (int i = 0; i < messagePos.length; i++) {
            messagePos[i][0] = 0;
            messagePos[i][1] = 0;
        }
    }

    /**
     * Panels return to y -140 above the screen and the text to its top.
     */
    public static final void resetPanels() {
        bonusPanelX = 1;
        bonusPanelY = -140;
        titlePanelX = 1;
        titlePanelY = -140;
        panelX = 1;
        panelY = -140;
        resultPanelX = 1;
        textScroll = 0;
    }

    /**
     * Checks that the column right of x holds no block at or above y.
     * @param x the x-coordinate of the piece.
     * @param y the y-coordinate of the piece.
     * @return true if the piece may move right.
     */
    private static final boolean isClearRight(int x, int y) {
        for (int k = 0; k < 96; k++) {
            if ((cells[k][1] <= y) && (cells[k][0] == x + 12) && (cells[k][9] > 0)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Rotates the values of the player's blocks.
     */
    private static final void rotatePieces() {
        GameAssets.queueSound(4);
        // swapMode counts nonempty parts, and only values move. A one-part piece just plays the
        // sound.
        switch (swapMode) {
            // two blocks: swap them
            case 2: {
                int temp = playerPieces[0][9];
                playerPieces[0][9] = playerPieces[1][9];
                playerPieces[1][9] = temp;
                return;
            }

            // three blocks: rotate them
            case 3: {
                // Values move down one part, and the bottom value goes on top.
                int temp = playerPieces[0][9];
                playerPieces[0][9] = playerPieces[1][9];
                playerPieces[1][9] = playerPieces[2][9];
                playerPieces[2][9] = temp;
                break;
            }
            default:
                break;
        }
    }

    /**
     * Marks all blocks in the row at the given y to fly out horizontally.
     * Blocks at or left of the reference cell fly left, the others right.
     * @param y the y-coordinate of the row to clear.
     * @param index the reference cell index.
     */
    private static final void dropRowBlocks(int y, int index) {
        for (byte m = 0; m < 96; m++) {
            if ((cells[m][9] <= 0) || (cells[m][1] != y)) {
                continue;
            }
            // Blocks at or left of the reference fly to x -12, the rest to 132.
            if (cells[m][0] <= cells[index][0]) {
                cells[m][6] = -12;
            } else {
                cells[m][6] = 132;
            }

            // [2] keeps the home x that updateGame restores.
            cells[m][2] = cells[m][0];
            // resolveMatches turns state 6 into animation state 9, the row fly-out.
            cellStates[m] = 6;
        }

    }

    public static final void runLoop() {
        gameCanvas = Incadia.s_gameCanvas;
        running = true;
        setScreen(0, 0, false);
        // Each pass runs the scene in nextScene, so a scene that leaves it unchanged runs again.
        while (true) {

            if (!running) {
                drawEnabled = false;
                GameAssets.unloadAll(); // release all resources
                return;
            }

            switch (nextScene) {
                case 0: // Loading screen
                    try {
                        loadingImage = Image.createImage("/loading.png");
                    } catch (Exception e) {
                    }

                    drawEnabled = true;
                    loadingWidth = 0;

                    // The canvas runs on its own thread while loadAll works.
                    Thread thread = new Thread(gameCanvas);
                    thread.setPriority(Thread.MAX_PRIORITY);

                    thread.start();

                    GameAssets.loadAll();

                    // The else branch needs loadAll to have raised loadingWidth to the image
                    // width. Otherwise the bar is shown full and scene 0 runs again.
                    if (loadingWidth < loadingImage.getWidth()) {
                        loadingWidth = loadingImage.getWidth();
                    } else {
                        setScreen(6, 6, false);
                        gameCanvas.m_running = false;
                        // Busy-waits until the canvas thread has seen m_running false.
                        while (thread.isAlive()) {
                        }
                        loadingImage = null;
                        System.gc();
                    }

                    // Images load in slices: 0-3 here, 3-7 after scene 6, 7-9 after scene 7, the
                    // rest after scene 1.
                    GameAssets.loadImages(0, 3);
                    break;

                case 1: // Title image
                    try {
                        titleImage = Image.createImage("/dm.png");
                    } catch (Exception e) {
                    }

                    // Each image screen holds for 1 s. The order is scene 0, 6, 7, 1, then the
                    // menu.
                    long menuTime = System.currentTimeMillis() + 1000L;
                    setScreen(-1, 1, true);
                    while (gameCanvas.m_currentTime < menuTime) {
                        gameCanvas.waitForNextFrame();
                        gameCanvas.refresh();
                    }
                    initHighScores();
                    setScreen(2, 2, false);
                    titleImage = null;
                    System.gc();
                    GameAssets.loadImages(9, GameAssets.imageCount);
                    break;

                case 2: // Main menu loop
                    sceneRunning = true;
                    drawEnabled = true;
                    GameAssets.resetState();
                    GameAssets.setScreen((short) 0);
                    GameAssets.stopSounds();
                    GameAssets.queueSound(2);
                    GameAssets.loadRecord();
                    // Saved counters are narrowed to bytes.
                    bestEasy = (byte) GameAssets.savedBestEasy;
                    bestNormal = (byte) GameAssets.savedBestNormal;
                    bestHard = (byte) GameAssets.savedBestHard;
                    bestExpert = (byte) GameAssets.savedBestExpert;
                    flagCount = (byte) GameAssets.savedFlagCount;
                    tokenCount = (byte) GameAssets.savedTokenCount;

                    // Runs until sceneRunning is cleared elsewhere. Frames are processed only
                    // while the canvas is visible.
                    while (sceneRunning) {
                        if (GameCanvas.m_visible) {
                            gameCanvas.waitForNextFrame();
                            GameCanvas.updateKeys();
                            GameAssets.playPending();
                            GameAssets.handleInput();
                            gameCanvas.refresh();
                        }
                    }
                    gameCanvas.refresh();
                    System.gc();
                    System.gc();
                    System.gc();
                    System.gc();
                    break;

                case 3: // Main gameplay loop
                    GameAssets.stopSounds();
                    sceneRunning = true;
                    startGame();
                    do {
                        try {
                            // While hidden, the loop sleeps 100 ms per pass.
                            if (!GameCanvas.m_visible) {
                                try {
                                    Thread.sleep(100L);
                                } catch (Exception e) {
                                }
                            } else {
                                gameCanvas.waitForNextFrame();
                                GameCanvas.updateKeys();

                                if (!paused) {
                                    handleInput();
                                    // updateGame also runs in state 2, where the game-over drop
                                    // finishes.
                                    if ((state == 0) || (state == 2)) {
                                        try {
                                            updateGame();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                } else {
                                    GameAssets.handleInput();
                                }
                                GameAssets.playPending();
                                drawEnabled = true;
                                gameCanvas.refresh();
                            }
                        } catch (Exception e) {
                        }
                    } while (sceneRunning);

                    // Unpausing adds the pause span before the board is freed.
                    if (paused) {
                        resumeGame();
                    }
                    clearGame();
                    setScreen(2, 2, false);
                    break;

                case 4: // Timed screen, skippable
                    long timeOut = System.currentTimeMillis() + 6000L;
                    drawEnabled = true;
                    while (gameCanvas.m_currentTime < timeOut) {
                        gameCanvas.waitForNextFrame();
                        gameCanvas.refresh();
                        // Each frame with fire down takes 3 s off, so two such frames end the 6-s
                        // screen.
                        if (GameCanvas.isAnyKeyDown(GameCanvas.keyGroupFire)) {
                            timeOut -= 3000L;
                        }
                    }
                    paused = false;
                    setScreen(2, 2, false);
                    break;

                case 6: // "snowstep" image screen
                    try {
                        transitionImage = Image.createImage("/snowstep.png");
                    } catch (Exception e) {
                    }
                    long transition = System.currentTimeMillis() + 1000L;
                    setScreen(-1, 6, true);
                    while (gameCanvas.m_currentTime < transition) {
                        gameCanvas.waitForNextFrame();
                        gameCanvas.refresh();
                    }
                    setScreen(7, 7, false);
                    transitionImage = null;
                    System.gc();
                    GameAssets.loadImages(3, 7);
                    break;

                case 7: // "mgd_s" image screen
                    try {
                        splashImage = Image.createImage("/mgd_s.png");
                    } catch (Exception e) {
                    }
                    long splashTime = System.currentTimeMillis() + 1000L;
                    setScreen(-1, 7, true);
                    while (gameCanvas.m_currentTime < splashTime) {
                        gameCanvas.waitForNextFrame();
                        gameCanvas.refresh();
                    }
                    setScreen(1, 1, false);
                    splashImage = null;
                    System.gc();
                    GameAssets.loadImages(7, 9);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Inserts the score into the high scores (mode 0) or time scores (mode 1) list if it qualifies.
     * Only applies if it's better than the current lowest score.
     * @param newScore the new score to check.
     */
    private static final void recordScore(int newScore) {

        if (mode == 0) {
            // Entries from the end that the score equals or beats move down one place, and the
            // score goes above them. E.g. 765 into 800..720 lands at index 4 and 720 drops off.
            if (newScore > highScores[highScores.length - 1]) {
                insertIndex = highScores.length - 1;
                while ((insertIndex >= 0) && (score >= highScores[insertIndex])) {
                    if (insertIndex != 0) {
                        highScores[insertIndex] = highScores[insertIndex - 1];
                    }
                    insertIndex--;
                }
                insertIndex++;
                highScores[insertIndex] = score;
                GameAssets.saveRecord();
            }
        } else if (mode == 1) {
            if (newScore > timeScores[timeScores.length - 1]) {
                insertIndex = timeScores.length - 1;
                while ((insertIndex >= 0) && (score >= timeScores[insertIndex])) {
                    if (insertIndex != 0) {
                        timeScores[insertIndex] = timeScores[insertIndex - 1];
                    }
                    insertIndex--;
                }
                insertIndex++;
                timeScores[insertIndex] = (short) score;
                GameAssets.saveRecord();
            }
        }
    }

    /**
     * Loads a level based on the selected game mode.
     * Sets up match rules, targets, and special level features.
     */
    private static final void loadLevel() {
        // A special is rolled once the spawn counter passes this.
        spawnPeriod = 7;

        if (mode == 1) {
            minHorizRun = 3;
            minVertRun = 3;
            minDiagRun = 3;
            remaining = (short) (20 + (level - 1));
            for (int i = 0; i < levelFlags.length - 1; i++) {
                levelFlags[i] = 0; // Reset all feature flags
            }

            timedLevel = false;
            bonusAwarded = false;

            // maxCellType rises after levels 6 and 17, widening the range of rolled types.
            if (level > 6) {
                maxCellType = 6;
            }

            if (level > 17) {
                maxCellType = 7;
            }

            timeLeft = 45;
            timeSeconds = timeLeft;
            return;
        }
        if (mode == 0) {
            // Progress counters on levels 5, 10 and 15
            if ((level == 5 || level == 10 || level == 15) && !levelReached) {
                if (difficulty == 1 && bestEasy < 3) {
                    bestEasy++;
                }

                if (difficulty == 2 && bestNormal < 3) {
                    bestNormal++;
                }

                if (difficulty == 3 && bestHard < 3) {
                    bestHard++;
                }

                if (difficulty == 4 && bestExpert < 3) {
                    bestExpert++;
                }

                state = 6;
                GameAssets.saveRecord();
            }

            // Indexed by level - 1, e.g. level 3 needs 125 blocks.
            remaining = levelTimes[level - 1];

            // Difficulty 4 adds 50 blocks, the widest start heights, top speed and no step delay.
            if (difficulty == 4) {
                remaining += 50;
                cellTypeCount = 8;
                dropSpeed = 8;
                delayLimit = 0;
            }

            for (int i = 0; i < levelFlags.length - 1; i++) {
                levelFlags[i] = 0; // Reset all feature flags
            }

            timedLevel = false;

            if (level > 6) {
                maxCellType = 6;
            }

            if (level > 17) {
                maxCellType = 7;
            }

            minHorizRun = 3;
            minVertRun = 3;
            minDiagRun = 3;

            if (isBonusLevel()) {
                levelFlags[1] = 1;
            } else {
                levelFlags[1] = 0;
            }

            // Flags read by rollCellType: 0 wildcard on levels 2, 3 and 6+; 2 row clearers on 4
            // and 6+; 3 type award on 5+; 5 value 600 on 9+; 6 sliders on 10+; 7 column clearers
            // on 12+; 8 falling rows on 14+. Index 9 (800) is never set.
            if ((level > 1) && (level != 4) && (level != 5)) {
                levelFlags[0] = 1;
            }

            if ((level > 3) && (level != 5)) {
                levelFlags[2] = 1;
            }

            if (level > 11) {
                levelFlags[7] = 1;
            }

            if (level > 4) {
                levelFlags[3] = 1;
            }

            if (level > 8) {
                levelFlags[5] = 1;
            }

            if (level > 9) {
                levelFlags[6] = 1;
            }

            if (level > 13) {
                levelFlags[8] = 1;
            }

            // timedLevel only picks the instruction layout in drawStageTitle. Levels 1, 6, 11, 15,
            // 16, 19 and 20 use the other one.
            if ((level != 1) && (level != 6) && (level != 11) && (level != 15) && (level != 16) && (level != 19) && (level != 20)) {
                timedLevel = true;
            }

            bonusAwarded = false;
            return;
        }
        if (mode == 2) {
            minHorizRun = 3;
            minVertRun = 3;
            minDiagRun = 3;
            // Mode 2 keeps its level across stages, and each stage asks for one more block.
            remaining = (short) (20 + (stageCount - 1));
            pointsToTarget = targetScores[level - 1];
            targetReached = false;
            for (int i = 0; i < levelFlags.length - 1; i++) {
                levelFlags[i] = 0; // Reset all feature flags
            }
            timedLevel = false;
            bonusAwarded = false;

            // Level 1 needs runs of 4 in every direction.
            if (level == 1) {
                minHorizRun = 4;
                minVertRun = 4;
                minDiagRun = 4;
                return;
            }

            // Only horizontal runs can reach the minimum
            if (level == 2) {
                minHorizRun = 3;
                // 96 can never be reached, leaving horizontal runs only.
                minVertRun = 96;
                minDiagRun = 96;
                return;
            }

            if (level == 3) {
                for (int i = 0; i < levelFlags.length - 1; i++) {
                    levelFlags[i] = 0; // Reset all feature flags
                }

                minHorizRun = 3;
                minVertRun = 3;
                minDiagRun = 3;
                // Specials come every few pieces and only as row or column clearers.
                spawnPeriod = 2;
                levelFlags[0] = 0;
                levelFlags[2] = 1;
                levelFlags[7] = 1;
                return;
            }

            if (level == 4) {
                minHorizRun = 3;
                // Level 4 asks for fewer blocks per stage.
                remaining = (short) (10 + (stageCount - 1));
                return;
            }

            if (level == 5) {
                // Level 5 needs runs of 5.
                minHorizRun = 5;
                minVertRun = 5;
                minDiagRun = 5;
            }
        }
    }

    /**
     * Moves the next piece into play and creates a new preview piece.
     */
    private static final void spawnPlayerPieces() {
        swapMode = 0;
        // The preview becomes the live piece, and a new preview is made.
        playerPieces = nextPieces;
        nextPieces = createRow(3, false);
        for (int i = 0; i < playerPieces.length; i++) {
            if (playerPieces[i][9] > 0) {
                // swapMode counts nonempty parts for rotatePieces.
                swapMode++;
            }
            playerPieces[i][0] = playerX;
            // Parts start at y 0, -12 and -24, above the board, with a first step target 12 px
            // lower.
            playerPieces[i][1] = 0 - i * 12;
            playerPieces[i][4] = playerPieces[i][1] + 12;
            playerPieces[i][11] = playerPieces[i][1];
            playerPieces[i][10] = 0;
        }
        // The combo survives only while each new piece finds a run. An unsettled board makes
        // resolveMatches return 0, which also resets it.
        if (resolveMatches() == 0) {
            comboLevel = 0;
        }
    }

    /**
     * Checks whether the cell value lies in the range offset + 1 to offset + 4.
     */
    private static final boolean isInRange(int index, int offset) {
        if (cells[index][9] - offset > 0 && cells[index][9] - offset <= 4) {
            return true;
        }
        return false;
    }

    /**
     * Scans the board for values 7, 8 and 9 stacked in a column, 7 on top.
     * If found, flags them, counts it and pauses the game.
     */
    private static final void checkTripleStack() {
        for (byte i = 0; i < 96; i++) {
            // i >= 16 keeps i - 16 on the board. The first stack found is flagged and the scan
            // stops.
            if ((i >= 16) && (cells[i][9] == 7)) {
                if (cells[i - 8][9] == 8) {
                    if (cells[i - 16][9] == 9) {
                        cellStates[i] = 7;
                        cellStates[i - 8] = 7;
                        cellStates[i - 16] = 7;
                        flagCount++;
                        GameAssets.saveRecord();
                        // Pauses play on the bonus screen.
                        startBonusMode();
                        return;
                    }
                }
            }
        }
    }

    /**
     * Bonus levels are 3, 8, 13, 17 and 19.
     */
    private static final boolean isBonusLevel() {
        if ((level != 3) && (level != 8) && (level != 13) && (level != 17) && (level != 19)) {
            return false;
        }
        return true;
    }

    /**
     * Resumes the game from a paused state.
     * Restores game state and switches screen to gameplay.
     */
    public static final void resumeGame() {
        paused = false; // Unpause
        if (pausedTimeMillis != -1L) { // Track pause time
            pausedTimeMillis += System.currentTimeMillis() - gameTimestamp;
        }
        setScreen(3, 3, false); // Set state to gameplay
    }

    /**
     * Updates the game state every frame.
     * Handles movement, timers, falling blocks, match checks, and game over.
     */
    public static final void updateGame() {

        // The piece's state is read once, so a state set this frame acts on the next.
        int beforeState = playerPieces[0][10];

        if (!gameOver) {
            // Refreshes the landing y of the piece and the falling row before anything moves.
            computeDropLimit();

            // Mode 0 ends when no blocks remain to clear
            if (mode == 0 && remaining < 1) {
                // gameOver starts the fill sequence in render, which leads to the stage result.
                remaining = 0;
                if (!gameOver) {
                    // Counted before the fill covers the board.
                    emptyCellCount = (byte) countEmptyCells();
                    gameOver = true;
                    levelReached = false;

                    GameAssets.saveRecord();
                    GameAssets.queueSound(3);
                }
            }

            if ((mode == 1) || (mode == 2)) {
                // Count down once per second
                if (System.currentTimeMillis() > nextTickTime) {
                    // At most one second goes per frame, and the next tick is timed from now.
                    nextTickTime = System.currentTimeMillis() + 1000L;
                    timeLeft--;
                }

                // End game when time runs out
                if ((mode != 2 || level == 4) && timeLeft < 1) {
                    // Timeout ends the game only in mode 1 and on mode 2 level 4.
                    timeLeft = 0;
                    if (!gameOver) {
                        gameOver = true;
                        GameAssets.saveRecord();
                        GameAssets.queueSound(3);
                    }
                }

                // Advance to next level or stage
                if (remaining < 1) {
                    // Modes 1 and 2 continue on a new quota, e.g. level 3 asks for 27.
                    remaining = (short) (25 + (level - 1));

                    if (mode == 1) {
                        level++;
                    } else {
                        stageCount++;
                        // Levels 2, 4 and 5 use a smaller quota and clear bottom rows after the
                        // stage count rises: level 4 clears 4 rows, the others 3 on stage 2, 2 on
                        // stage 3, then 1.
                        if ((level == 2) || (level == 5) || (level == 4)) {
                            remaining = (short) (15 + (stageCount - 1));
                            if (level == 4) {
                                clearCells(4);
                            } else if (stageCount == 2) {
                                clearCells(3);
                            } else if (stageCount == 3) {
                                clearCells(2);
                            } else {
                                clearCells(1);
                            }
                        }
                    }

                    // Increase drop speed with the level
                    if (dropSpeed < 12) {
                        // Speed becomes 4 past level 5 and 8 past level 12.
                        if (level > 5) {
                            dropSpeed = 4;
                        }
                        if (level > 12) {
                            dropSpeed = 8;
                        }
                    }
                    if (delayLimit > 0) {
                        // From 12 this goes 8, 4, 0. At 0 a piece waits 2 frames per step.
                        delayLimit -= 4;
                    }

                    // Notify level advance
                    addMessage(GameAssets.texts[14],
                            30,
                            180);
                    GameAssets.saveRecord();
                    GameAssets.queueSound(3);
                }
            }

            int stillFalling = 0;

            // Update the falling block row
            if (hasFallingBlocks) {
                for (int i = 0; i < fallingBlocks.length; i++) {
                    if (fallingBlocks[i] == null) {
                        continue;
                    }
                    if (fallingBlocks[i][1] < fallingBlocks[i][5]) {
                        // Falling blocks drop 4 px per frame to their landing y, then become board
                        // cells.
                        fallingBlocks[i][1] += 4;
                    } else {
                        fallingBlocks[i][1] = fallingBlocks[i][5];
                        fallingBlocks[i][10] = 6; // Stop falling
                        // The landing y comes from findDropY on grid positions, so setCellValue
                        // can find the cell.
                        setCellValue(fallingBlocks[i][9], fallingBlocks[i][0], fallingBlocks[i][1]);
                        fallingBlocks[i] = null;
                    }
                    // Only blocks still in state 0 keep the row active.
                    if ((fallingBlocks[i] != null) && (fallingBlocks[i][10] == 0)) {
                        stillFalling++;
                    }
                }
                if (stillFalling == 0) {
                    hasFallingBlocks = false;
                } else {
                    hasFallingBlocks = true;
                }
            }

            switch (beforeState) {
                // Drop sequence
                case 0:
                    // dropSteps[3] is 12. The piece keeps dropping while at least one row above
                    // its landing y, and otherwise snaps onto it and lands.
                    if (playerPieces[0][1] <= playerPieces[0][5] - dropSteps[3]) {
                        for (int i = 0; i < playerPieces.length; i++) {
                            // Fast drop moves one full row per frame, but only on a settled board.
                            if (fastDrop) {
                                if (canMove()) {
                                    playerPieces[i][1] += dropSteps[3];
                                }
                            } else if (playerPieces[i][1] < playerPieces[i][4]) {
                                if (canMove()) {
                                    // Speeds 2, 4 and 8 can overshoot the step target, e.g. 0, 8,
                                    // 16 against 12. The wait state then snaps y onto the target.
                                    playerPieces[i][1] += dropSpeed;
                                }
                            } else {
                                playerPieces[i][10] = 1; // stop at current target
                            }
                        }
                    } else {
                        for (int i = 0; i < playerPieces.length; i++) {
                            playerPieces[i][1] = playerPieces[i][5];
                            playerPieces[i][10] = 6; // landed
                        }
                    }
                    break;
                case 1:
                    // Fast drop cancels the wait.
                    if (fastDrop) {
                        for (int i = 0; i < playerPieces.length; i++) {
                            playerPieces[i][10] = 0; // Revert to drop
                        }
                    } else {
                        // Waits delayLimit + 2 frames per row when the counter starts at 0, e.g.
                        // 14 frames at 12. The counter is shared and is reset only on a step.
                        if (delayCounter > delayLimit) {
                            for (int i = 0; i < playerPieces.length; i++) {
                                playerPieces[i][1] = playerPieces[i][4];
                                // The next step is one row lower.
                                playerPieces[i][4] = (playerPieces[i][1] + 12);
                                playerPieces[i][10] = 0;
                            }
                            delayCounter = 0;
                        } else {
                            delayCounter++;
                        }
                    }
                    break;
                case 6:
                    for (int i = 0; i < playerPieces.length; i++) {
                        playerPieces[i][10] = 1;
                    }

                    // Copy the landed piece into the board
                    for (int i = 0; i < 96; i++) {
                        // The piece is written where its bottom part sits, and fillFromRow stacks
                        // the other parts above.
                        if (playerPieces[0][0] == cells[i][0]
                                && playerPieces[0][1] == cells[i][1]) {
                            fillFromRow(i, playerPieces);
                        }
                    }
                    if (fastDrop) {
                        fastDrop = false;
                    }
                    // The next piece spawns in the same frame.
                    spawnPlayerPieces();
                    break;
                default:
                    break;
            }

            // Cleared every frame. A running column fly-out sets it again below.
            rowsShifting = false;
            for (int i = 0; i < cells.length; i++) {
                // A block in the top row ends the game
                if ((cells[i][9] > 0) && (i >= 88)) {
                    // A block in the top row ends play: mode 0 shows the results panel, other
                    // modes start game over. The return skips the rest of the frame, including
                    // match resolving, for as long as the top row is filled.
                    if (!gameOver) {
                        System.out.println("Hit top !");
                        if (mode == 0) {
                            state = 7;
                        } else {
                            gameOver = true;
                        }
                        GameAssets.saveRecord();
                        GameAssets.queueSound(3);
                    }
                    return;
                }
                switch (cells[i][10]) {
                    // Fall off the board
                    case 5:
                        // Falls 6 px per frame until below y 188, off the 176-px screen. Then the
                        // cell empties, gets its home y back and counts as cleared.
                        if (cells[i][1] <= 188) {
                            cells[i][1] += 6; // fall
                        } else {
                            cells[i][10] = 6;
                            cells[i][9] = 0; // clear cell
                            cells[i][1] = cells[i][3];
                            remaining--;
                            blocksLost++;
                        }
                        break;
                    case 6:
                        // A blink candidate comes from the first 48 cells and must hold type 1-4.
                        // It is taken only when no blink runs and the millisecond clock is a
                        // multiple of 20.
                        int cell = GameAssets.randomRange(0, 48);
                        if ((cells[cell][9] > 0) && (cells[cell][9] <= 4) && (targetCell == -1)
                                && (System.currentTimeMillis() % 20L == 0L)) {
                            targetCell = (byte) cell;
                        }
                        // State 7 moves the block down on the next frame.
                        if (((i - 8) >= 0) && (cells[i][9] > 0) && (cells[i - 8][9] == 0)) {
                            // Empty cell below
                            cells[i][3] = cells[i][1];
                            cells[i][10] = 7;
                        }
                        // An idle slider starts its slide.
                        if ((cells[i][9] - 1100 > 0) && (cells[i][9] - 1100 <= 6)) {
                            setSlideTarget(i);
                        }
                        if ((cells[i][9] - 700 > 0) && (cells[i][9] - 700 <= 6)) {
                            setSlideTarget(i);
                        }
                        break;

                    // Move the block one cell down
                    case 7:
                        // The value moves to the cell below, which this ascending loop has already
                        // passed, so a block drops at most one row per frame.
                        int temp = cells[i][9];
                        cells[i][9] = 0;
                        cells[i][10] = 6;
                        if ((i - 8) >= 0) {
                            cells[i - 8][9] = temp;
                            cells[i - 8][10] = 6;
                        }
                        break;

                    // Fly out horizontally
                    case 9:
                        // Waits for the 17-frame blink, then moves 12 px per frame.
                        if (cells[i][7] > 16) {
                            // A left flight ends once x passes -12, e.g. from 24: 12, 0, -12, -24,
                            // then the cell clears.
                            if (cells[i][6] == -12) {
                                if (cells[i][0] >= cells[i][6]) {
                                    cells[i][0] -= 12;
                                } else {
                                    cells[i][10] = 6;
                                    cells[i][9] = 0; // clear cell
                                    // Home x restored, so the empty cell is back in its grid slot.
                                    cells[i][0] = cells[i][2];
                                    remaining--;
                                    blocksLost++;
                                    cells[i][7] = 0;
                                }
                            } else if (cells[i][6] == 132) {
                                if (cells[i][0] <= cells[i][6]) {
                                    cells[i][0] += 12;
                                } else {
                                    cells[i][10] = 6;
                                    cells[i][9] = 0; // clear cell
                                    cells[i][0] = cells[i][2];
                                    remaining--;
                                    blocksLost++;
                                    cells[i][7] = 0;
                                }
                            }
                        }
                        break;

                    // Fly out vertically
                    case 10:
                        if (cells[i][7] > 16) {
                            // Keeps computeDropLimit from counting column blocks while they fly.
                            rowsShifting = true;
                            if (cells[i][5] == -12) {
                                if (cells[i][1] >= cells[i][5]) {
                                    cells[i][1] -= 12; // up
                                } else {
                                    cells[i][10] = 6;
                                    cells[i][9] = 0; // clear cell
                                    cells[i][1] = cells[i][3];
                                    // [5] returns to its idle 132.
                                    cells[i][5] = 132;
                                    remaining--;
                                    blocksLost++;
                                    cells[i][7] = 0;
                                }
                            } else if (cells[i][5] == 176) {
                                if (cells[i][1] <= cells[i][5]) {
                                    cells[i][1] += 12; // down
                                } else {
                                    cells[i][10] = 6;
                                    cells[i][9] = 0; // clear cell
                                    cells[i][1] = cells[i][3];
                                    cells[i][5] = 132;
                                    remaining--;
                                    blocksLost++;
                                    cells[i][7] = 0;
                                }
                            }
                        }
                        break;

                    // Slide sideways
                    case 11:
                        // Right sliders move 6 px per frame up to [6]. Left sliders below mirror
                        // this.
                        if (cells[i][9] > 1100) {
                            if (cells[i][0] < cells[i][6]) {
                                cells[i][0] += 6;
                            } else {
                                int blockType = cells[i][9] - 1100;
                                // lastCellIndex is one shared static, so the destination is
                                // whichever cell the latest setSlideTarget chose. That cell gets
                                // the plain type at the slide's end x and this row's y.
                                cells[lastCellIndex][10] = 6;
                                cells[lastCellIndex][5] = computeDropLimit();
                                cells[lastCellIndex][9] = blockType;
                                cells[lastCellIndex][0] = cells[i][6];
                                cells[lastCellIndex][1] = cells[i][1];
                                cells[i][5] = computeDropLimit();
                                cells[i][10] = 6;
                                // If the slider moved, its own cell empties and returns to its
                                // home x. If it did not move, it is the destination itself and
                                // keeps the plain type.
                                if (cells[i][0] != cells[i][2]) {
                                    cells[i][9] = 0;
                                    cells[i][0] = cells[i][2];
                                }
                            }
                        } else if (cells[i][9] > 700) {
                            if (cells[i][0] > cells[i][6]) {
                                cells[i][0] -= 6;
                            } else {
                                int blockType = cells[i][9] - 700;
                                cells[lastCellIndex][10] = 6;
                                cells[lastCellIndex][5] = computeDropLimit();
                                cells[lastCellIndex][9] = blockType;
                                cells[lastCellIndex][0] = cells[i][6];
                                cells[lastCellIndex][1] = cells[i][1];
                                cells[i][5] = computeDropLimit();
                                cells[i][10] = 6;
                                if (cells[i][0] != cells[i][2]) {
                                    cells[i][9] = 0;
                                    cells[i][0] = cells[i][2];
                                }
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        } else {

            // Game over drop sequence
            for (int i = 0; i < cells.length; i++) {
                // Cells marked by the fill sequence fall 4 px per frame and empty once past y 188.
                // remaining is not changed here.
                if (cells[i][10] == 5) {
                    if (cells[i][1] <= 188) {
                        cells[i][1] += 4; // down
                    } else {
                        cells[i][10] = 6;
                        cells[i][9] = 0;
                        cells[i][1] = cells[i][3];
                    }
                }
            }

        }

        // Check for match after drop
        resolveMatches();

    }

    /**
     * Computes the landing position for the current player piece.
     * Also updates the landing position of the falling blocks.
     * @return the computed landing Y position.
     */
    private static final int computeDropLimit() {
        // Stays at the bottom row y if the column is empty or its blocks are ignored.
        int lowestY = topMargin + 132;
        // Column of the piece, e.g. x 36 is column 3.
        int k = playerPieces[0][0] / 12;
        for (int i = 0; i < 12; i++) {
            // Blocks count only while nothing is shifting or falling
            if ((cells[k + (i * 8)][9] > 0) && !rowsShifting && !hasFallingBlocks) {
                // Place on top of the cell
                lowestY = cells[k + (i * 8)][1] - 12;
            }
        }

        // Place player pieces above support
        for (int h = 0; h < playerPieces.length; h++) {
            // Parts stack upward, e.g. a top block at y 107 gives 95, 83 and 71.
            playerPieces[h][5] = lowestY - (h * 12);
        }

        // Each falling block gets the landing y of its own column.
        if (hasFallingBlocks) {
            for (int j = 0; j < fallingBlocks.length; j++) {
                if (fallingBlocks[j] != null) {
                    fallingBlocks[j][5] = findDropY(fallingBlocks[j][0]);
                }
            }
            return lowestY;
        }
        return lowestY;
    }
}
