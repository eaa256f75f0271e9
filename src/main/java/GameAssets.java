/*
 * Holds the shared static state and helpers behind a puzzle game's menus, assets, sound and saved
 * progress. loadAll does the startup work in a fixed order. It loads the text table from the first
 * text resource it can find. It parses a resource index that maps names to byte ranges spread over
 * numbered "/binN" resources, and builds the font from those bytes. It restores settings and
 * scores from a record store and creates the sound players, advancing PuzzleGame.loadingWidth as a
 * progress bar along the way. Menus are driven by screenTable: setScreen picks a row, handleInput
 * moves the cursor and dispatches through applyScreenEntry, and drawScreen renders the current
 * row.
 */
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class GameAssets {

	// image resources
	public static final int imageCount;

	// font
	public static BitmapFont font;
	public static Image fontImage;
	/**
	 * Candidate text resources, probed by findResource in array order; the first one present is
	 * loaded as the text table.
	 */
	public static final String[] textLanguageCodes = new String[] {
		"tx_de",
		"tx_en",
		"tx_es",
		"tx_fr",
		"tx_it",
		"tx_nl",
		"tx_pt",
	};

	/**
	 * Allocated with 93 slots by loadTexts, which fills indices 0 to 91; screenTable rows and the
	 * draw code index into it directly.
	 */
	public static String[] texts;

	// per screen: {parent, kind (200 = menu, 201 = text page), then text index / target pairs}
	public static final short[][] screenTable = new short[][] {
		{0, 200, 1, 8, 2, 1, 55, 10, 5, 103},
		{2, 200, 7, 109},
		{4, 201, 10},
		{3, 200, 71, 18, 16, 15, 17, 16, 57, 17},
		{7, 201, 7},
		{8, 201, 8},
		{9, 200, 6, 108, 2, 1, 5, 103},
		{1000, 200, 13, 102, 14, 102, 14, 102, 14, 102},
		{15, 200, 16, 9, 17, 102, 57, 14},
		{53, 200, 18, 7, 19, 7, 20, 7, 87, 7},
		{55, 200, 3, 3, 4, 2, 56, 13},
		{56, 201, 56},
		{56, 201, 56},
		{56, 200, 16, 11, 17, 12},
		{57, 200, 58, 102, 59, 102, 60, 102, 61, 102, 62, 102},
		{16, 201, 68},
		{17, 201, 69},
		{57, 201, 70},
		{71, 201, 72},
		{74, 201, 75}
	};

	// menu
	static String wrappedText;
	/**
	 * Persisted copies that resetSettings zeroes before loadRecord overwrites them from the store;
	 * loadRecord then copies them into PuzzleGame's fields, which are what saveRecord writes back.
	 */
	public static int savedBestEasy;
	public static int savedBestNormal;
	public static int savedBestHard;
	public static int savedBestExpert;
	public static int savedTokenCount;
	public static int savedFlagCount;
	/**
	 * Index into the current screenTable row of the highlighted entry's target slot: 3 for the
	 * first item, rising by 2 per item, or -1 on text pages.
	 */
	public static short cursorIndex;
	/**
	 * 0 means sound is enabled: queueSound only queues while it is 0, and drawScreen labels the
	 * sound button " On" in that case.
	 */
	public static int soundOn;
	/**
	 * Flipped between 0 and 1 by action 110 and stored in byte 6 of the saved record.
	 */
	public static int musicOn;
	/**
	 * Zero-based number of the highlighted item; on menu screens it stays in step with cursorIndex
	 * as cursorIndex == 3 + 2 * selection.
	 */
	public static short selection;
	/**
	 * Menu depth: applyScreenEntry increments it on each screen change, the back key resets it to
	 * 0, 1 or 2, and drawScreen shows the back softkey only while it is above 0.
	 */
	public static short menuState;
	public static short screenId;
	public static short screenKind;
	/**
	 * Wrap width that setScreen passes to wrapText for text pages; resetState sets it to 90.
	 */
	public static short scrollLimit;

	// sound
	public static Player[] players;
	/**
	 * Sound id that playPending moves into playingSound after starting the current one; -1 means
	 * none.
	 */
	public static int pendingSound;
	/**
	 * Sound id waiting to be started by playPending, set by queueSound; -1 means the slot is free.
	 */
	public static int playingSound;

	public static Random random = new Random();

	static {
		wrappedText = "";
	}

	/**
	 * Drops the image references; the images must be reallocated and reloaded through
	 * allocateImages and loadImages before anything draws from them again.
	 */
	public static final void clearImages() {
		GameAssets.images = null;
	}

	public static final void clearNumberImage() {
		GameAssets.numberImage = null;
	}

	/**
	 * Tries "/name.png" for each candidate in order and returns the first image that can be
	 * created, swallowing failures; it returns null if none load.
	 */
	public static final Image loadFirstImage(String[] candidates) {
		String imagePath = null;
		Image loaded = null;
		for (int i = 0; i < candidates.length; i++) {
			imagePath = "/" + candidates[i] + ".png";
			try {
				loaded = Image.createImage(imagePath);
			} catch (Exception e) {
			}
			if (loaded != null)
				return loaded;
		}
		return loaded;
	}

	/**
	 * Probes each candidate by opening it as a stream and closing it again, and returns the first
	 * name that exists, without the leading slash, or null if none do.
	 */
	public static final String findResource(String[] candidates) {
		String found = null;
		InputStream stream = null;
		for (int i = 0; i < candidates.length; i++) {
			stream = null;
			try {
				// The leading slash makes the lookup absolute, so the class used to reach
				// getResourceAsStream does not affect the path; a missing resource normally yields
				// null rather than an exception, so the "Not found" message appears only when the
				// lookup throws.
				stream = (candidates[i]).getClass().getResourceAsStream("/" + candidates[i]);
			} catch (Exception e) {
				System.out.println("Not found : " + candidates[i]);
			}
			if (stream != null) {
				System.out.println("Found ok : " + candidates[i]);
				found = candidates[i];
				try {
					stream.close();
				} catch (Exception e) {
				}
				return found;
			}
		}
		return found;
	}

	// images
	public static final String[] imageNames = new String[]{
		"board",
		"tiles12x12_1",
		"tiles12x12_2",
		"tiles12x12_3",
		"tiles12x12_4",
		"logo",
		"hat",
		"sparks",
		"dust",
		"explosion",
		"infosheet",
		"buttons",
		"softkey",
		"token",
		"token_small_bright",
		"token_small_dull",
		"top_bar"
	};

	static {
		// imageNames is initialised by the time this block runs, so its length is available here.
		imageCount = GameAssets.imageNames.length;
	}

	/**
	 * Candidates for slot 0 ("board"); loadImages uses the first one that loads through
	 * loadFirstImage.
	 */
	public static final String[] boardImageNames = new String[] {
		"board_de",
		"board_en",
		"board_es",
		"board_fr",
		"board_it",
		"board_nl",
		"board_pt",
	};

	/**
	 * Parallel to imageNames, so that for example slot 10 is "infosheet", 11 "buttons", 12
	 * "softkey" and 16 "top_bar"; slots stay null until loadImages fills them.
	 */
	public static Image[] images;
	private static Image numberImage;

	/**
	 * Draws one frame of a sheet whose frames are stacked vertically, each h pixels tall. With
	 * frame 2 and h 12, the sheet's top is placed 24 + oy pixels above py, so only sheet rows 24 +
	 * oy to 35 + oy show inside the w by h clip. clipRect intersects with the current clip, so
	 * callers reset it afterwards, for example with GameCanvas.setScreenClip.
	 */
	public static final void drawClippedImage(Graphics gr, int imageIdx, int frame, int w, int h, int ox, int oy, int px, int py) {
		gr.clipRect(px, py, w, h);
		gr.drawImage(GameAssets.images[imageIdx], px - ox, py - oy - h * frame, 0);
	}

	/**
	 * Adds up to steps pixels to the loading bar, capped at 132. From 125 with steps 15, the bar
	 * reaches 132 after 7 steps and the remaining 8 steps only print the message.
	 */
	private static final void advanceLoadBar(int steps) {
		for (int i = 0; i < steps; i++) {
			if (PuzzleGame.loadingWidth < 132) {
				PuzzleGame.loadingWidth += 1;
			}
			else{
				System.out.println("Load bar full");
			}
		}
	}

	/**
	 * Only creates the empty array; images are loaded separately by loadImages.
	 */
	public static final void allocateImages() {
		PuzzleGame.loadingWidth++;
		GameAssets.images = new Image[GameAssets.imageCount];
		PuzzleGame.loadingWidth++;
	}

	/**
	 * Loads the half-open range [from, to) of imageNames into the matching images slots; a failed
	 * load leaves that slot as it was.
	 */
	public static final void loadImages(int from, int to) {
		for (int i = from; i < to; i++) {
			try {
				// The "board" entry is resolved through the boardImageNames candidates instead of
				// its own file name.
				if (GameAssets.imageNames[i].compareTo("board") == 0) {
					GameAssets.images[i] = GameAssets.loadFirstImage(GameAssets.boardImageNames);
				}
				else {
					GameAssets.images[i] = Image.createImage("/" + GameAssets.imageNames[i] + ".png");
				}
			}
			catch (Exception ex) {
			}
		}
	}

	/**
	 * Loads "/num.png" into numberImage; a failed load is swallowed.
	 */
	public static final void loadNumberImage() {
		try {
			GameAssets.numberImage = Image.createImage("/num.png");
		} catch (Exception ex) {
		}
		GameAssets.numberImage.getWidth();
		GameAssets.numberImage.getHeight();
	}

	// sounds
	public static byte[] soundTypes = new byte[] {0, 0, 0, 0, 1, 1, 1};
	/**
	 * Parallel to soundTypes, where 0 selects "audio/midi" and 1 selects "audio/x-wav"; the array
	 * index is the sound id used by queueSound and playPending.
	 */
	public static final String[] soundFiles = new String[] {
		"clear.mid",
		"speedup.mid",
		"title.mid",
		"levelcomplete.mid",
		"rotate.wav",
		"thud.wav",
		"trap.wav"
	};

	// data
	private static InputStream dataStream;
	/**
	 * Index, into the resource arrays, of the entry most recently found by seekResource.
	 */
	private static int resourceIndex;
	private static String[] resourceNames;
	/**
	 * binLengths, binIndices and binStartOffsets are parallel to resourceNames, giving each
	 * resource's byte length, the bin number it starts in, and its byte offset within that bin.
	 */
	private static int[] binLengths;
	private static int[] binIndices;
	private static int[] binStartOffsets;
	private static int resourceCount;
	/**
	 * Size in bytes of every bin resource; a resource that runs past the end of its bin continues
	 * at offset 0 of the next bin number.
	 */
	private static int chunkSize;
	/**
	 * Offset within the current bin where reading started, used to compute how many bytes that bin
	 * still holds.
	 */
	private static int binPosition;
	private static int binNumber;

	/**
	 * Returns a value in [lo, hi) when hi > lo, and returns lo when the range is empty, which also
	 * avoids a division by zero. For lo 3 and hi 7, nextInt() % 4 lies in -3..3; its absolute
	 * value lies in 0..3, so the result is 3..6.
	 */
	public static final int randomRange(int lo, int hi) {
		if (hi - lo == 0)
			return lo;
		return Math.abs(random.nextInt() % (hi - lo)) + lo;
	}

	/**
	 * Polls the key state once per call: up and down move the highlight or scroll a text page,
	 * fire confirms, and key 13 goes back. The scroll flags it reads were set by the previous
	 * drawScreen.
	 */
	public static final void handleInput() {
		if (GameCanvas.isAnyKeyDown(GameCanvas.keyGroupUp)) {
			// The first item sits at cursorIndex 3, so the highlight cannot move above it.
			if (GameAssets.cursorIndex > 3) {
				GameAssets.cursorIndex -= 2;
				GameAssets.selection--;
			}
			// drawScreen sets canScrollUp only while textScroll is negative; adding one line
			// spacing moves the text down, back toward the start.
			if (PuzzleGame.canScrollUp) {
				System.out.println("up");
				PuzzleGame.textScroll += GameAssets.font.getLineSpacing();
			}
		}
		else if (GameCanvas.isAnyKeyDown(GameCanvas.keyGroupDown)) {
			if (PuzzleGame.canScrollDown) {
				System.out.println("down");
				PuzzleGame.textScroll -= GameAssets.font.getLineSpacing();
			}
			// Row length minus 2 is the last target slot, so the cursor stops on the last item;
			// each branch below can further limit how far it may move.
			if (GameAssets.cursorIndex < GameAssets.screenTable[GameAssets.screenId].length - 2) {
				// On screen 7 the highlight may only go up to the item equal to the best value
				// stored for the current difficulty (1 to 4), matching the items that drawScreen
				// draws enabled.
				if (screenId == 7) {
					if (PuzzleGame.difficulty == 1) {
						if (GameAssets.selection < PuzzleGame.bestEasy) {
							GameAssets.cursorIndex += 2;
							GameAssets.selection++;
						}
					}
					if (PuzzleGame.difficulty == 2) {
						if (GameAssets.selection < PuzzleGame.bestNormal) {
							GameAssets.cursorIndex += 2;
							GameAssets.selection++;
						}
					}
					if (PuzzleGame.difficulty == 3) {
						if (GameAssets.selection < PuzzleGame.bestHard) {
							GameAssets.cursorIndex += 2;
							GameAssets.selection++;
						}
					}
					if (PuzzleGame.difficulty == 4) {
						if (GameAssets.selection < PuzzleGame.bestExpert) {
							GameAssets.cursorIndex += 2;
							GameAssets.selection++;
						}
					}
				}
				else if (screenId == 14) {
					// Flag-gated items: with flagCount 3, selection can reach 2 but not 3.
					if (GameAssets.selection < PuzzleGame.flagCount - 1) {
						GameAssets.cursorIndex += 2;
						GameAssets.selection++;
					}
				}
				else if (screenId == 9) {
					// Moves from items 0 to 1 and 1 to 2 are always allowed; moving to the fourth
					// item needs at least 5 tokens, matching the disabled drawing of text 87 in
					// drawScreen.
					if (GameAssets.selection < 2 || PuzzleGame.tokenCount >= 5) {
						GameAssets.cursorIndex += 2;
						GameAssets.selection++;
					}
				}
				else if (screenId == 8) {
					// With no flags only the first two items are reachable, so the third entry of
					// row 8 (text 57, target screen 14) stays out of reach, as drawScreen draws it
					// disabled.
					if (PuzzleGame.flagCount == 0) {
						if (GameAssets.selection == 0) {
							GameAssets.cursorIndex += 2;
							GameAssets.selection++;
						}
					}
					else {
						GameAssets.cursorIndex += 2;
						GameAssets.selection++;
					}
				}
				else {
					GameAssets.cursorIndex += 2;
					GameAssets.selection++;
				}
			}
		}
		// Fire or key 12 confirms. Screens 2, 11, 12 and 15 to 18 treat it as a return to a fixed
		// screen, while screens 9 and 8 record the choice before following the row entry.
		if ((GameCanvas.isAnyKeyDown(GameCanvas.keyGroupFire)) || (GameCanvas.isKeyDown(12))) {
			switch (GameAssets.screenId) {
			case 2:
				GameAssets.menuState = 1;
				GameAssets.setScreen((short)10);
				break;
			case 11:
			case 12:
				GameAssets.menuState = 2;
				GameAssets.setScreen((short)13);
				break;
			case 15:
			case 16:
			case 17:
			case 18:
				GameAssets.menuState = 2;
				GameAssets.setScreen((short)3);
				break;
			case 9:
				// Item 0 to 3 maps to difficulty 1 to 4, which screen 7 later uses to pick the
				// matching best value.
				PuzzleGame.difficulty = (byte)(GameAssets.selection + 1);
				GameAssets.applyScreenEntry(GameAssets.cursorIndex);
				break;
			case 8:
				// Items 0, 1 and 2 select modes 0, 1 and 2; anything past the second item counts
				// as mode 2.
				if (GameAssets.selection == 0)
					PuzzleGame.mode = 0;
				else if (GameAssets.selection == 1)
					PuzzleGame.mode = 1;
				else
					PuzzleGame.mode = 2;
				GameAssets.applyScreenEntry(GameAssets.cursorIndex);
				break;
			// Screen 19 has no row entries to follow; confirming resumes the game directly.
			case 19:
				PuzzleGame.resumeGame();
				break;
			default:
				GameAssets.applyScreenEntry(GameAssets.cursorIndex);
				break;
			}
		}
		// Key 13 goes back. It only acts when some screen has been entered (menuState > 0) or on
		// screen 7, and each case names the screen to return to and the depth to restore.
		if (GameCanvas.isKeyDown(13)) {
			{
				// Screens 1, 7, 8 and 10 return to screen 6 while the game is paused and to screen
				// 0 otherwise.
				if ((GameAssets.menuState > 0) || (GameAssets.screenId == 7)) {
					switch (GameAssets.screenId) {
					case 2:
					case 3:
					case 13:
						GameAssets.menuState = 1;
						GameAssets.setScreen((short)10);
						break;
					case 9:
					case 14:
						GameAssets.menuState = 1;
						GameAssets.setScreen((short)8);
						break;
					case 1:
					case 7:
					case 8:
					case 10:
						if (PuzzleGame.paused) {
							GameAssets.menuState = 0;
							GameAssets.setScreen((short)6);
						} else {
							GameAssets.menuState = 0;
							GameAssets.setScreen((short)0);
						}
						break;
					case 11:
					case 12:
						GameAssets.menuState = 2;
						GameAssets.setScreen((short)13);
						break;
					case 15:
					case 16:
					case 17:
					case 18:
						GameAssets.menuState = 2;
						GameAssets.setScreen((short)3);
						break;
					}
				}
			}
		}
	}

	/**
	 * Runs the action ids 100 to 199 that applyScreenEntry finds in screenTable targets; 104 to
	 * 107 are accepted and do nothing.
	 */
	public static final void handleAction(int id) {
		switch (id) {
		case 108:
			PuzzleGame.resumeGame();
			break;
		case 110:
			// 1 - x flips between 0 and 1, and the new value is saved at once.
			GameAssets.musicOn = 1 - GameAssets.musicOn;
			GameAssets.saveRecord();
			break;
		case 109:
			// When sound is switched to 1 (off), any playing sound is stopped and the queue
			// cleared before saving.
			GameAssets.soundOn = 1 - GameAssets.soundOn;
			if (GameAssets.soundOn == 1)
				GameAssets.stopSounds();
			GameAssets.saveRecord();
			break;
		case 102: {
			// The starting level comes from the highlighted item. On the level list (screen 7)
			// selection 0 gives 0, which is raised to level 1, and selection 2 gives level 10,
			// matching the "5 * item" button labels. A start above 1 sets levelReached.
			int byteVal = (byte)(GameAssets.selection * 5);
			PuzzleGame.levelReached = false;

			PuzzleGame.resetPanels();
			if (byteVal == 0)
				byteVal = 1;

			if (byteVal > 1)
				PuzzleGame.levelReached = true;

			// Screen 14 numbers its levels consecutively instead, so selection 2 gives level 3.
			if (GameAssets.screenId == 14)
				byteVal = 1 + GameAssets.selection;
			PuzzleGame.level = (byte)byteVal;
			PuzzleGame.sceneRunning = false;
			PuzzleGame.setScreen(3, 3, false);
			GameAssets.saveRecord();
			break;
		}
		case 111:
			PuzzleGame.sceneRunning = false;
			PuzzleGame.setScreen(3, 3, false);
			break;
		case 112:
			PuzzleGame.sceneRunning = false;
			break;
		case 113:
			PuzzleGame.resumeGame();
			PuzzleGame.sceneRunning = false;
			break;
		case 103:
			// On screen 6 this restarts the game; elsewhere it clears both running flags to end
			// the game loop.
			if (GameAssets.screenId == 6) {
				PuzzleGame.restartGame();
			}
			else {
				PuzzleGame.sceneRunning = false;
				PuzzleGame.running = false;
			}
			break;
		case 104:
		case 105:
		case 106:
		case 107:
			break;
		}
	}

	/**
	 * Draws a small filled triangle one line at a time in the given colour: types 0 and 1 use
	 * horizontal lines, types 2 and 3 vertical ones. Line lengths step by 2 between 0 and size.
	 */
	public static final void drawShape(Graphics graphics, int type, int size, int x, int y, int color) {
		int col;
		int row;
		int x2 = x;
		int y2 = y;
		graphics.setColor(color);
		switch (type) {
		// Points down: starting size pixels above y, each row is 2 shorter and starts 1 further
		// right. With size 8 at (10, 126), rows 118 to 122 run 8, 6, 4, 2 and 0 pixels long from x
		// 6, 7, 8, 9 and 10.
		case 1:
			y2 = y - size;
			col = x - (size >> 1);
			for (int len = size; len >= 0; len -= 2) {
				graphics.drawLine(col, y2, col + len, y2);
				col++;
				y2++;
			}
			break;
		// Points up: starting 2 below y at a single pixel on x, each row grows by 2 and starts 1
		// further left, so (10, 108) fills rows 110 to 114.
		case 0:
			y2 = y + 2;
			for (int len = 0; len <= size; len += 2) {
				graphics.drawLine(x2, y2, x2 + len, y2);
				col = x2 - 1;
				y2++;
				x2 = col;
			}
			break;
		// Apex on the left: starting at a single point size / 2 below y, each column to the right
		// is 2 longer and starts 1 higher.
		case 2:
			col = x;
			row = y + (size >> 1);
			for (int len = 0; len <= size; len += 2) {
				graphics.drawLine(col, row, col, row + len);
				col = col + 1;
				row = row - 1;
			}
			break;
		// Apex on the right: each column to the right is 2 shorter and starts 1 lower.
		case 3:
			col = x;
			row = y;
			for (int len = size; len >= 0; len -= 2) {
				graphics.drawLine(col, row, col, row + len);
				col++;
				row++;
			}
			break;
		}
	}

	/**
	 * Renders the current screen: the score lists for screens 11 and 12, the button list for menu
	 * rows, or a wrapped, scrollable text page. It then draws the softkey labels, and for screen
	 * 19 a single highlighted button.
	 */
	public static final void drawScreen(Graphics graphics) {
		int colCount = 0;
		int lowCount = 0;
		int offset = 0;
		// The scroll flags are recomputed on every draw and read by the next handleInput, so a
		// screen that does not set them disables scrolling.
		PuzzleGame.canScrollDown = false;
		PuzzleGame.canScrollUp = false;
		if (GameAssets.screenId != 19)
			GameAssets.drawBackground(graphics);
		// Both score screens centre each entry as "- value -" on x 53, on 12-pixel rows starting
		// at y 18.
		if (GameAssets.screenId == 11) {

			graphics.drawImage(images[10], 3, 1, 0);
			font.drawString(graphics, texts[56], 53 - font.getStringWidth(texts[56]) / 2, 5, 0);
			GameCanvas.setScreenClip(graphics);

			for (int i = 0; i < PuzzleGame.highScores.length; i++) {
				font.drawString(graphics, "- " + PuzzleGame.highScores[i] + " -",
								53 - font.getStringWidth("- " + PuzzleGame.highScores[i] + " -") / 2, 18 + i * 12, 0);
			}
		}
		else if (GameAssets.screenId == 12) {
			graphics.drawImage(images[10], 3, 1, 0);
			font.drawString(graphics, texts[56], 53 - font.getStringWidth(texts[56]) / 2, 5, 0);
			GameCanvas.setScreenClip(graphics);

			for (int i = 0; i < PuzzleGame.timeScores.length; i++) {
				font.drawString(graphics, "- " + PuzzleGame.timeScores[i] + " -",
								53 - font.getStringWidth("- " + PuzzleGame.timeScores[i] + " -") / 2, 18 + i * 12, 0);
			}
		}
		else if (GameAssets.screenTable[GameAssets.screenId][1] != 201) {
			// A row of length n holds (n - 2) / 2 text/target pairs; for example, row 0 has 10
			// shorts and so 4 items. Button y is 44 + 16 * item.
			for (int item = 0; item < GameAssets.screenTable[GameAssets.screenId].length / 2 - 1; item++) {
				short textIndex = GameAssets.screenTable[GameAssets.screenId][2 + (item << 1)];
				// On the level list the text-14 items are labelled with 5 * item and drawn
				// disabled (state 2000) above the best value for the current difficulty; other
				// items use their item number as state, so the selected one is highlighted.
				if (GameAssets.screenId == 7) {
					if (textIndex == 14) {
						if (PuzzleGame.difficulty == 1) {
							if (item <= PuzzleGame.bestEasy)
								drawButton(graphics, "" + GameAssets.texts[textIndex] + " " + (5*item), 2, 44 + 16 * item, item);
							else
								drawButton(graphics, "" + GameAssets.texts[textIndex] + " " + (5*item), 2, 44 + 16 * item, 2000);
						}
						if (PuzzleGame.difficulty == 2) {
							if (item <= PuzzleGame.bestNormal)
								drawButton(graphics, "" + GameAssets.texts[textIndex] + " " + (5*item), 2, 44 + 16 * item, item);
							else
								drawButton(graphics, "" + GameAssets.texts[textIndex] + " " + (5*item), 2, 44 + 16 * item, 2000);
						}
						if (PuzzleGame.difficulty == 3) {
							if (item <= PuzzleGame.bestHard)
								drawButton(graphics, "" + GameAssets.texts[textIndex] + " " + (5*item), 2, 44 + 16 * item, item);
							else
								drawButton(graphics, "" + GameAssets.texts[textIndex] + " " + (5*item), 2, 44 + 16 * item, 2000);
						}
						if (PuzzleGame.difficulty == 4) {
							if (item <= PuzzleGame.bestExpert)
								drawButton(graphics, "" + GameAssets.texts[textIndex] + " " + (5*item), 2, 44 + 16 * item, item);
							else
								drawButton(graphics, "" + GameAssets.texts[textIndex] + " " + (5*item), 2, 44 + 16 * item, 2000);
						}
					}
					else {
						drawButton(graphics, "" + GameAssets.texts[textIndex], 2, 44 + 16 * item, item);
					}
				}
				else if (GameAssets.screenId == 14) {
					if ((textIndex >= 58) && (textIndex <= 62)) {
						if (item <= PuzzleGame.flagCount - 1)
							drawButton(graphics, "" + GameAssets.texts[textIndex],  2, 44 + 16 * item, item);
						else
							drawButton(graphics, "" + GameAssets.texts[textIndex], 2, 44 + 16 * item, 2000);
					}
				}
				else if (GameAssets.screenId == 3) {
					drawButton(graphics, "" + GameAssets.texts[textIndex], 2, 44 + 16 * item, item);
				}
				else if (GameAssets.screenId == 9) {
					drawButton(graphics, "" + GameAssets.texts[textIndex], 2, 44 + 16 * item, item);
					// Text 87 is drawn a second time over the same spot, in the disabled style
					// when fewer than 5 tokens are held.
					if (textIndex == 87) {
						if (PuzzleGame.tokenCount >= 5)
							drawButton(graphics, "" + GameAssets.texts[textIndex], 2, 44 + 16 * item, item);
						else
							drawButton(graphics, "" + GameAssets.texts[textIndex], 2, 44 + 16 * item, 2000);
					}
				}
				else {
					 // Text 57 is drawn disabled while flagCount is 0, matching the movement limit
					 // on screen 8.
					 if (textIndex == 57) {
						if (PuzzleGame.flagCount > 0)
							drawButton(graphics, "" + GameAssets.texts[textIndex], 2, 44 + 16 * item, item);
						else
							drawButton(graphics, "" + GameAssets.texts[textIndex], 2, 44 + 16 * item, 2000);
					}
					else{
						
						// The sound entry shows " On" while soundOn is 0, the value queueSound
						// treats as enabled.
						if (textIndex == 7) {
							if (soundOn == 0)
								drawButton(graphics, "" + GameAssets.texts[textIndex]+" On", 2, 44 + 16 * item, item);
							else
								drawButton(graphics, "" + GameAssets.texts[textIndex]+" Off", 2, 44 + 16 * item, item);
							
						}else{
							drawButton(graphics, "" + GameAssets.texts[textIndex], 2, 44 + 16 * item, item);
						}
					}
				}
			}
		}
		else {
			graphics.drawImage(images[10], 3, 1, 0);
			// Text pages are wrapped to 90 pixels and drawn from y 12 shifted by textScroll. A
			// textBottom past 120 means lines remain below, and a negative textScroll means the
			// page has been scrolled down.
			wrappedText = GameAssets.wrapText(GameAssets.texts[GameAssets.screenTable[GameAssets.screenId][2]], GameAssets.font, 90);
			PuzzleGame.textBottom = GameAssets.font.drawCenteredLines(graphics, wrappedText, 49, 12 + PuzzleGame.textScroll, 90, 12, 120);
			// The down arrow sits at (10, 126) and the up arrow at (10, 108), both drawn with
			// drawShape after the clip is reset.
			if (PuzzleGame.textBottom > 120) {
				PuzzleGame.canScrollDown = true;
			}
			if (PuzzleGame.textScroll < 0)
				PuzzleGame.canScrollUp = true;
			else
				PuzzleGame.canScrollUp = false;
			GameCanvas.setScreenClip(graphics);
			if (PuzzleGame.canScrollDown)
				GameAssets.drawShape(graphics, 1, 8, 10, 126, 0xffffff);
			if (PuzzleGame.canScrollUp)
				GameAssets.drawShape(graphics, 0, 8, 10, 108, 0xffffff);
		}
		GameCanvas.setScreenClip(graphics);
		// The right softkey shows the back label only when there is somewhere to go back to; the
		// left one shows text 91 on menus and text 90 on text pages.
		if ((GameAssets.menuState > 0) && (GameAssets.screenId != 19))
			GameAssets.drawLabel(graphics, GameAssets.texts[89], 84, 160, 48);
		if (GameAssets.screenKind == 200)
			GameAssets.drawLabel(graphics, GameAssets.texts[91], 0, 160, 48);
		else
			drawLabel(graphics, GameAssets.texts[90], 0, 160, 48);
		if (GameAssets.screenId == 19)
			GameAssets.drawButton(graphics, GameAssets.texts[6], 10, 124, 1000);
	}

	/**
	 * Layers the board, the logo at (5, 16) and the top bar; images 0, 5 and 16 must already be
	 * loaded.
	 */
	public static final void drawBackground(Graphics g) {
		g.drawImage(GameAssets.images[0], 0, 0, 0);
		g.drawImage(GameAssets.images[5], 5, 16, 0);
		g.drawImage(GameAssets.images[16], 0, 0, 0);
	}

	/**
	 * The buttons image holds three 16-pixel states stacked vertically: y 0 is highlighted, y 16
	 * normal and y 32 disabled. State 1000 forces the highlight, 2000 forces the disabled look,
	 * and any other state is highlighted only when it equals selection.
	 */
	public static final void drawButton(Graphics gr, String label, int x, int y, int state) {
		int srcY = 16;
		if ((state == GameAssets.selection) || (state == 1000))
			srcY = 0;
		if (state == 2000)
			srcY = 32;
		// setClip replaces the clip with a 77 by 16 window at x 9, so only one state strip shows;
		// the label is centred on x 47, about the middle of that window. Later drawing must reset
		// the clip.
		gr.setClip(9, y, 77, 16);
		gr.drawImage(GameAssets.images[11], 9, y - srcY, 0);
		GameAssets.font.drawString(gr, label, 47 - GameAssets.font.getStringWidth(label) / 2, y + 2, 0);
	}

	/**
	 * Draws the softkey image at (x, y) and centres the label within width pixels of it.
	 */
	public static final void drawLabel(Graphics gr, String label, int x, int y, int width) {
		gr.drawImage(GameAssets.images[12], x, y, 0);
		GameAssets.font.drawString(gr, label, x + width / 2 - GameAssets.font.getStringWidth(label) / 2, y + 2, 0);
	}

	/**
	 * The font image bytes come from the packed bins, so loadResourceTable must run first, as
	 * loadAll does.
	 */
	public static final void loadFont() {

		byte[] data = GameAssets.readBinary("incadiafont.png");

		fontImage = Image.createImage(data, 0, data.length);
		GameAssets.font = new BitmapFont("incadiafont.fnt", fontImage);
	}

	/**
	 * Screen 0 is a menu row, so setScreen does not use scrollLimit here, even though it is set
	 * only afterwards.
	 */
	public static final void resetState() {
		GameAssets.setScreen((short)0);
		GameAssets.menuState = 0;
		GameAssets.scrollLimit = 90;
	}

	public static final void unloadAll() {
		GameAssets.clearImages();
		GameAssets.clearData();
		GameAssets.clearNumberImage();
	}

	/**
	 * Closes the bin stream left open by seekResource or readBinary and clears it so the next seek
	 * opens a fresh one.
	 */
	public static final void closeStream() throws Exception {
		if (dataStream != null) {
			dataStream.close();
			dataStream = null;
		}
		System.gc();
	}

	public static final void clearData() {
		resourceNames = null;
		binLengths = null;
		binIndices = null;
		binStartOffsets = null;
	}

	/**
	 * Linear search over the loaded index. It returns -1 for an unknown name, which makes
	 * seekResource's array lookups throw, so readBinary then returns null.
	 */
	private static final int indexOfResource(String name) {
		for (int i = 0; i < resourceCount; i++) {
			if ((resourceNames[i] != null) && (name.equals(resourceNames[i])))
				return i;
		}
		return -1;
	}

	/**
	 * Reads a whole resource, even one spanning several consecutive bins. For chunkSize 1000,
	 * start offset 900 and length 250, it reads 100 bytes from bin n, closes it, and then reads
	 * the remaining 150 from bin n + 1.
	 */
	public static final byte[] readBinary(String name) {
		byte[] result = null;
		try {
			result = new byte[seekResource(name)];
			int len = result.length;
			// The first read is limited to what remains in the current bin after the start offset.
			int chunk = len <= chunkSize - binPosition ? len: chunkSize - binPosition;
			int written = 0;
			do {
				// read may return fewer bytes than asked, so this inner loop repeats until the
				// current chunk is filled.
				do {
					int bytesRead = dataStream.read(result, written, chunk);
					written += bytesRead;
					chunk -= bytesRead;
					len -= bytesRead;
				} while (chunk > 0);
				closeStream();
				// resource continues in the next bin file
				if (len > 0) {
					// The next bin is read from offset 0, at most chunkSize bytes at a time.
					binNumber++;
					dataStream = GameCanvas.midlet.getClass().getResourceAsStream("/bin" + binNumber);
					binPosition = 0;
					chunk = len < chunkSize ? len : chunkSize;
				}
			} while (len > 0);
		} catch (Exception ex) {
		}
		return result;
	}

	/**
	 * Parses the resource index: the bin size, the entry count, and then for each entry a name
	 * line followed by its length, bin number and start offset. Every value is a text line. A
	 * missing stream leaves the previous arrays untouched.
	 */
	public static final void loadResourceTable(String path) {
		try {
			InputStream stream = null;
			PuzzleGame.loadingWidth++;
			stream = GameCanvas.midlet.getClass().getResourceAsStream(path);
			if (stream != null) {
				GameAssets.chunkSize = readInt(stream);
				GameAssets.resourceCount = readInt(stream);

				GameAssets.resourceNames = new String[GameAssets.resourceCount];
				GameAssets.binLengths = new int[GameAssets.resourceCount];
				GameAssets.binIndices = new int[GameAssets.resourceCount];
				GameAssets.binStartOffsets = new int[GameAssets.resourceCount];
				// Each entry advances the loading bar by one pixel.
				for (int i = 0; i < GameAssets.resourceCount; i++) {
					GameAssets.resourceNames[i] = GameAssets.readLine(stream);
					GameAssets.binLengths[i] = readInt(stream);
					GameAssets.binIndices[i] = readInt(stream);
					GameAssets.binStartOffsets[i] = readInt(stream);
					PuzzleGame.loadingWidth++;
				}
				stream.close();
			}
			System.gc();
		} catch (Exception ex) {
		}
	}

	/**
	 * Parses a decimal number from digit bytes up to byte 13; "1024" followed by 13 gives 1024. No
	 * sign is handled.
	 */
	private static final int readInt(InputStream stream) throws Exception {
		int value = 0;
		int i;
		do {
			i = stream.read();
			if (i != 13)
				value = value * 10 + i - 48;
		} while (i != 13);
		// Consumes the byte that follows the 13 terminator.
		stream.read();
		return value;
	}

	/**
	 * Collects bytes up to byte 13 into a string, one char per byte, and then skips the byte after
	 * the terminator.
	 */
	public static final String readLine(InputStream stream) throws Exception {
		String line = "";

		int chr;
		do {
			if ((chr = stream.read()) != 13)
				line = line + (char)chr;
		} while (chr != 13);
		stream.skip(1L);
		return line;
	}

	/**
	 * Opens the bin holding the named resource, reads past its start offset one byte at a time,
	 * and records the bin number and position that readBinary continues from. It returns the
	 * resource length and leaves the stream open for the caller to close.
	 */
	public static final int seekResource(String name) throws Exception {
		resourceIndex = indexOfResource(name);
		dataStream = GameCanvas.midlet.getClass().getResourceAsStream("/bin" + GameAssets.binIndices[resourceIndex]);
		binNumber = GameAssets.binIndices[resourceIndex];
		if (dataStream != null) {
			for (int i = 0; i < GameAssets.binStartOffsets[resourceIndex]; i++) {
				dataStream.read();
			}
			binPosition = GameAssets.binStartOffsets[resourceIndex];
		}
		return GameAssets.binLengths[resourceIndex];
	}

	// reads a little-endian UTF-16 string up to a terminator character
	private static final String readString(InputStream stream) throws Exception {
		// Each char is built from two bytes, low byte first, so bytes 0x41 0x00 give 'A'. Reading
		// stops at char 0, 9, 10 or 13, and then one further two-byte unit is skipped.
		String str = "";
		int l = 0;
		do {

			l = stream.read() | stream.read() << 8;
			if ((l == 0) || (l == 9) ||  (l == 10) || (l == 13))
				break;
			str = str + (char)l;

		} while (true);
		stream.skip(2L);
		return str;
	}

	/**
	 * Returns false and keeps the 93-slot array, with any strings read so far, if the resource is
	 * missing or a read fails.
	 */
	private static final boolean loadTexts(String path) {
		GameAssets.texts = new String[93];
		InputStream stream = null;
		try {
			stream = (path).getClass().getResourceAsStream("/" + path);
			// The first two bytes are skipped before the first string is read; exactly 92 strings
			// follow, filling texts[0] to texts[91].
			stream.skip(2L);
			if (stream == null)
				return false;
			int i = 0;
			do {
				GameAssets.texts[i] = readString(stream);
				i++;
			} while (i < 92);
			stream.close();
			System.gc();
		}
		catch (Exception e) {
			if (stream != null)
				try {
					stream.close();
				}
				catch (Exception e2) {
				}
			return false;
		}
		return true;
	}

	/**
	 * If no candidate exists, textPath is null and the call inside loadTexts throws; its catch
	 * turns that into a false return.
	 */
	public static final void loadLanguage() {

		final String textPath = GameAssets.findResource(GameAssets.textLanguageCodes);
		GameAssets.loadTexts(textPath);
	}

	/**
	 * The order matters: texts come before anything that displays them, and the resource index
	 * before the font, whose bytes it locates. Defaults are set before loadRecord so they survive
	 * a missing record, and saveRecord then writes a record back at once.
	 */
	public static final void loadAll() {
		loadLanguage();
		advanceLoadBar(15);

		GameAssets.loadResourceTable("/res-head.bin");
		advanceLoadBar(15);

		GameAssets.loadFont();
		advanceLoadBar(15);

		// Defaults: soundOn 0 (enabled), musicOn 1, and every saved best, flag and token count at
		// 0.
		GameAssets.resetSettings();
		advanceLoadBar(15);

		GameAssets.loadRecord();
		advanceLoadBar(15);

		GameAssets.saveRecord();
		advanceLoadBar(15);

		GameAssets.loadNumberImage();
		advanceLoadBar(15);

		// Images are only allocated here; loadImages fills them separately.
		GameAssets.allocateImages();
		advanceLoadBar(15);

		GameAssets.loadSounds();
	}

	public static final void resetSettings() {
		GameAssets.soundOn = 0;
		GameAssets.musicOn = 1;
		GameAssets.savedBestEasy = (GameAssets.savedBestNormal = (GameAssets.savedBestHard = (GameAssets.savedBestExpert = 0)));
		GameAssets.savedFlagCount = 0;
		GameAssets.savedTokenCount = 0;
		PuzzleGame.initHighScores();
	}

	/**
	 * Record 1 holds, in order, sound, the four best values, flag count, music and token count
	 * (one byte each). Each high score and then each time score follows as 4 big-endian bytes, so
	 * the 80-byte buffer fits at most 18 scores in total. It returns false if the store cannot be
	 * opened or the record cannot be read.
	 */
	public static final boolean loadRecord() {
		int idx = 0;
		byte[] data = new byte[80];
		RecordStore store;
		int nRecords;
		try {
			store = RecordStore.openRecordStore("Inc", true);
			nRecords = store.getNumRecords();
		} catch (Exception ex) {
			return false;
		}

		// An empty store is the first run: the defaults from resetSettings stay in place.
		if (nRecords != 0) {
			try {
				store.getRecord(1, data, 0);
			} catch (Exception ex) {
				return false;
			}

			GameAssets.soundOn = data[(idx++)];
			GameAssets.savedBestEasy = data[(idx++)];
			GameAssets.savedBestNormal = data[(idx++)];
			GameAssets.savedBestHard = data[(idx++)];
			GameAssets.savedBestExpert = data[(idx++)];
			GameAssets.savedFlagCount = data[(idx++)];
			GameAssets.musicOn = data[(idx++)];
			GameAssets.savedTokenCount = data[(idx++)];

			PuzzleGame.bestEasy = (byte)GameAssets.savedBestEasy;
			PuzzleGame.bestNormal = (byte)GameAssets.savedBestNormal;
			PuzzleGame.bestHard = (byte)GameAssets.savedBestHard;
			PuzzleGame.bestExpert = (byte)GameAssets.savedBestExpert;
			PuzzleGame.flagCount = (byte)GameAssets.savedFlagCount;
			PuzzleGame.tokenCount = (byte)GameAssets.savedTokenCount;

			for (int i = 0; i < PuzzleGame.highScores.length; i++) {
				// The & masks undo the sign extension of bytes above 127: bytes 00 00 01 2C give
				// 300.
				int v = data[(idx++)] << 24 | data[(idx++)] << 16 & 0xFF0000 | data[(idx++)] << 8 & 0xFF00 | data[(idx++)] & 0xFF;

				PuzzleGame.highScores[i] = v;
			}
			for (int i = 0; i < PuzzleGame.timeScores.length; i++) {
				int v = data[(idx++)] << 24 | data[(idx++)] << 16 & 0xFF0000 | data[(idx++)] << 8 & 0xFF00 | data[(idx++)] & 0xFF;

				PuzzleGame.timeScores[i] = v;
			}
		}
		try {
			if (store != null)
				store.closeRecordStore();
		} catch (Exception ex) {
			return false;
		}
		return true;
	}

	/**
	 * Writes the same layout that loadRecord reads, taking the counts from PuzzleGame, and returns
	 * false if the store cannot be written.
	 */
	public static final boolean saveRecord() {
		int idx = 0;
		byte[] data = new byte[80];
		data[(idx++)] = (byte)GameAssets.soundOn;
		data[(idx++)] = PuzzleGame.bestEasy;
		data[(idx++)] = PuzzleGame.bestNormal;
		data[(idx++)] = PuzzleGame.bestHard;
		data[(idx++)] = PuzzleGame.bestExpert;
		data[(idx++)] = PuzzleGame.flagCount;
		data[(idx++)] = (byte)GameAssets.musicOn;
		data[(idx++)] = PuzzleGame.tokenCount;
		for (int i = 0; i < PuzzleGame.highScores.length; i++) {
			int v = PuzzleGame.highScores[i];
			data[(idx++)] = (byte)(v >> 24 & 0xFF);
			data[(idx++)] = (byte)(v >> 16 & 0xFF);
			data[(idx++)] = (byte)(v >> 8 & 0xFF);
			data[(idx++)] = (byte)(v & 0xFF);
		}
		for (int i = 0; i < PuzzleGame.timeScores.length; i++) {
			int v = PuzzleGame.timeScores[i];
			data[(idx++)] = (byte)(v >> 24 & 0xFF);
			data[(idx++)] = (byte)(v >> 16 & 0xFF);
			data[(idx++)] = (byte)(v >> 8 & 0xFF);
			data[(idx++)] = (byte)(v & 0xFF);
		}
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore("Inc", true);
			int numRecords = store.getNumRecords();
			// A store with exactly one record is overwritten in place; otherwise a new record is
			// added.
			if (numRecords == 1)
				store.setRecord(1, data, 0, data.length);
			else
				store.addRecord(data, 0, data.length);
		} catch (Exception ex) {
			return false;
		} finally {
			try {
				if (store != null)
					store.closeRecordStore();
			} catch (Exception ex) {
			}
		}
		return true;
	}

	/**
	 * Switches to a screenTable row. Text pages (kind 201) clear the highlight to -1 and reset
	 * textScroll to 0; menus (kind 200) highlight the first item at cursorIndex 3. Text pages need
	 * texts and font already loaded.
	 */
	public static final void setScreen(short screenIndex) {
		GameAssets.screenId = screenIndex;
		GameAssets.screenKind = GameAssets.screenTable[GameAssets.screenId][1];
		if (GameAssets.screenKind == 201) {
			GameAssets.wrapText(GameAssets.texts[GameAssets.screenTable[GameAssets.screenId][2]], GameAssets.font, GameAssets.scrollLimit);
			GameAssets.cursorIndex = -1;
			GameAssets.selection = -1;
			PuzzleGame.textScroll = 0;
		} else {
			GameAssets.cursorIndex = 3;
			GameAssets.selection = 0;
		}
	}

	/**
	 * Sets the player's volume level where a VolumeControl exists; any failure, including a null
	 * player, is swallowed.
	 */
	public static final void setVolume(Player player, int volume) {
		try {
			VolumeControl volumeControl = 
				(VolumeControl)player.getControl("VolumeControl");
			if (volumeControl != null) {
				volumeControl.setLevel(volume);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Starts the queued sound and then shifts pendingSound into its place. If that sound's player
	 * is missing, all players are rebuilt and the method returns with the queue unchanged, so a
	 * later call starts it.
	 */
	public static final void playPending() {
		if (GameAssets.playingSound != -1) {
			try {
				// A playingSound outside the range of players throws here, and the catch skips to
				// the queue shift.
				if(players[GameAssets.playingSound] == null){
					loadSounds();
					return;
				}
				players[GameAssets.playingSound].start();
				
			} catch (Exception ex) {
			}
			GameAssets.playingSound = GameAssets.pendingSound;
			GameAssets.pendingSound = -1;
		}
	}
	
	/**
	 * Closes any existing players and builds one per soundFiles entry, choosing the content type
	 * from soundTypes and realizing each. A failed load leaves that slot null.
	 */
	public static final void loadSounds() 
    {	
       System.out.println("Load Sounds");
	   for (int i = 0; (players != null) && (i < players.length); i++) {
		 if (players[i] != null)
			players[i].close();
	   }
	   players = new Player[ GameAssets.soundFiles.length ];
	   for (int i = 0; i < GameAssets.soundFiles.length; i++) {
		 byte typeIndex;
		 typeIndex = GameAssets.soundTypes[i];
  
		 if (typeIndex == 1) 
		 {
        
            System.out.println("load wav");
			try {
		    	InputStream in = GameAssets.soundFiles.getClass().getResourceAsStream("/" + GameAssets.soundFiles[i]);
			    players[i] = Manager.createPlayer(in, "audio/x-wav");
			    players[i].realize();
                System.out.println("Sound loaded wav");
			} catch (Exception ex) 
		    {
		      System.out.println("Sound not loaded wav");
			}
		 } else if (typeIndex == 0)
		 {
	
            System.out.println("load mid");
			try {
			    InputStream in = GameAssets.soundFiles.getClass().getResourceAsStream("/" + GameAssets.soundFiles[i]);
			    players[i] = Manager.createPlayer(in, "audio/midi");
			    players[i].realize();
                System.out.println("Sound loaded mid");
			} catch (Exception ex)
			{
                System.out.println("Sound notloaded mid");
			}
		 }
	    // setVolume is also called for null slots, where it swallows the failure.
	    setVolume(players[i],100);
	 }
   } 
    
	/**
	 * Queues only while sound is enabled and nothing is waiting; otherwise the request is dropped.
	 */
	public static final void queueSound(int sound) {
		if ((GameAssets.soundOn == 0) && (GameAssets.playingSound == -1))

			GameAssets.playingSound = sound;
	}

	/**
	 * Stops each player, skipping null slots through the catch, and empties both queue slots.
	 */
	public static final void stopSounds() {
		if (GameAssets.players != null) {
			for (int i = 0; i < GameAssets.players.length; i++) {
				try {
					GameAssets.players[i].stop();
				} catch (Exception ex) {
				}
			}
		}
		GameAssets.playingSound = -1;
		GameAssets.pendingSound = -1;
	}

	// inserts '|' line breaks so that each line fits into maxWidth
	public static final String wrapText(String text, BitmapFont font, int maxWidth) {
		// The text gets a trailing '|' as an end marker, and each chosen break point is turned
		// into '|'. If every character measured 5 pixels and maxWidth were 30, "aa bb cc" would
		// become "aa bb|cc||". The first line ends at the space before "cc" because "aa bb cc"
		// measures 40, and a second '|' is appended at the end.
		StringBuffer wrapped = new StringBuffer(text);
		wrapped.append('|');
		int breakPos = 0;
		int pos = 0;
		for (int lineStart = 0; lineStart < wrapped.length(); lineStart = breakPos) {
			while (true) {
				// A '|' already in the text ends the line when the text before it fits within
				// maxWidth.
				if ((pos < wrapped.length()) && (wrapped.charAt(pos) != ' ')) {
					if ((wrapped.charAt(pos) == '|')
							&& (font.getSubstringWidth(wrapped.toString(), lineStart, pos - lineStart) < maxWidth)) {
						breakPos = pos;
						break;
					}
				}
				else {
					// At a space, or past the end, the line is ended at the last remembered space
					// once the width reaches maxWidth or the text runs out; otherwise this space
					// becomes the new candidate break.
					if ((font.getSubstringWidth(wrapped.toString(), lineStart, pos - lineStart) >= maxWidth) ||
							(pos >= wrapped.length())) {
						wrapped.setCharAt(breakPos, '|');
						break;
					}
					breakPos = pos;
				}
				pos++;
			}
			// The next line starts just after the break.
			breakPos++;
			pos = breakPos;
		}
		wrapped.append('|');

		return wrapped.toString();
	}

	/**
	 * A screenTable row is {parent, kind, then text index / target pairs}, and selected points at
	 * a target slot. Targets 0 to 99 are screen rows and also raise menuState; 100 to 199 are
	 * handleAction ids. On row 0, item 0 (slot 3) opens screen 8, and item 3 (slot 9) runs action
	 * 103.
	 */
	public static final void applyScreenEntry(int selected) {
		short value = GameAssets.screenTable[GameAssets.screenId][selected];
		if ((value >= 0) && (value < 100)) {
			GameAssets.setScreen(value);
			GameAssets.menuState += 1;
		}
		if ((value >= 100) && (value < 200))
			GameAssets.handleAction(value);
	}
}
