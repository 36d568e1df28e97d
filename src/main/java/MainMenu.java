/*
 * Runs the front-end menus: numbered screens kept in static fields, switched by a
 * request-and-transition cycle, laid out from the menuLayouts table and painted inside a sliding
 * frame of sprites. enter loads the settings, the profile, the sprites and the language texts.
 * After that, update is called each frame: it advances updateTransition, reads the saved key bits
 * from FontLayout once the screen is fully open, and sends them to onSelect, onBack, onLeft,
 * onRight, onUp or onDown. Those handlers only record a target through requestMenu or
 * requestUnlock. updateTransition then closes the panel, runs any pending save, audio or text
 * work, sets currentMenu and calls setupMenu, which rebuilds itemLines, itemOffsets, contentTop
 * and viewHeight for paint and drawContent. A request with bit 0x8000 set ends the menu, and
 * update hands control back to GameView. Some screens also drive SmsSender while they are drawn,
 * reacting to its pending, sent and failed flags from inside drawContent.
 */
import javax.microedition.lcdui.Graphics;

public final class MainMenu {

	/**
	 * While true, requestMenu turns any request into menu 35, so the language list has to be
	 * passed first; enter and a selection in menu 35 both clear it.
	 */
	public static boolean cutsceneActive = false;

	/**
	 * Set by several back and select handlers. The next transition consumes it: it writes
	 * HudLabels.labelIndex into SaveData.values[playNamesID] and saves the settings, combined with
	 * a text reload or a profile save when reloadRequested or deleteRequested is also set.
	 */
	private static boolean navPending;
	/**
	 * When set, the next transition saves the settings and profiles 0 to 3 behind dialog 6 and
	 * skips the other pending work for that switch.
	 */
	private static boolean needsReload;
	/**
	 * enter counts one extra dialog step while this is set, then clears it.
	 */
	public static boolean showIntro;

	/**
	 * Consumed by the next transition, which opens and closes dialog 1 and then clears it.
	 */
	private static boolean flushRequested;
	/**
	 * Makes the next transition save the profile at HudLabels.labelIndex. enter also reads it, but
	 * saves only when a profile index is set and otherwise drops the request.
	 */
	public static boolean saveRequested;
	/**
	 * Makes the next transition save the profile at selectedProfile, the one just edited or reset,
	 * rather than the active one.
	 */
	private static boolean deleteRequested;
	/**
	 * Set when the language choice in SaveData.values[10] changes, so the next transition re-runs
	 * loadTexts with the new strings.
	 */
	private static boolean reloadRequested;

	/**
	 * Audio set to load and start at the next transition; -1 means no change is pending. Menu 34
	 * sets it and enter resets it.
	 */
	private static int pendingTrack;

	/**
	 * Audio set that is playing now. Every restart of music after a key press or an option toggle
	 * plays this index.
	 */
	static int currentTrack = 0;

	/**
	 * Frame, highlight, arrow and soft-key images from /menu.pak. Slot k holds pack sprite k+1,
	 * and loadSprites treats a null slot 0 as not loaded.
	 */
	public static FontRenderer[] sprites = new FontRenderer[29];

	/**
	 * Full length of a stat bar in menu 10: screenWidth * 64 >> 8, a quarter of the screen, for
	 * example 60 pixels on a 240-pixel screen.
	 */
	private static int barWidth;

	/**
	 * Laid-out title of the current menu. When null, drawContent draws no title and the layout
	 * code measures it through FontLayout.
	 */
	private static int[] titleData;

	/**
	 * One laid-out text per entry of the current menu. itemOffsets holds each entry's start along
	 * the list axis, x for one-row lists and y for columns.
	 */
	private static int[][] itemLines;
	private static int[] itemOffsets;
	/**
	 * Text scrolls by one font line per up or down press.
	 */
	private static final int scrollStep = FontLayout.fontHeight;

	/**
	 * Index of the highlighted entry. updateTransition sets it to 0 before setupMenu, and some
	 * setups then move it to a remembered entry.
	 */
	private static int selected;

	/**
	 * Eased x scroll of one-row lists, moved in update so the highlighted entry drifts to the
	 * screen centre.
	 */
	private static int listScroll;
	/**
	 * Opening amount of the panel as a fraction of 256, driven by transitionPhase; paint uses it
	 * for the border gap and the soft-key slide.
	 */
	private static int slideOffset;
	/**
	 * Sideways spread of the frame pieces, a fraction of 256. At 256 paint offsets them by 10
	 * pixels.
	 */
	private static int fadeShift;

	/**
	 * Runs from 0, panel closed and menus switchable, to 384, panel fully open with input
	 * accepted. Each update moves it by 25, so opening takes 16 updates.
	 */
	private static int transitionPhase;

	/**
	 * Height of sprites[13], the top frame piece; paint lifts the upper sprite row by this much.
	 */
	private static int topMargin;
	/**
	 * Width of the centre frame sprite; the tiled side pieces start this far right of centerX.
	 */
	private static int sideWidth;
	private static int bottomOffset;
	/**
	 * Left x of the centre frame piece: (screenWidth - width of sprites[23]) / 2.
	 */
	private static int centerX;
	/**
	 * Number of side tiles drawn on each side of the centre pieces: 1 + (centerX + 10) / tile
	 * width, enough to reach past the screen edge.
	 */
	private static int tileCount;

	/**
	 * Caption and value lines of the level detail view: the icon* arrays hold captions from texts
	 * 27 to 29, the text* arrays the name, type and score of the shown level.
	 */
	private static int[] iconTop;
	private static int[] textTop;
	private static int[] iconMid;
	private static int[] textMid;
	private static int[] iconBot;
	private static int[] textBot;
	/**
	 * Captions of the three stat bars in menu 10, from texts 105 to 107.
	 */
	private static int[] barLabelOne;
	private static int[] barLabelTwo;
	private static int[] barLabelThree;

	/**
	 * Once set, update stops running menus and asks GameView for a new state every frame, and
	 * paint only fills the screen.
	 */
	private static boolean exiting;
	/**
	 * While set, input is ignored and paint draws FontLayout.slots on a bottom strip in place of
	 * the soft-key icons.
	 */
	private static boolean showDebug;
	private static boolean inputLocked;

	/**
	 * Menu on screen. requestedMenu is the one asked for; the two differ only while a transition
	 * is due.
	 */
	static int currentMenu;
	private static int requestedMenu;

	/**
	 * Filled by requestUnlock: the menu to show after the unlock notice (menu 22), and the bit set
	 * that menu 22 turns into profile flags.
	 */
	private static int unlockMenu;
	private static int unlockBits;

	/**
	 * Frame counter for the highlight pulse; fadeColor is the colour derived from it for the
	 * selection bar.
	 */
	private static int animTick;
	private static int fadeColor;

	/**
	 * Tiles needed to span the screen for the highlight edges, with the tile width and the height
	 * of the upper edge.
	 */
	private static int tileRepeat;
	private static int tileYOffset;
	private static int tileWidth;

	/**
	 * Entry whose stats menu 10 is showing. It lags selected while the bars fade out, so the old
	 * bars shrink before new ones grow.
	 */
	private static int optionIndex;
	/**
	 * Level whose details are laid out in menu 8 or 18. -1 forces updateSelection to rebuild them;
	 * afterGame also reads it as the level just raced.
	 */
	private static int levelIndex;
	/**
	 * Level highlighted last in menu 8, kept so the list reopens on it.
	 */
	public static int selectedLevel;
	/**
	 * Growth of the stat bars in menu 10, from 0 to 256, 20 per update.
	 */
	private static int barProgress;

	/**
	 * Targets of the yes/no question in menu 13: yes goes to nextState, no to returnState.
	 * playerRequested asks that menu to restart the music after answering yes.
	 */
	public static boolean playerRequested;
	public static int nextState;
	public static int returnState;

	/**
	 * Vertical centre of the screen, set by reset; the panel opens symmetrically about it.
	 */
	private static int centerY;
	/**
	 * Current open height of the panel: slideOffset * (panel height + 16) >> 8.
	 */
	private static int slideAmount;
	/**
	 * Top y of the panel for the current menu: half the screen height minus half the panel height
	 * from menuLayouts.
	 */
	private static int menuTop;
	/**
	 * Height of the text or items measured by setupMenu; it is compared with viewHeight to decide
	 * on centring and scrolling.
	 */
	private static int contentHeight;
	private static int viewHeight;
	/**
	 * y where item offsets start; drawContent clips list text to the span from contentTop to
	 * contentTop + viewHeight.
	 */
	private static int contentTop;
	/**
	 * Vertical scroll of text pages, clamped in update between 0 and the overflow plus one line.
	 */
	private static int itemScroll;

	/**
	 * Column tab stops that the standings put in FontLayout.tabStops: three columns (placing,
	 * name, total) or two when no race has run.
	 */
	private static final int[] scrollSpeeds = {0, 20, 100};
	private static final int[] scrollSpeedsAlt = {0, 100};
	/**
	 * Title and body text ids of the help pages in menu 40, one entry per page; subtitleIds.length
	 * also bounds the page index in update.
	 */
	private static final int[] titleIds = {128, 128, 128, 128, 128, 134, 134, 140, 140, 140};
	private static final int[] subtitleIds = {132, 130, 131, 129, 133, 135, 136, 138, 137, 139};

	/**
	 * Laid-out title and body of the help page on screen, and that page's image from pageSprites.
	 */
	private static int[] titleText;
	private static int[] subtitleText;
	private static int pageIndex = 0;
	private static FontRenderer pageImage;
	/**
	 * Help page images from three packs, filled by loadSprites. Slots 10 and 11 are the alternate
	 * frames for pages 7 and 8.
	 */
	private static FontRenderer[] pageSprites = new FontRenderer[12];

	/**
	 * Text ids of the main menu entries. onSelect in menu 1 handles them by position: 0 play, 1
	 * profiles, 2 help, 3 the menu 2 list, 4 exit question.
	 */
	private static final int[] mainMenuIds = {13, 14, 18, 16, 17};
	/**
	 * Entries of menu 12, gated through unlockIndexes: entry 0 ungated (-1), entry 1 needs profile
	 * flag 0.
	 */
	private static final int[] profileMenuIds = {24, 25};
	private static final int[] difficultyIds = {31, 32, 33, 34};
	private static final int[] yesNoIds = {2, 3};
	private static final int[] unlockIndexes = {-1, 0};
	/**
	 * Profile flag required by each entry of menu 14 in turn: flags 3, 4, 5 and 6 for entries 0 to
	 * 3.
	 */
	private static final int[] requiredUnlocks = {3, 4, 5, 6};
	private static final int[] helpTextIds = {165, 166, 167, 168, 170};
	/**
	 * Text ids of the options in menu 4; the option* arrays that follow are parallel to this one,
	 * one column per option.
	 */
	private static final int[] optionTextIds = {54, 100, 56};
	private static final int[] infoIds = {20, 22, 177, 178};
	private static final int[] aboutIds = {180};
	private static final int[] singleIds = {90};

	/**
	 * Entries of menu 34 with the profile flag each needs, -1 meaning always open; the chosen
	 * entry selects the audio set.
	 */
	private static final int[] endingIds = {159, 160, 161, 162, 163};
	private static final int[] endingUnlocks = {-1, 9, 10, 11, 12};

	/**
	 * The option tables in use, pointed at the option* arrays by menu 4's setup. onLeft, onRight,
	 * syncOptions and setOptionItems index them by entry.
	 */
	private static int[] itemIds = null;
	private static int[] itemStatKeys = null;
	private static int[] itemValues = null;
	private static int[] itemTypes = null;
	private static int[] itemMax = null;
	private static int[] itemMin = null;
	private static int[] itemStep = null;

	/**
	 * Working values of the options, loaded from SaveData by syncOptions(true) and written back
	 * after each change.
	 */
	private static final int[] optionValues = new int[optionTextIds.length];
	/**
	 * SaveData index per option. Type 0 options use SaveData.flags, other types SaveData.values;
	 * type 5 uses it as a profile flag that gates the entry.
	 */
	private static final int[] optionStatKeys = {13, 12, 9};
	/**
	 * Option kinds: 0 toggles on and off, 4 cycles through three texts, 5 opens another menu;
	 * setOptionItems and onLeft and onRight branch on these.
	 */
	private static final int[] optionTypes = {0, 4, 5};
	/**
	 * Bounds and step for stepped options: onLeft and onRight wrap a value past one bound round to
	 * the other.
	 */
	private static final int[] optionMaxValues = {1, 2, 0};
	private static final int[] optionMinValues = {1, 0, 0};
	private static final int[] optionStepValues = {1, 1, 0};
	// per menu: panel height and layout flags
	private static final int[][] menuLayouts = {{0, 0}, {140, 82160}, {160, 73778}, {140, 73778}, {140, 73778}, {140, 73778}, {140, 73778}, {140, 73770}, {140, 73731}, {140, 65570}, {140, 73739}, {160, 73770}, {140, 73778}, {140, 65584}, {140, 73778}, {140, 81954}, {140, 73778}, {140, 65570}, {140, 73730}, {140, 65584}, {140, 73762}, {140, 65584}, {140, 65570}, {140, 73778}, {140, 73778}, {140, 73731}, {140, 65570}, {140, 65584}, {140, 65584}, {140, 65586}, {140, 8226}, {140, 73778}, {140, 73778}, {140, 73731}, {140, 73778}, {140, 65586}, {140, 73776}, {140, 73776}, {140, 73778}, {140, 8226}, {140, 8195}, {140, 8226}, {0, 0}, {0, 0}, {0, 0}};
	/**
	 * For menu 10: the gate index per entry and whether each entry is enabled; entries 2 and 3 are
	 * set true whenever menu 10 is set up.
	 */
	private static final int[] itemIndexes = {0, 1, 2, 3};
	private static boolean[] itemEnabled = {true, true, false, false};

	/**
	 * Kind of play chosen in menu 12: 1 for a single race, 2 for a cup. afterGame grants race
	 * unlocks only for 1.
	 */
	public static int gameMode;

	/**
	 * Menu that the profile screens return to; 12 means a play choice is waiting for a valid
	 * profile.
	 */
	private static int returnMenu;
	/**
	 * Profile slot being viewed, named or reset in menus 23 to 29, which can differ from the
	 * active HudLabels.labelIndex.
	 */
	private static int selectedProfile;
	/**
	 * Letters offered for names plus a final confirm slot; nameLetters holds the same letters as
	 * strings and the confirm label last.
	 */
	private static char[] nameChars;
	private static int[] nameHeaderLines;
	private static String[] nameLetters;
	/**
	 * Name being typed in menu 25, at most 8 letters long.
	 */
	private static String playerName;

	/**
	 * Title, body and next menu of the info screen, menu 26, filled by showInfo.
	 */
	private static String pendingTitle;
	private static String pendingMessage;
	private static int pendingNext;
	private static int[] warningLines;
	private static int[] fallbackLabel;

	/**
	 * Title and body of the help text shown in menu 39.
	 */
	private static String infoTitle;
	private static String infoBody;

	/**
	 * Frames counted after the number is sent from menu 11; at 20 the second message goes out and
	 * menu 6 returns.
	 */
	static int blinkCounter = 0;
	static boolean flashing = false;

	/**
	 * 1 where a level can be played. Level 0 starts open; enter copies the saved unlocks and the
	 * SmsSender success path adds new ones.
	 */
	static int[] levelUnlocked = {1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

	/**
	 * Key codes compared with FontLayout.lastCode for the two soft keys; after handling, the code
	 * resets lastCode to 0 so each press acts once.
	 */
	static int keySoftLeft = -6;
	static int keySoftRight = -7;
	/**
	 * Cup difficulty from 1 to 4, set by drawContent from the entry highlighted in menu 14. Menu
	 * 17 maps it to 300, 480, 600 or 720 seconds for Stage.timeLeft.
	 */
	static int difficulty = 0;
	/**
	 * True while the entry shown in menu 10 is not yet open. Entries 1 and 2 open once
	 * soundUnlocked or musicUnlocked and the matching SaveStore field is 1.
	 */
	static boolean lockedInput = false;
	static boolean soundUnlocked = false;
	static boolean musicUnlocked = false;
	/**
	 * While true, selecting in menu 4 does nothing and entry 2 of menu 4 shows the SmsSender
	 * screen. It is cleared once that send succeeds or when SaveStore.saveVersion is 1.
	 */
	static boolean tutorialActive = true;

	// border width and colour of each outline ring
	static int[][][] colorTables = {{{9, 12560009}, {8, 10059874}, {6, 14339001}, {3, 16777215}, {1, 15457482}}, {{3, 12560009}, {2, 5325617}, {1, 12560009}, {0, 16777215}}};

	/**
	 * Slot in SaveData.values that holds the active profile index; enter reads the same slot as
	 * values[11].
	 */
	static final int playNamesID = 11;

	/**
	 * Puts the panel centre at mid-screen and makes menu 0 both current and requested, so no
	 * transition is due until a menu is requested.
	 */
	public static final void reset() {
		centerY = GameView.screenHeight >> 1;

		currentMenu = 0;
		requestedMenu = 0;
		transitionPhase = 0;
	}

	public static final void enter() {

		// Copies the unlock state stored in SaveStore into the menu's flags: each saved field
		// equal to 1 opens one option or level.
		if (SaveStore.saveVersion == 1)
			tutorialActive = false;

		if (SaveStore.difficulty == 1)
			soundUnlocked = true;
		if (SaveStore.soundOn == 1)
			musicUnlocked = true;

		if (SaveStore.kills == 1)
			levelUnlocked[1] = 1;
		if (SaveStore.deaths == 1)
			levelUnlocked[2] = 1;
		if (SaveStore.ammo == 1)
			levelUnlocked[3] = 1;
		if (SaveStore.health == 1)
			levelUnlocked[4] = 1;
		if (SaveStore.weaponLevel == 1)
			levelUnlocked[5] = 1;
		if (SaveStore.unlocked == 1)
			levelUnlocked[6] = 1;
		if (SaveStore.stage == 1)
			levelUnlocked[7] = 1;
		if (SaveStore.timeLeft == 1)
			levelUnlocked[8] = 1;
		if (SaveStore.hits == 1)
			levelUnlocked[9] = 1;
		if (SaveStore.misses == 1)
			levelUnlocked[10] = 1;
		if (SaveStore.bonus == 1)
			levelUnlocked[11] = 1;
		if (SaveStore.combo == 1)
			levelUnlocked[12] = 1;
		if (SaveStore.maxCombo == 1)
			levelUnlocked[13] = 1;
		if (SaveStore.highScore == 1)
			levelUnlocked[14] = 1;
		if (SaveStore.gamesPlayed == 1)
			levelUnlocked[15] = 1;

		// Sprites are loaded before the metrics further down, which read sizes from sprites 2, 10,
		// 13, 23 and 24.
		loadSprites();
		currentMenu = 0;
		// Saves default settings when none can be loaded, so the values read below exist.
		if (!SaveData.loadSettings())
			SaveData.saveSettings();
		// Loads profile slot 0 alone; the bound of 1 keeps the loop to that slot.
		for (int i = 0; i < 1; i++) {

			SaveData.loadProfile(i);

		}
		// Restores the active profile index saved in the settings and marks profile 0 as named.
		HudLabels.labelIndex = SaveData.values[11];
		SaveData.profileValues[0][0] = 1;

		pendingTrack = -1;
		GameView.paused = true;

		try {
			// Number of dialog steps: 2 by default, one more for the intro and one more when a
			// pending save will run.
			int data = 2;
			if (showIntro)
				data++;
			if (saveRequested) {
				if (HudLabels.labelIndex != -1)
					data++;
				else
					saveRequested = false;
			}

			// Dialog stays open while the language strings and audio load; the first language
			// text, when present, is split into it.
			Dialog.openDialog(data, true, false, null);

			cutsceneActive = false;

			if (LanguageStrings.isLoaded())
				Dialog.splitText(LanguageStrings.getText(0));

			if (showIntro) {
				showIntro = false;
			}

			// Pending save of the active profile from before the menu was entered; with no active
			// profile the request was dropped above.
			if (saveRequested) {
				saveRequested = false;
				SaveData.saveProfile(HudLabels.labelIndex);
			}

			// For example, a 240-pixel screen gives 240 * 64 >> 8 = 60.
			barWidth = (GameView.screenWidth * 64) >> 8;
			exiting = false;
			slideOffset = 0;

			topMargin = sprites[13].getHeight();
			sideWidth = sprites[13].getWidth();
			bottomOffset = sprites[10].getHeight();

			// Enough highlight tiles to pass the right edge: with a 240-pixel screen and 32-pixel
			// tiles, 1 + 250 / 32 = 8 tiles.
			tileRepeat = 1 + (GameView.screenWidth + 10) / sprites[2].getWidth();
			tileWidth = sprites[2].getWidth();
			tileYOffset = sprites[2].getHeight();

			centerX = (GameView.screenWidth - sprites[23].getWidth()) >> 1;
			tileCount = 1 + (centerX + 10) / sprites[24].getWidth();

			// The audio set must be loaded before playTrackNow; on the first run playback is left
			// for later.
			AudioManager.setVolume(SaveData.values[9]);

			if (!AudioManager.isLoaded(currentTrack))
				AudioManager.loadSet(currentTrack);
			// SaveData.flags[13] is the switch that option 0 of menu 4 toggles and that
			// syncOptions turns into playback start or stop.
			if (!GameView.firstRun && SaveData.flags[13])
				AudioManager.playTrackNow(currentTrack, true);

			if (LanguageStrings.isLoaded())
				loadTexts();

		} catch (Exception e) {
			// On failure the error is printed and shown, and the rest of enter still runs so the
			// menu un-pauses.
			System.out.println("menu exception: " + e.toString());
			e.printStackTrace();
			Main.showError(e.toString());
		}

		GameView.paused = false;

		// After loading, profile 0 becomes active and gets flags 0, 3 to 6 and 9 to 12, so its
		// modes, difficulties, tracks and option entry are open from the start.
		HudLabels.labelIndex = 0;

		SaveData.profileFlags[HudLabels.labelIndex][9] = true;
		SaveData.profileFlags[HudLabels.labelIndex][10] = true;
		SaveData.profileFlags[HudLabels.labelIndex][11] = true;
		SaveData.profileFlags[HudLabels.labelIndex][12] = true;

		SaveData.profileFlags[HudLabels.labelIndex][0] = true;
		SaveData.profileFlags[HudLabels.labelIndex][3] = true;
		SaveData.profileFlags[HudLabels.labelIndex][4] = true;
		SaveData.profileFlags[HudLabels.labelIndex][5] = true;
		SaveData.profileFlags[HudLabels.labelIndex][6] = true;
	}

	/**
	 * Loads four packs in turn, reporting progress 0 to 4 through GameView. Each pack is released
	 * before the next is loaded, so its sprites are wrapped in FontRenderer first.
	 */
	public static final void loadSprites() {
		// After unload both arrays are null; they are recreated here so the loads below have
		// somewhere to write.
		if (sprites == null) {
			pageSprites = new FontRenderer[12];
			sprites = new FontRenderer[29];
		}

		// Slot 0 is filled only by the last pack, so a failed earlier load leaves it null and the
		// next call tries every pack again.
		if (sprites[0] == null) {
			System.out.println("loading menu texture geil!!");
			try {
				GameView.progressScaled = true;
				GameView.progressTotal = 4;
				GameView.progressDone = 0;

				// Help page images come from three packs; page slots 0 to 4 from the first, 5 and
				// 6 from the second, 7 to 11 from the overlay pack.
				Main.packLoader.load("/Pickups.pak", true);
				pageSprites[0] = new FontRenderer(Main.packLoader.getSprite(1));
				pageSprites[1] = new FontRenderer(Main.packLoader.getSprite(2));
				pageSprites[2] = new FontRenderer(Main.packLoader.getSprite(3));
				pageSprites[3] = new FontRenderer(Main.packLoader.getSprite(5));
				pageSprites[4] = new FontRenderer(Main.packLoader.getSprite(4));
				Main.packLoader.release();

				GameView.progressDone = 1;

				Main.packLoader.load("/Weapons.pak", true);
				pageSprites[5] = new FontRenderer(Main.packLoader.getSprite(1));
				pageSprites[6] = new FontRenderer(Main.packLoader.getSprite(7));
				Main.packLoader.release();
				GameView.progressDone = 2;

				Main.packLoader.load("/overlay.pak", true);
				pageSprites[7] = new FontRenderer(Main.packLoader.getSprite(16));
				pageSprites[8] = new FontRenderer(Main.packLoader.getSprite(12));
				pageSprites[9] = new FontRenderer(Main.packLoader.getSprite(5));

				pageSprites[10] = new FontRenderer(Main.packLoader.getSprite(15));
				pageSprites[11] = new FontRenderer(Main.packLoader.getSprite(11));

				Main.packLoader.release();
				GameView.progressDone = 3;

				Main.packLoader.load("/menu.pak", true);
				sprites[0] = new FontRenderer(Main.packLoader.getSprite(1));
				sprites[1] = new FontRenderer(Main.packLoader.getSprite(2));
				sprites[2] = new FontRenderer(Main.packLoader.getSprite(3));
				sprites[3] = new FontRenderer(Main.packLoader.getSprite(4));
				sprites[4] = new FontRenderer(Main.packLoader.getSprite(5));
				sprites[5] = new FontRenderer(Main.packLoader.getSprite(6));
				sprites[6] = new FontRenderer(Main.packLoader.getSprite(7));
				sprites[7] = new FontRenderer(Main.packLoader.getSprite(8));
				sprites[8] = new FontRenderer(Main.packLoader.getSprite(9));
				sprites[9] = new FontRenderer(Main.packLoader.getSprite(10));
				sprites[10] = new FontRenderer(Main.packLoader.getSprite(11));
				sprites[11] = new FontRenderer(Main.packLoader.getSprite(12));
				sprites[12] = new FontRenderer(Main.packLoader.getSprite(13));
				sprites[13] = new FontRenderer(Main.packLoader.getSprite(14));
				sprites[14] = new FontRenderer(Main.packLoader.getSprite(15));
				sprites[15] = new FontRenderer(Main.packLoader.getSprite(16));
				sprites[16] = new FontRenderer(Main.packLoader.getSprite(17));
				sprites[17] = new FontRenderer(Main.packLoader.getSprite(18));
				sprites[18] = new FontRenderer(Main.packLoader.getSprite(19));
				sprites[19] = new FontRenderer(Main.packLoader.getSprite(20));
				sprites[20] = new FontRenderer(Main.packLoader.getSprite(21));
				sprites[21] = new FontRenderer(Main.packLoader.getSprite(22));
				sprites[22] = new FontRenderer(Main.packLoader.getSprite(23));
				sprites[23] = new FontRenderer(Main.packLoader.getSprite(24));
				sprites[24] = new FontRenderer(Main.packLoader.getSprite(25));
				sprites[25] = new FontRenderer(Main.packLoader.getSprite(26));
				sprites[26] = new FontRenderer(Main.packLoader.getSprite(27));
				sprites[27] = new FontRenderer(Main.packLoader.getSprite(28));
				sprites[28] = new FontRenderer(Main.packLoader.getSprite(29));
				Main.packLoader.release();

				// Progress is cleared once all four packs are in, so later loading screens start
				// from zero.
				GameView.progressDone = 4;
				GameView.progressScaled = false;
				GameView.progressTotal = 0;
				GameView.progressDone = 0;
			} catch (Exception e) {
				System.out.println("Fejl ved load af textures til menuen!!!\n");
				e.printStackTrace();
			}
		} else
			System.out.println("sprites var loaded!");
	}

	/**
	 * Rebuilds every text that depends on the language: detail captions, bar captions, name entry
	 * letters, warning and fallback lines. It runs after any language change because earlier
	 * layouts hold the old strings.
	 */
	public static final void loadTexts() {
		try {
			iconTop = FontLayout.layoutText(LanguageStrings.getText(27), 2);
			iconMid = FontLayout.layoutText(LanguageStrings.getText(28), 2);
			iconBot = FontLayout.layoutText(LanguageStrings.getText(29), 2);

			barLabelOne = FontLayout.layoutText(LanguageStrings.getText(105), 0);
			barLabelTwo = FontLayout.layoutText(LanguageStrings.getText(106), 0);
			barLabelThree = FontLayout.layoutText(LanguageStrings.getText(107), 0);

			String path = LanguageStrings.getText(83);
			char[] chars = path.toCharArray();

			// one extra slot at the end for the confirm entry
			nameChars = new char[chars.length + 1];
			nameChars[nameChars.length - 1] = '\u00ff';

			nameHeaderLines = FontLayout.layoutText(LanguageStrings.getText(85), 0);

			for (int i = 0; i < chars.length; i++) {

				nameChars[i] = chars[i];

			}

			// Each letter becomes a one-character string so setItems can lay it out as its own
			// entry; the last slot gets the confirm label.
			nameLetters = new String[nameChars.length];

			for (int i = 0; i < nameChars.length - 1; i++) {

				nameLetters[i] = new String(nameChars, i, 1);

			}

			nameLetters[nameChars.length - 1] = LanguageStrings.getText(84);

			warningLines = FontLayout.layoutText(LanguageStrings.getText(11), 2);
			fallbackLabel = FontLayout.layoutText(LanguageStrings.getText(1), 0);
		} catch (Exception e) {
			// A missing text stops the rebuild, and the error is shown instead of being thrown to
			// the caller.
			Main.showError(e.toString());
		}
	}

	/**
	 * Frees the audio set, help texts and both sprite arrays. The next loadSprites sees the null
	 * arrays, creates new ones and loads every pack again.
	 */
	public static final void unload() {
		AudioManager.unloadSet();

		infoTitle = null;
		infoBody = null;

		sprites = null;
		pageSprites = null;

		System.gc();
	}

	/**
	 * Records which menu to show next; updateTransition does the switch once the panel has closed.
	 * A request equal to the current or pending menu is ignored, so repeated presses during a
	 * transition do nothing.
	 */
	public static final void requestMenu(int requested) {
		if (cutsceneActive) {
			requested = 35;
		}

		if (requested == currentMenu || requested == requestedMenu) {
			return;

		}

		switch (requested) {
			// With a saved cup (profile value 5 not 0) and not coming from the resume question,
			// the cup state is restored from profile values 6 to 11 and the request becomes menu
			// 28. For example, value 5 = 1 turns a request for 12 into 28.
			case 12:
				if (SaveData.profileValues[HudLabels.labelIndex][5] == 0 || currentMenu == 28)
					break;
				HudLabels.cupRunning = true;
				HudLabels.cupType = SaveData.profileValues[HudLabels.labelIndex][6];
				HudLabels.racesRun = SaveData.profileValues[HudLabels.labelIndex][7];
				HudLabels.scores[0] = SaveData.profileValues[HudLabels.labelIndex][8];
				HudLabels.scores[1] = SaveData.profileValues[HudLabels.labelIndex][9];
				HudLabels.scores[2] = SaveData.profileValues[HudLabels.labelIndex][10];
				HudLabels.scores[3] = SaveData.profileValues[HudLabels.labelIndex][11];
				requested = 28;
				break;
		}

		requestedMenu = requested;
	}

	/**
	 * Fills menu 26 with a message; selecting there continues to next.
	 */
	public static final void showInfo(String title, String message, int next) {
		pendingTitle = title;
		pendingMessage = message;
		pendingNext = next;
		requestMenu(26);
	}

	/**
	 * Shows the unlock notice, menu 22, which sets the profile flags in bits and then goes to
	 * unlockMenuIndex. It writes requestedMenu directly, so cutsceneActive and the menu 12 rule in
	 * requestMenu do not apply; a notice already current or pending is not replaced.
	 */
	public static final void requestUnlock(int unlockMenuIndex, int bits) {
		System.out.println("setMenuUnlock");
		if (22 == currentMenu || 22 == requestedMenu)
			return;
		System.out.println("setMenuUnlock: -> request! unlock!");
		requestedMenu = 22;
		unlockMenu = unlockMenuIndex;
		unlockBits = bits;
	}

	/**
	 * Picks the menu after a race. A running cup (cupRunning) shows its results at 17. Otherwise a won
	 * race in mode 1 may request unlocks, and a lost first level before flag 0 shows menu 41. If
	 * none of these apply, the main menu follows.
	 */
	public static final void afterGame() {
		if (HudLabels.cupRunning) {
			requestMenu(17);
			return;
		}

		// Stays 0 unless one of the screens below was requested, so the main menu is the fallback.
		int showed = 0;

		if (gameMode == 1) {

			System.out.println("GameStats.raceWon=" + HudLabels.raceWon);
			if (GameView.levelTypes[levelIndex] == 0) {
				if (!SaveData.profileFlags[HudLabels.labelIndex][0] && HudLabels.raceWon) {
					// Bits 1, 8 and 512 grant profile flags 0, 3 and 9 through menu 22.
					requestUnlock(1, 1 + 8 + 512);
					showed = 1;

				}
			}
			// Levels of type 2 or more share one unlock: bits 128 and 4096 grant flags 7 and 12.
			if (GameView.levelTypes[levelIndex] >= 2) {
				if (!SaveData.profileFlags[HudLabels.labelIndex][7] && HudLabels.raceWon) {
					requestUnlock(1, 128 + 4096);
					showed = 1;
				}
			}

		}

		System.out.println("unlock championship = " + SaveData.profileFlags[HudLabels.labelIndex][0]);
		// Losing level 0 before flag 0 is granted shows menu 41, which reports PodPlayer.place.
		if (levelIndex == 0) {
			if (!SaveData.profileFlags[HudLabels.labelIndex][0] && !HudLabels.raceWon) {
				requestMenu(41);
				showed = 1;
			}
		}

		if (showed == 0)
			requestMenu(1);
	}

	public static final void setupMenu() {
		// Centres the panel: with a 320-pixel screen and a panel height of 140, menuTop = 160 - 70
		// = 90.
		menuTop = (GameView.screenHeight >> 1) - (menuLayouts[currentMenu][0] >> 1);
		itemScroll = 0;

		switch (currentMenu) {
			case 1:
				titleData = null;
				// Bit 1 of the layout flags makes every list setup here build one horizontal row
				// rather than a column.
				setMenuItemsById(mainMenuIds, (menuLayouts[currentMenu][1] & 1) == 1);
				break;

			case 2:
				titleData = FontLayout.layoutText(LanguageStrings.getText(16), 1, GameView.screenWidth);
				setMenuItemsById(infoIds, (menuLayouts[currentMenu][1] & 1) == 1);
				break;

			case 4:
				titleData = FontLayout.layoutText(LanguageStrings.getText(20), 1, GameView.screenWidth);
				// Points the shared option tables at menu 4's arrays, then fills their values from
				// SaveData before the entries are laid out.
				itemIds = optionTextIds;
				itemStatKeys = optionStatKeys;
				itemValues = optionValues;
				itemTypes = optionTypes;
				itemMax = optionMaxValues;
				itemMin = optionMinValues;
				itemStep = optionStepValues;
				syncOptions(true);

				// startIndex -1 lays out every option entry and rebuilds the offsets.
				setOptionItems(itemIds, false, -1);
				break;

			case 6:
				titleData = FontLayout.layoutText(LanguageStrings.getText(178), 1, GameView.screenWidth);
				setMenuItemsById(aboutIds, (menuLayouts[currentMenu][1] & 1) == 1);
				break;
			case 7:
				titleData = FontLayout.layoutText(LanguageStrings.getText(179), 1, GameView.screenWidth);
				setText(LanguageStrings.getText(181));
				break;

			case 8:
				// Reopens on the last highlighted level. levelIndex -1 makes updateSelection treat
				// it as new and lay out its details again.
				selected = selectedLevel;
				levelIndex = -1;
				textTop = FontLayout.layoutText(GameView.levelNames[selectedLevel], 0);

				textMid = FontLayout.layoutText(LanguageStrings.getText(31 + GameView.levelTypes[selectedLevel]), 0);
				textBot = FontLayout.layoutText(FontLayout.formatFixed(GameView.levelScores[selectedLevel], 3) + LanguageStrings.getText(30), 0);
				titleData = FontLayout.layoutText(LanguageStrings.getText(26), 1);

				setLevelList((menuLayouts[currentMenu][1] & 1) == 1);
				break;

			case 10:
				// Entries 2 and 3 are made enabled here; lockedInput, worked out while drawing,
				// decides whether selecting them is accepted.
				itemEnabled[2] = true;
				itemEnabled[3] = true;
				optionIndex = SaveData.profileValues[selectedProfile][1];
				selected = optionIndex;
				barProgress = 0;
				titleData = FontLayout.layoutText(LanguageStrings.getText(35), 1);
				// Entries are text ids from GameView.levelIds; itemIndexes maps entry k to
				// itemEnabled[k] to choose normal or dimmed text.
				setMenuItemsGated(GameView.levelIds, (menuLayouts[currentMenu][1] & 1) == 1, itemIndexes, itemEnabled);
				break;

			case 11:
				titleData = FontLayout.layoutText(LanguageStrings.getText(180), 1, GameView.screenWidth);
				setText(LanguageStrings.getText(182));
				Main.friendNumber = "";
				break;

			case 12:
				titleData = FontLayout.layoutText(LanguageStrings.getText(23), 1, GameView.screenWidth);
				// Gate flags come from the active profile, so entry 1 is dimmed until that profile
				// has flag 0.
				setMenuItemsGated(profileMenuIds, (menuLayouts[currentMenu][1] & 1) == 1, unlockIndexes, SaveData.profileFlags[HudLabels.labelIndex]);
				break;

			case 13:
				titleData = FontLayout.layoutText(LanguageStrings.getText(19), 0, GameView.screenWidth);
				setMenuItemsById(yesNoIds, (menuLayouts[currentMenu][1] & 1) == 1);
				// Highlights "no" in the music question when music is off.
				if (!SaveData.flags[13]) {

					selected = 1;

				}

				break;

			case 14:
				// A new cup starts with every total at zero, before the difficulty is chosen.
				for (int i = 0; i < HudLabels.scores.length; i++) {

					HudLabels.scores[i] = 0;
				}
				titleData = FontLayout.layoutText(LanguageStrings.getText(43), 1, GameView.screenWidth);
				setMenuItemsGated(difficultyIds, (menuLayouts[currentMenu][1] & 1) == 1, requiredUnlocks, SaveData.profileFlags[HudLabels.labelIndex]);
				break;
			case 15: {
				// refreshCampaign rebuilds HudLabels.labels for the cup type before the standings
				// use them.
				refreshCampaign();
				titleData = FontLayout.layoutText(LanguageStrings.getText(43), 1, GameView.screenWidth);
				String playerList = "";
				// After at least one race the page shows the race count out of the cup size, for
				// example 2/4.
				if (HudLabels.racesRun > 0) {
					playerList += LanguageStrings.getText(44) + " " + LanguageStrings.getText(31 + HudLabels.cupType) + "\n";
					playerList += LanguageStrings.getText(48) + HudLabels.racesRun + "/" + HudLabels.sizes[HudLabels.cupType] + "\n\n";
					playerList += LanguageStrings.getText(45) + "\n";
				} else {
					playerList += LanguageStrings.getText(44) + " " + LanguageStrings.getText(31 + HudLabels.cupType) + "\n\n";
					playerList += LanguageStrings.getText(47) + "\n";
				}

				// offsets keeps the player index of each total, so names still match totals after
				// the sort below.
				for (int i = 0; i < HudLabels.scores.length; i++) {
					HudLabels.offsets[i] = i;
					HudLabels.timers[i] = HudLabels.scores[i];
				}

				// sort the totals in descending order, keeping the player indexes alongside
				for (int i = 0; i < HudLabels.timers.length; i++) {
					for (int j = i + 1; j < HudLabels.timers.length; j++) {
						if (HudLabels.timers[i] < HudLabels.timers[j]) {
							int t = HudLabels.timers[i];
							HudLabels.timers[i] = HudLabels.timers[j];
							HudLabels.timers[j] = t;

							t = HudLabels.offsets[i];
							HudLabels.offsets[i] = HudLabels.offsets[j];
							HudLabels.offsets[j] = t;
						}
					}
				}

				// equal totals share a placing
				int placing = 1;
				int lastValue = HudLabels.timers[0];
				// For example, totals 10, 7, 7, 3 give placings 1, 2, 2 and 4: a new placing is
				// set only when the total changes, to the position plus one.
				for (int i = 0; i < HudLabels.timers.length; i++) {

					if (lastValue != HudLabels.timers[i]) {
						placing = i + 1;

					}
					lastValue = HudLabels.timers[i];

					if (HudLabels.racesRun != 0) {
						FontLayout.tabStops = scrollSpeeds;
						playerList += "\n" + placing + ". \t" + HudLabels.labels[HudLabels.offsets[i]] + "\t" + HudLabels.timers[i];
					} else {
						FontLayout.tabStops = scrollSpeedsAlt;
						playerList += "\n" + HudLabels.labels[HudLabels.offsets[i]] + "\t" + HudLabels.timers[i];
					}

				}
				setText(playerList);
				break;
			}
			case 17: {
				// Race results: end and win flags are cleared, and the time for the next race is
				// set from the chosen difficulty, for example 2 gives 8 * 60 = 480.
				Stage.endRequested = false;
				Stage.winFlag = false;
				if (difficulty == 1)
					Stage.timeLeft = 5 * 60;
				if (difficulty == 2)
					Stage.timeLeft = 8 * 60;
				if (difficulty == 3)
					Stage.timeLeft = 10 * 60;
				if (difficulty == 4)
					Stage.timeLeft = 12 * 60;

				refreshCampaign();

				titleData = FontLayout.layoutText(LanguageStrings.getText(43), 1, GameView.screenWidth);
				String playerList = LanguageStrings.getText(44) + " " + LanguageStrings.getText(31 + HudLabels.cupType);
				playerList += "\n\n" + LanguageStrings.getText(46) + "\n";
				// widths holds each player's points from the last race; they are shown as timers
				// and added to the running cup totals in scores.
				for (int i = 0; i < HudLabels.scores.length; i++) {
					HudLabels.offsets[i] = i;
					HudLabels.timers[i] = HudLabels.widths[i];
					HudLabels.scores[i] += HudLabels.widths[i];
				}

				for (int i = 0; i < HudLabels.timers.length; i++) {
					for (int j = i + 1; j < HudLabels.timers.length; j++) {
						if (HudLabels.timers[i] < HudLabels.timers[j]) {
							int t = HudLabels.timers[i];
							HudLabels.timers[i] = HudLabels.timers[j];
							HudLabels.timers[j] = t;

							t = HudLabels.offsets[i];
							HudLabels.offsets[i] = HudLabels.offsets[j];
							HudLabels.offsets[j] = t;
						}
					}
				}
				// Unlike the standings, these placings count up one per line, so equal points
				// still get different numbers.
				int placing = 0;
				for (int i = 0; i < HudLabels.timers.length; i++) {

					placing++;

					playerList += "\n" + placing + ". \t" + HudLabels.labels[HudLabels.offsets[i]] + "\t" + HudLabels.timers[i];
				}
				FontLayout.tabStops = scrollSpeeds;

				setText(playerList);
				break;
			}
			case 18:
				// Preview of the level in GameView.pendingState, with no entries, ahead of the
				// race.
				levelIndex = GameView.pendingState;
				textTop = FontLayout.layoutText(GameView.levelNames[GameView.pendingState], 0);
				textMid = FontLayout.layoutText(LanguageStrings.getText(31 + GameView.levelTypes[GameView.pendingState]), 0);
				textBot = FontLayout.layoutText(FontLayout.formatFixed(GameView.levelScores[GameView.pendingState], 3) + LanguageStrings.getText(30), 0);
				titleData = FontLayout.layoutText(LanguageStrings.getText(49), 1);
				clearItems();
				break;
			case 19:
				titleData = FontLayout.layoutText(LanguageStrings.getText(50), 0, GameView.screenWidth);
				setMenuItemsById(yesNoIds, (menuLayouts[currentMenu][1] & 1) == 1);
				break;
			case 20: {
				refreshCampaign();
				titleData = FontLayout.layoutText(LanguageStrings.getText(43), 1, GameView.screenWidth);
				// Menu 20 is requested only from menu 15, so offsets and timers still hold that
				// screen's sort and index 0 is the winner.
				String result = LanguageStrings.getText(51) + "\n\n" + HudLabels.labels[HudLabels.offsets[0]] + "\n" + LanguageStrings.getText(52) + HudLabels.timers[0];
				// When player 0 did not win, that player's own line is added from its sorted
				// position and the active profile's name.
				if (HudLabels.offsets[0] != 0) {
					for (int i = 1; i < 4; i++) {
						if (HudLabels.offsets[i] == 0) {
							result += "\n\n" + SaveData.playerNames[HudLabels.labelIndex] + "\n" + LanguageStrings.getText(52) + HudLabels.timers[i];
						}
					}
				}
				setText(result);
				break;
			}
			case 22: {

				Stage.winFlag = false;

				// Records whether a text was already added, so the blank line goes only between
				// entries, never before the first.
				int set = 0;
				titleData = FontLayout.layoutText(LanguageStrings.getText(36), 1, GameView.screenWidth);

				String playerList = "";

				// Each set bit grants one profile flag and adds one text, separated by a blank
				// line. The bits map as 1→0, 8→3, 16→4, 32→5, 64→6, 128→7, 512→9, 1024→10, 2048→11
				// and 4096→12. Bit 2 only marks the type-0 cup's unlocks as given (flag 1).
				if ((unlockBits & 2) != 0)
					SaveData.profileFlags[HudLabels.labelIndex][1] = true;

				if ((unlockBits & 1) != 0) {
					SaveData.profileFlags[HudLabels.labelIndex][0] = true;
					set = 1;

					playerList += LanguageStrings.getText(37);
				}

				if ((unlockBits & 8) != 0) {
					if (set != 0)
						playerList += "\n\n";
					else
						set = 1;

					SaveData.profileFlags[HudLabels.labelIndex][3] = true;
					playerList += LanguageStrings.getText(38) + " " + LanguageStrings.getText(31);
				}

				if ((unlockBits & 16) != 0) {
					if (set != 0)
						playerList += "\n\n";
					else
						set = 1;

					SaveData.profileFlags[HudLabels.labelIndex][4] = true;
					playerList += LanguageStrings.getText(38) + " " + LanguageStrings.getText(32);
				}

				if ((unlockBits & 32) != 0) {
					if (set != 0)
						playerList += "\n\n";
					else
						set = 1;

					SaveData.profileFlags[HudLabels.labelIndex][5] = true;
					playerList += LanguageStrings.getText(38) + " " + LanguageStrings.getText(33);
				}

				if ((unlockBits & 64) != 0) {
					if (set != 0)
						playerList += "\n\n";
					else
						set = 1;

					SaveData.profileFlags[HudLabels.labelIndex][6] = true;
					playerList += LanguageStrings.getText(38) + " " + LanguageStrings.getText(34);
				}

				if ((unlockBits & 128) != 0) {
					SaveData.profileFlags[HudLabels.labelIndex][7] = true;
					if (set != 0)
						playerList += "\n\n";
					else
						set = 1;

					playerList += LanguageStrings.getText(40) + " " + LanguageStrings.getText(61);
				}

				if ((unlockBits & 512) != 0) {
					if (set != 0)
						playerList += "\n\n";
					else
						set = 1;

					SaveData.profileFlags[HudLabels.labelIndex][9] = true;
					playerList += LanguageStrings.getText(39) + " " + LanguageStrings.getText(41);
				}

				if ((unlockBits & 1024) != 0) {
					if (set != 0)
						playerList += "\n\n";
					else
						set = 1;

					SaveData.profileFlags[HudLabels.labelIndex][10] = true;
					playerList += LanguageStrings.getText(39) + " " + LanguageStrings.getText(42);
				}

				if ((unlockBits & 2048) != 0) {
					if (set != 0)
						playerList += "\n\n";
					else
						set = 1;

					SaveData.profileFlags[HudLabels.labelIndex][11] = true;
					playerList += LanguageStrings.getText(39) + " " + LanguageStrings.getText(42);
				}

				// The last bit does not update set because no entry follows it.
				if ((unlockBits & 4096) != 0) {
					if (set != 0)
						playerList += "\n\n";

					SaveData.profileFlags[HudLabels.labelIndex][12] = true;
					playerList += LanguageStrings.getText(39) + " " + LanguageStrings.getText(42);
				}

				setText(playerList);

				break;
			}
			case 23: {
				// Profile list for menu 23; empty slots show text 82 in place of the marker name.
				String[] profileList = new String[1];
				for (int i = 0; i < SaveData.playerNames.length; i++) {
					String entry = SaveData.playerNames[i];

					if (entry.equals("_Empty"))
						entry = LanguageStrings.getText(82);

					if (i != HudLabels.labelIndex) {

						profileList[i] = entry;
					} else
						profileList[i] = entry;
				}

				titleData = FontLayout.layoutText(LanguageStrings.getText(14), 1, GameView.screenWidth);
				setItems(profileList, (menuLayouts[currentMenu][1] & 1) == 1);
				break;
			}
			case 24: {
				// One entry, text 90, gated by its own flag: profileIndexes[0] picks
				// profileFlags[0], true when the profile has a name.
				boolean[] profileFlags = {SaveData.profileValues[selectedProfile][0] != 0};
				int[] profileIndexes = {0, -1, 0, 0, 0};

				titleData = FontLayout.layoutText(LanguageStrings.getText(14), 1, GameView.screenWidth);
				setMenuItemsGated(singleIds, (menuLayouts[currentMenu][1] & 1) == 1, profileIndexes, profileFlags);

				break;
			}
			case 25: {
				// Name entry starts from the slot's current name when it has one, else empty.
				if (SaveData.profileValues[selectedProfile][0] != 0)
					playerName = SaveData.playerNames[selectedProfile];
				else
					playerName = "";

				titleData = FontLayout.layoutText(LanguageStrings.getText(14), 1, GameView.screenWidth);
				setItems(nameLetters, (menuLayouts[currentMenu][1] & 1) == 1);

				break;
			}
			case 26: {
				titleData = FontLayout.layoutText(pendingTitle, 1, GameView.screenWidth);

				setText(pendingMessage);
				break;
			}
			case 27:
				titleData = FontLayout.layoutText(LanguageStrings.getText(86), 0, GameView.screenWidth);
				setMenuItemsById(yesNoIds, (menuLayouts[currentMenu][1] & 1) == 1);
				break;
			case 28:
				titleData = FontLayout.layoutText(LanguageStrings.getText(53), 0, GameView.screenWidth);
				setMenuItemsById(yesNoIds, (menuLayouts[currentMenu][1] & 1) == 1);
				break;
			case 29:
				titleData = FontLayout.layoutText(LanguageStrings.getText(87), 0, GameView.screenWidth);
				setMenuItemsById(yesNoIds, (menuLayouts[currentMenu][1] & 1) == 1);
				break;
			case 30:
				titleData = FontLayout.layoutText(LanguageStrings.getText(96), 1, GameView.screenWidth);
				setText(LanguageStrings.getText(94) + Main.version + LanguageStrings.getText(95));
				break;
			case 32:
			case 35: {
				// Language list built from LanguageStrings keys. The title is skipped when no
				// strings are loaded, as on the first run through menu 35.
				String[] languageNames = new String[LanguageStrings.getPairCount()];
				for (int i = 0; i < languageNames.length; i++) {
					languageNames[i] = LanguageStrings.getKey(i);
				}
				if (LanguageStrings.isLoaded())
					titleData = FontLayout.layoutText(LanguageStrings.getText(66), 1, GameView.screenWidth);
				else
					titleData = null;
				setItems(languageNames, (menuLayouts[currentMenu][1] & 1) == 1);
				break;
			}
			case 34:
				titleData = FontLayout.layoutText(LanguageStrings.getText(153), 1, GameView.screenWidth);
				setMenuItemsGated(endingIds, (menuLayouts[currentMenu][1] & 1) == 1, endingUnlocks, SaveData.profileFlags[HudLabels.labelIndex]);
				break;
			case 37: {
				titleData = FontLayout.layoutText(LanguageStrings.getText(164), 0, GameView.screenWidth);
				setMenuItemsById(yesNoIds, (menuLayouts[currentMenu][1] & 1) == 1);
				selected = 1;
				break;

			}
			case 38: {
				titleData = FontLayout.layoutText(LanguageStrings.getText(18), 1, GameView.screenWidth);
				setMenuItemsById(helpTextIds, (menuLayouts[currentMenu][1] & 1) == 1);
				break;
			}
			case 39:
				titleData = FontLayout.layoutText(infoTitle, 1, GameView.screenWidth);
				setText(infoBody);
				break;

			case 40: {
				titleData = null;
				// Help pages start on page 0; the body is set both as scroll text and as its own
				// laid-out line.
				titleText = FontLayout.layoutText(LanguageStrings.getText(titleIds[0]), 1);
				String subTitle = LanguageStrings.getText(subtitleIds[0]);
				setText(subTitle);
				subtitleText = FontLayout.layoutText(subTitle, 0, GameView.screenWidth);
				pageImage = pageSprites[0];
				selected = 0;
				break;
			}
			case 41:
				titleData = FontLayout.layoutText(" ", 1, GameView.screenWidth);
				// The message puts PodPlayer.place between texts 175 and 176.
				String unlockMsg = LanguageStrings.getText(175) + " " + PodPlayer.place + " " + LanguageStrings.getText(176);
				setText(unlockMsg);
				break;
			default:
				break;
		}

		// Horizontal lists count as one font line. Columns add each entry's height plus 4 pixels
		// between entries, for example 3 entries of 12 give 36 + 8 = 44.
		contentHeight = 0;
		if ((menuLayouts[currentMenu][1] & 1) != 0) {
			contentHeight += FontLayout.fontHeight;
		} else if ((itemLines != null)) {
			for (int i = 0; i < itemLines.length; i++) {

				contentHeight += FontLayout.getTextHeight(itemLines[i]);

			}
			contentHeight += (itemLines.length - 1) * 4;
		}

		// Bit 2 pins the title at the top of the panel, so the view is the panel minus the title.
		// Bit 32 centres content that fits, but never above the title. For example, panel 140 and
		// title 14 give a view of 120, and 44 of content starts at menuTop + 48.
		if ((menuLayouts[currentMenu][1] & (2)) != 0) {
			viewHeight = menuLayouts[currentMenu][0] - (FontLayout.getTextHeightWithGap(titleData) + 6);
			int contentWithTitle = menuTop + FontLayout.getTextHeightWithGap(titleData) + 6;
			if (contentHeight > viewHeight || (menuLayouts[currentMenu][1] & 32) == 0) {
				contentTop = contentWithTitle;
				return;
			}
			contentTop = menuTop + ((menuLayouts[currentMenu][0] - contentHeight) >> 1);
			if (contentTop < contentWithTitle) {
				contentTop = contentWithTitle;
				return;
			}
		} else if ((menuLayouts[currentMenu][1] & (4)) != 0) {
			if (contentHeight <= viewHeight && (menuLayouts[currentMenu][1] & 32) != 0) {

				contentTop = menuTop + ((menuLayouts[currentMenu][0] - contentHeight) >> 1);
			} else
				contentTop = 50;
		} else {
			contentHeight += (FontLayout.getTextHeight(titleData) + 6);
			viewHeight = menuLayouts[currentMenu][0];
			if (contentHeight <= viewHeight && (menuLayouts[currentMenu][1] & 32) != 0) {
				contentTop = menuTop + ((menuLayouts[currentMenu][0] - contentHeight) >> 1);
			} else
				contentTop = menuTop + FontLayout.getTextHeight(titleData) + 6;
		}
	}

	public static final void onSelect() {

		// A set hiddenFlag means the app was hidden; the first key press clears it and restarts
		// music if it is on. Every key handler repeats this.
		if (GameView.hiddenFlag) {
			GameView.hiddenFlag = false;
			System.out.println(SaveData.flags[13]);
			if (SaveData.flags[13])
				AudioManager.playTrackNow(currentTrack, true);
		}

		switch (currentMenu) {
			case 1:
				// While SmsSender.finished, the main menu is covered by the SmsSender screen, so
				// selecting does nothing.
				if (SmsSender.finished == true)
					break;
				switch (selected) {
					case 0:
						HudLabels.racesRun = 0;
						HudLabels.cupRunning = false;

						// With SaveData.flags[9] false, play first needs an active named profile,
						// otherwise an info screen leads to the profile list with returnMenu 12.
						// With the flag set, play goes straight to the level list.
						if (SaveData.flags[9] == false) {
							if (HudLabels.labelIndex != -1
									&& SaveData.profileValues[HudLabels.labelIndex][0] != 0) {
								requestMenu(12);
								return;
							}
							returnMenu = 12;
							showInfo(LanguageStrings.getText(92), LanguageStrings.getText(93), 23);
							return;
						}
						requestMenu(8);
						return;
					case 1:
						returnMenu = 1;
						requestMenu(23);
						return;
					case 2:
						requestMenu(38);
						return;
					case 3:
						requestMenu(2);
						return;
					case 4:
						requestMenu(37);
						return;
					default:
						return;
				}
			case 2:
				switch (selected) {
					case 0:
						requestMenu(4);
						break;
					case 1:
						requestMenu(30);
						break;
					case 2:
						// platformRequest runs on its own thread so the frame loop keeps going
						// while it works; exceptions from it are ignored.
						new Thread(new Runnable() {
							public final void run() {
								try {
									Main.instance.platformRequest("http://wap.games.example");
								} catch (Exception e) {
								}
							}
						}).start();
						// bit 0x8000 makes the menu hand over to another game state
						requestMenu(32808);
						// 32808 is 0x8000 + 40. updateTransition sets exiting for any request with
						// bit 0x8000, and update then asks GameView for state 6.
						break;
					case 3:
						requestMenu(6);
						break;
					default:
						break;
				}
				return;
			case 4:
				// While tutorialActive, selecting in menu 4 does nothing; drawContent handles
				// entry 2 there.
				if (!tutorialActive) {
					if (itemTypes[selected] == 5) {
						switch (selected) {
							case 2:
								// Entry 2 opens menu 34 when the active profile has the entry's
								// flag. With music off, the music question comes first, returning
								// to menu 4 on no.
								if (HudLabels.labelIndex != -1
										&& SaveData.profileFlags[HudLabels.labelIndex][itemStatKeys[selected]]) {
									if (SaveData.flags[13]) {
										requestMenu(34);
										return;
									}
									nextState = 34;
									returnState = currentMenu;
									requestMenu(13);
									break;
								}
								return;
							default:
								break;
						}
						return;
					}
					// Selecting any other option steps it like the right key.
					onRight();
					return;
				}
				break;
			case 6:
				requestMenu(11);
				return;
			case 7:
				SmsSender.menuState = 2;
				// Sends only when the last key was the left soft key, then returns to menu 6.
				if (FontLayout.lastCode == keySoftLeft) {
					SmsSender.sendMenuMessage();
					FontLayout.lastCode = 0;
					System.gc();
					requestMenu(6);
					return;
				}
				break;
			case 8:
				// A level starts only if it is unlocked and its cup type is open: level 0 and the
				// rest of type 0 need flag 3 (level 0 excepted), types 1 to 3 need flags 4 to 6.
				// 32809 ends the menu, and update asks GameView for state 2.
				if (levelUnlocked[selected] == 1) {
					int show = 0;
					switch (GameView.levelTypes[selected]) {
						case 0:
							if (selected != 0 && (HudLabels.labelIndex == -1 || !SaveData.profileFlags[HudLabels.labelIndex][3]))
								break;
							show = 1;
							break;
						case 1:
							if (HudLabels.labelIndex != -1 && SaveData.profileFlags[HudLabels.labelIndex][4])
								show = 1;
							break;
						case 2:
							if (HudLabels.labelIndex != -1 && SaveData.profileFlags[HudLabels.labelIndex][5])
								show = 1;
							break;
						case 3:
							if (HudLabels.labelIndex != -1 && SaveData.profileFlags[HudLabels.labelIndex][6])
								show = 1;
							break;
						default:
							break;
					}

					if (show != 0) {
						GameView.pendingState = selected;
						requestMenu(32809);
						return;
					}
				}
				break;
			case 9:
				requestMenu(1);
				return;
			case 10:
				// lockedInput is worked out while menu 10 is drawn, so an entry still closed
				// cannot be confirmed.
				if (!lockedInput && itemEnabled[selected]) {
					SaveData.profileValues[selectedProfile][1] = selected;
					requestMenu(24);
					return;
				}
				break;
			case 11:
				return;
			case 12: {
				// unlockIndexes gives the profile flag that gates the entry, or -1 for none.
				boolean enabled = true;
				if (unlockIndexes[selected] != -1)
					enabled = SaveData.profileFlags[HudLabels.labelIndex][unlockIndexes[selected]];
				if (enabled) {
					switch (selected) {
						case 0:
							SmsSender.sent = false;
							SmsSender.failed = false;
							gameMode = 1;
							HudLabels.cupRunning = false;
							requestMenu(8);
							break;
						case 1:
							gameMode = 2;
							HudLabels.racesRun = 0;
							HudLabels.cupRunning = true;
							requestMenu(14);
							break;
						default:
							break;
					}
					return;
				}
				break;
			}
			case 13:
				switch (selected) {
					case 0:
						// The answer sets the music flag before moving on.
						SaveData.flags[13] = true;
						requestMenu(nextState);

						break;
					case 1:
						SaveData.flags[13] = false;
						requestMenu(returnState);
						break;
					default:
						break;
				}
				// After yes, playerRequested also starts the current track at once.
				if (playerRequested) {
					playerRequested = false;
					if (SaveData.flags[13]) {
						AudioManager.playTrackNow(currentTrack, true);
						return;
					}
				}
				break;
			case 14: {
				boolean enabled = true;
				// Difficulty k needs profile flag 3 + k; the highlighted entry also became
				// Stage.timeLeft and difficulty while drawn.
				if (requiredUnlocks[selected] != -1)
					enabled = SaveData.profileFlags[HudLabels.labelIndex][requiredUnlocks[selected]];
				if (enabled) {
					HudLabels.cupType = selected;
					requestMenu(15);
					return;
				}
				break;
			}
			case 15:
				// While the cup is unfinished, the next level of the cupType cup is started. Levels of
				// that type are counted in table order, so racesRun 2 picks the third such level.
				if (HudLabels.racesRun != HudLabels.sizes[HudLabels.cupType]) {
					// find the level of the chosen cup that comes next
					int placing = 0;
					for (int i = 0; i < GameView.levelTypes.length; i++) {

						if (GameView.levelTypes[i] == HudLabels.cupType) {
							System.out.println("found level: " + placing);
							if (placing == HudLabels.racesRun) {
								GameView.pendingState = i;
								requestMenu(18);
							}
							placing++;
						}
					}
					return;
				}
				// Cup finished: the saved cup is cleared, the profile is saved and the winner
				// screen follows.
				HudLabels.cupRunning = false;
				SaveData.profileValues[HudLabels.labelIndex][5] = 0;
				saveRequested = true;
				requestMenu(20);
				return;
			case 17:
				// From race results back to the standings, saving the profile on the way.
				saveRequested = true;
				requestMenu(15);
				return;
			case 18:
				// A locked level cannot start here; drawContent shows the SmsSender screen for it.
				if (levelUnlocked[GameView.pendingState] != 0) {
					requestMenu(32809);
					return;
				}
				break;
			case 19:
				switch (selected) {
					case 0:
						// Saves the cup in profile values 5 to 11 so requestMenu can resume it
						// later through menu 28.
						if (HudLabels.cupRunning) {
							SaveData.profileValues[HudLabels.labelIndex][5] = 1;
							SaveData.profileValues[HudLabels.labelIndex][6] = HudLabels.cupType;
							SaveData.profileValues[HudLabels.labelIndex][7] = HudLabels.racesRun;
							SaveData.profileValues[HudLabels.labelIndex][8] = HudLabels.scores[0];
							SaveData.profileValues[HudLabels.labelIndex][9] = HudLabels.scores[1];
							SaveData.profileValues[HudLabels.labelIndex][10] = HudLabels.scores[2];
							SaveData.profileValues[HudLabels.labelIndex][11] = HudLabels.scores[3];
						} else {
							SaveData.profileValues[HudLabels.labelIndex][5] = 0;
						}
						saveRequested = true;
						requestMenu(1);
						break;
					case 1:
						requestMenu(15);
						break;
					default:
						break;
				}
				return;
			case 20: {
				boolean set = false;
				// Player index 0 at the top of the sorted standings wins a cup. Type 0 grants
				// flags 1, 4 and 10 (bits 2, 16, 1024), type 1 flags 5 and 11, type 2 flag 6
				// through bit 64.
				if (GameView.levelTypes[levelIndex] == 0) {
					if (!SaveData.profileFlags[HudLabels.labelIndex][1] && HudLabels.offsets[0] == 0) {
						requestUnlock(1, 2 + 16 + 1024);
						set = true;
					}
				}
				if (GameView.levelTypes[levelIndex] == 1)
					if (!SaveData.profileFlags[HudLabels.labelIndex][5] && HudLabels.offsets[0] == 0) {
						requestUnlock(1, 32 + 2048);
						set = true;
					}

				if (GameView.levelTypes[levelIndex] == 2)
					if (!SaveData.profileFlags[HudLabels.labelIndex][6] && HudLabels.offsets[0] == 0) {
						requestUnlock(1, 4 + 64);
						set = true;
					}

				if (set == false) {
					requestMenu(1);
					return;
				}
				break;
			}
			case 22:
				// While SmsSender.finished, its screen covers the notice and selecting waits;
				// otherwise the profile is saved and unlockMenu follows.
				if (!SmsSender.finished) {
					saveRequested = true;
					requestMenu(unlockMenu);
				}
				break;
			case 23:
				selectedProfile = selected;
				requestMenu(24);
				return;
			case 24:
				// A named profile goes to the vehicle list, or to the cup reset question when it
				// holds a saved cup; an unnamed one stays here.
				if (SaveData.profileValues[selectedProfile][0] != 0) {
					if (SaveData.profileValues[selectedProfile][5] == 0) {
						requestMenu(10);
						return;
					}
					requestMenu(29);
					return;
				}
				break;
			case 25:
				// the last entry confirms the name
				if (selected == nameLetters.length - 1) {
					SaveData.playerNames[selectedProfile] = playerName;
					// Confirming an empty name leaves the slot unnamed and stays on this screen.
					if (SaveData.playerNames[selectedProfile].length() > 0) {
						SaveData.profileValues[selectedProfile][0] = 1;
						requestMenu(24);
						return;
					}
					SaveData.profileValues[selectedProfile][0] = 0;
					return;
				}
				// Names stop at 8 letters; further letters are ignored.
				if (playerName.length() < 8) {
					playerName = playerName + nameLetters[selected];
					return;
				}
				break;
			case 26:
				requestMenu(pendingNext);
				return;
			case 27:
				switch (selected) {
					case 0: {
						// Resets the slot and clears the active index; the reset slot is saved at
						// the next transition.
						deleteRequested = true;
						SaveData.resetProfile(selectedProfile);
						if (HudLabels.labelIndex == selectedProfile) {
							HudLabels.labelIndex = 0;
						}
						HudLabels.labelIndex = -1;
						requestMenu(23);
					}
					break;
					case 1: {

						requestMenu(24);
						break;
					}
					default:
						break;
				}
				return;
			case 28:
				switch (selected) {
					// Yes resumes the cup restored by requestMenu; no drops it and saves the
					// profile.
					case 0: {
						requestMenu(15);
					}
					break;
					case 1:
						HudLabels.cupRunning = false;
						SaveData.profileValues[HudLabels.labelIndex][5] = 0;
						saveRequested = true;
						requestMenu(12);
						break;
					default:
						break;
				}
				return;
			case 29:
				switch (selected) {
					case 0:
						// Dropping the saved cup stops it too when this slot is the active
						// profile.
						SaveData.profileValues[selectedProfile][5] = 0;
						if (selectedProfile == HudLabels.labelIndex)
							HudLabels.cupRunning = false;
						deleteRequested = true;
						requestMenu(10);
						break;
					case 1:
						requestMenu(24);
						break;
					default:
						break;
				}
				return;
			case 32:
				// Choosing another language stores it and asks for the texts to be laid out again
				// at the next transition.
				if (selected != SaveData.values[10]) {
					SaveData.values[10] = selected;
					reloadRequested = true;
				}
				requestMenu(2);
				return;
			case 33:
				GameView.pendingState = selected;
				requestMenu(32809);
				return;
			case 34: {
				boolean enabled = true;
				if (endingUnlocks[selected] != -1)
					enabled = SaveData.profileFlags[HudLabels.labelIndex][endingUnlocks[selected]];
				if (enabled) {
					HudLabels.cupType = selected;
					String trackText;
					// The last track uses text 157, the others text 156.
					if (selected != 4)
						trackText = LanguageStrings.getText(156);
					else
						trackText = LanguageStrings.getText(157);
					// The chosen track becomes pendingTrack and currentTrack; the next transition
					// loads its set and plays it. HudLabels.slot is the track minus 1, for example
					// -1 for entry 0.
					pendingTrack = selected;
					HudLabels.slot = pendingTrack - 1;
					currentTrack = pendingTrack;
					// The info screen's title is text 159 + selected, and selecting there returns
					// to menu 4.
					showInfo(LanguageStrings.getText(159 + selected),
							LanguageStrings.getText(155) + "\n" + trackText + "\n\n" + LanguageStrings.getText(158), 4);
					return;
				}
				break;
			}
			case 35:
				// First-run language choice: it also ends the cutscene lock, so requestMenu works
				// again, and goes on to the music question.
				if (selected != SaveData.values[10]) {
					SaveData.values[10] = selected;
					reloadRequested = true;
				}
				cutsceneActive = false;
				navPending = true;
				requestMenu(13);
				return;
			case 37:
				switch (selected) {
					case 0:
						requestMenu(32808);
						break;
					case 1:
						requestMenu(1);
						break;
					default:
						break;
				}
				return;
			case 38:
				switch (selected) {
					case 0:
						// Help entries 0 to 2 and 4 open a text page; entry 3 opens the paged help
						// with images.
						infoTitle = LanguageStrings.getText(165);
						infoBody = LanguageStrings.getText(171);
						requestMenu(39);
						break;
					case 1:
						infoTitle = LanguageStrings.getText(166);
						infoBody = LanguageStrings.getText(172);
						requestMenu(39);
						break;
					case 2:
						infoTitle = LanguageStrings.getText(167);
						infoBody = LanguageStrings.getText(173);
						requestMenu(39);
						break;
					case 3:
						requestMenu(40);
						break;
					case 4:
						infoTitle = LanguageStrings.getText(170);
						infoBody = LanguageStrings.getText(174);
						requestMenu(39);
						break;
					default:
						break;
				}
				return;
			case 41:
				return;
			default:
				break;
		}
	}

	public static final void onBack() {

		if (GameView.hiddenFlag) {
			GameView.hiddenFlag = false;
			System.out.println(SaveData.flags[13]);
			if (SaveData.flags[13])
				AudioManager.playTrackNow(currentTrack, true);
		}

		switch (currentMenu) {
			case 1:
				// Back in the main menu moves the highlight to the last entry, the exit question,
				// unless the SmsSender screen is up.
				if (!SmsSender.finished) {
					selected = itemOffsets.length - 1;
					return;
				}
				break;

			case 2:
				navPending = true;
				requestMenu(1);
				return;

			case 3:
			case 4:
				if (tutorialActive) {
					navPending = true;
					requestMenu(2);
					return;
				}
				navPending = true;
				requestMenu(2);
				return;
			case 5:
				requestMenu(2);
				return;
			case 6:
				requestMenu(2);
				return;
			case 7:
				requestMenu(6);
				return;
			case 8:
				// Back from the level list works only on an unlocked level; on a locked one the
				// soft keys of the SmsSender screen handle leaving.
				if (levelUnlocked[selected] != 0) {
					if (!SaveData.flags[9]) {
						requestMenu(12);
						return;
					}
					requestMenu(1);
					return;
				}
				break;
			case 10:
				if (lockedInput) {
					requestMenu(24);
					return;
				}
				requestMenu(24);
				return;
			case 11:
				requestMenu(6);
				return;
			case 13:
			case 28:
				return;
			case 14:
				requestMenu(12);
				return;
			case 15:
				if (HudLabels.racesRun != HudLabels.sizes[HudLabels.cupType]) {
					requestMenu(19);
					return;
				}
				HudLabels.cupRunning = false;
				SaveData.profileValues[HudLabels.labelIndex][5] = 0;
				saveRequested = true;
				requestMenu(20);
				return;
			case 17:
				return;
			case 18:
				requestMenu(15);
				return;
			case 19:
				return;
			case 22:
				return;
			case 23:
				// With a play choice waiting and no named active profile, back shows the same info
				// screen again and does not leave.
				if (returnMenu == 12 && (HudLabels.labelIndex == -1 || SaveData.profileValues[HudLabels.labelIndex][0] == 0)) {
					showInfo(LanguageStrings.getText(92), LanguageStrings.getText(93), 23);
					return;
				}
				navPending = true;
				requestMenu(returnMenu);
				return;
			case 24:
				// Leaving a named profile's screen saves that slot at the next transition.
				if (SaveData.profileValues[selectedProfile][0] != 0)
					deleteRequested = true;
				if (returnMenu == 12) {
					if (HudLabels.labelIndex != -1 && SaveData.profileValues[HudLabels.labelIndex][0] != 0) {
						navPending = true;
						requestMenu(returnMenu);
						return;
					}
					showInfo(LanguageStrings.getText(92), LanguageStrings.getText(93), 23);
					return;
				}
				requestMenu(23);
				return;
			case 25:
				// Back deletes the last letter. If the confirm entry is highlighted and the name
				// becomes empty, the highlight moves to the last letter, since the confirm entry
				// is skipped without a name.
				if (playerName.length() > 0) {
					playerName = playerName.substring(0, playerName.length() - 1);
					if (selected >= itemOffsets.length - 1 && playerName.length() == 0) {
						selected = itemOffsets.length - 2;
						return;
					}
				}
				break;
			case 26:
				return;
			case 27:
			case 29:
				return;
			case 30:
				requestMenu(2);
				return;
			case 31:
				requestMenu(2);
				return;
			case 32:
				requestMenu(2);
				return;
			case 33:
				requestMenu(12);
				return;
			case 34:
				requestMenu(4);
				return;
			case 35:
				return;
			case 38:
				requestMenu(1);
				return;
			case 39:
				requestMenu(38);
				return;
			case 40:
				requestMenu(38);
				return;
			case 41:
				requestMenu(1);
				return;
			// Menus with no case return to the main menu.
			default:
				requestMenu(1);
				break;
		}
	}

	public static final void onLeft() {
		if (GameView.hiddenFlag) {
			GameView.hiddenFlag = false;
			System.out.println(SaveData.flags[13]);
			if (SaveData.flags[13])
				AudioManager.playTrackNow(currentTrack, true);
		}

		switch (currentMenu) {
			case 3:
			case 4:
				// Stepped options wrap below the minimum to the maximum: with min 0, max 2 and
				// step 1, value 0 becomes -1 and then 2.
				if (itemTypes[selected] != 5 && itemTypes[selected] != 0) {
					itemValues[selected] -= itemStep[selected];
					if (itemValues[selected] < itemMin[selected])
						itemValues[selected] = itemMax[selected];
					// The value goes back to SaveData at once, and only this entry is laid out
					// again.
					syncOptions(false);
					setOptionItems(itemIds, false, selected);
					return;
				}
				// A toggle flips between 0 and 1 in either direction.
				if (itemTypes[selected] == 0) {
					itemValues[selected] = itemValues[selected] ^ 1;
					syncOptions(false);
					setOptionItems(itemIds, false, selected);
					return;
				}
				break;
			case 40:
				System.out.println("til venstre MENU_INSTRUCTIONS_PICKUP");
				break;
			default:
				break;
		}
	}

	public static final void onRight() {
		if (GameView.hiddenFlag) {
			GameView.hiddenFlag = false;
			System.out.println(SaveData.flags[13]);
			if (SaveData.flags[13])
				AudioManager.playTrackNow(currentTrack, true);
		}

		switch (currentMenu) {
			case 3:
			case 4:
				// Stepped options wrap past the maximum to the minimum: with max 2, value 2
				// becomes 3 and then 0.
				if (itemTypes[selected] != 5 && itemTypes[selected] != 0) {
					itemValues[selected] += itemStep[selected];
					if (itemValues[selected] > itemMax[selected])
						itemValues[selected] = itemMin[selected];
					syncOptions(false);
					setOptionItems(itemIds, false, selected);
					return;
				}
				if (itemTypes[selected] == 0) {
					itemValues[selected] = itemValues[selected] ^ 1;
					syncOptions(false);
					setOptionItems(itemIds, false, selected);
					return;
				}
				break;
			case 40:
				System.out.println("til h\u9d0dre MENU_INSTRUCTIONS_PICKUP");
				break;
			default:
				break;
		}
	}

	public static final void onUp() {

		if (GameView.hiddenFlag) {
			GameView.hiddenFlag = false;
			System.out.println(SaveData.flags[13]);
			if (SaveData.flags[13])
				AudioManager.playTrackNow(currentTrack, true);
		}

		switch (currentMenu) {
			case 10:
				// Menu 10 ignores up and down.
				return;
			case 25:
				// With a name typed, up and down jump to the confirm entry.
				if (playerName.length() > 0) {
					selected = nameLetters.length - 1;
				}
				break;
			default:
				break;
		}
	}

	public static final void onDown() {

		if (GameView.hiddenFlag) {
			GameView.hiddenFlag = false;
			System.out.println(SaveData.flags[13]);
			if (SaveData.flags[13])
				AudioManager.playTrackNow(currentTrack, true);
		}

		switch (currentMenu) {
			case 10:
				return;
			case 25:
				if (playerName.length() > 0) {
					selected = nameLetters.length - 1;
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Also drops itemTypes, so the option arrows in drawContent appear only after menu 4 sets them
	 * again.
	 */
	public static final void clearItems() {
		itemTypes = null;
		if (itemLines != null) {
			for (int i = 0; i < itemLines.length; i++) {
				itemLines[i] = null;
			}
			itemLines = null;
		}
	}

	public static final void setText(String message) {
		clearItems();

		// Whole message as one entry at offset 0, wrapped to the screen width minus 40.
		itemLines = new int[1][];
		itemOffsets = new int[1];
		itemOffsets[0] = 0;
		itemLines[0] = FontLayout.layoutText(message, 0, GameView.screenWidth - 40);
	}

	public static final void setItems(String[] items, boolean horizontal) {
		clearItems();

		itemLines = new int[items.length][];
		itemOffsets = new int[items.length];

		int offset = 0;
		// Horizontal rows leave 60 pixels between entries, columns 4 pixels. For example, widths
		// 30 and 40 in a row give offsets 0 and 90.
		for (int i = 0; i < items.length; i++) {
			itemLines[i] = FontLayout.layoutText(items[i], 0);
			itemOffsets[i] = offset;

			if (horizontal)
				offset += 15 * 4 + FontLayout.getTextWidth(itemLines[i]);
			else
				offset += 4 + FontLayout.getTextHeightWithGap(itemLines[i]);
		}
	}

	public static final void setLevelList(boolean horizontal) {
		clearItems();

		String[] items = GameView.levelNames;
		int[] itemType = GameView.levelTypes;

		itemLines = new int[items.length][];
		itemOffsets = new int[items.length];

		int offset = 0;
		// Levels whose cup type is not open yet are laid out in style 2 rather than style 0.
		for (int i = 0; i < items.length; i++) {
			int show = 0;
			switch (itemType[i]) {
				case 0:
					if (i == 0)
						show = 1;
					else if (HudLabels.labelIndex != -1 && SaveData.profileFlags[HudLabels.labelIndex][3])
						show = 1;
					break;
				case 1:
					if (HudLabels.labelIndex != -1 && SaveData.profileFlags[HudLabels.labelIndex][4])
						show = 1;
					break;
				case 2:
					if (HudLabels.labelIndex != -1 && SaveData.profileFlags[HudLabels.labelIndex][5])
						show = 1;
					break;
				case 3:
					if (HudLabels.labelIndex != -1 && SaveData.profileFlags[HudLabels.labelIndex][6])
						show = 1;
					break;
			}
			if (show != 0)
				itemLines[i] = FontLayout.layoutText(items[i], 0);
			else
				itemLines[i] = FontLayout.layoutText(items[i], 2);
			itemOffsets[i] = offset;

			if (horizontal)
				offset += 15 * 4 + FontLayout.getTextWidth(itemLines[i]);
			else
				offset += 4 + FontLayout.getTextHeightWithGap(itemLines[i]);
		}
	}

	public static final void setMenuItemsById(int[] ids, boolean horizontal) {
		clearItems();

		itemLines = new int[ids.length][];
		itemOffsets = new int[ids.length];

		int offset = 0;
		for (int i = 0; i < ids.length; i++) {
			itemLines[i] = FontLayout.layoutText(LanguageStrings.getText(ids[i]), 0);
			itemOffsets[i] = offset;

			if (horizontal)
				offset += 15 * 4 + FontLayout.getTextWidth(itemLines[i]);
			else
				offset += 4 + FontLayout.getTextHeightWithGap(itemLines[i]);
		}
	}

	public static final void setMenuItemsGated(int[] textIds, boolean horizontal, int[] itemGroupIds, boolean[] gateFlags) {
		clearItems();

		itemLines = new int[textIds.length][];
		itemOffsets = new int[textIds.length];

		int offset = 0;
		for (int i = 0; i < textIds.length; i++) {
			boolean enabled = true;
			// A null gate array enables every entry; -1 in itemGroupIds leaves that entry enabled.
			if (gateFlags != null && itemGroupIds[i] != -1)
				enabled = gateFlags[itemGroupIds[i]];
			itemLines[i] = FontLayout.layoutText(LanguageStrings.getText(textIds[i]), enabled ? 0 : 2);
			itemOffsets[i] = offset;

			if (horizontal)
				offset += 15 * 4 + FontLayout.getTextWidth(itemLines[i]);
			else
				offset += 4 + FontLayout.getTextHeightWithGap(itemLines[i]);
		}
	}

	// startIndex -1 rebuilds every entry, otherwise only that one
	public static final void setOptionItems(int[] textIds, boolean horizontal, int startIndex) {
		// Offsets are written only on a full rebuild; a single rebuilt entry keeps its old offset.
		int offset = 0;

		int first = 0;
		int last = 0;

		if (startIndex == -1) {
			if (itemLines != null) {
				for (int i = 0; i < itemLines.length; i++) {
					itemLines[i] = null;
				}
				itemLines = null;
			}

			itemLines = new int[textIds.length][];
			itemOffsets = new int[textIds.length];

			first = 0;
			last = textIds.length;
		} else {
			first = startIndex;
			last = startIndex + 1;

			// A single entry outside the current list is skipped.
			if (first > itemLines.length - 1)
				return;
			if (last > itemLines.length)
				return;

			if (itemLines != null) {
				for (int i = first; i < last; i++) {
					itemLines[i] = null;
				}
			}
		}

		for (int i = first; i < last; i++) {
			String label = LanguageStrings.getText(textIds[i]);
			int state = 0;
			// Type 0 adds text 57 or 58 for on or off, type 1 the number, type 4 one of texts 97
			// to 99. Type 5 adds nothing but is dimmed when the active profile lacks its flag.
			switch (itemTypes[i]) {
				case 0:
					if (itemValues[i] != 0)
						label += " " + LanguageStrings.getText(57);
					else
						label += " " + LanguageStrings.getText(58);
					break;
				case 1:
					label += " " + itemValues[i];
					break;
				case 4:
					if (itemValues[i] == 0)
						label += " " + LanguageStrings.getText(97);
					else if (itemValues[i] == 1)
						label += " " + LanguageStrings.getText(98);
					else
						label += " " + LanguageStrings.getText(99);
					break;
				case 5:
					if (HudLabels.labelIndex == -1 || !SaveData.profileFlags[HudLabels.labelIndex][itemStatKeys[i]])
						state = 2;
					break;
			}

			itemLines[i] = FontLayout.layoutText(label, state);

			if (startIndex == -1)
				itemOffsets[i] = offset;

			if (horizontal)
				offset += 15 * 4 + FontLayout.getTextWidth(itemLines[i]);
			else
				offset += 4 + FontLayout.getTextHeightWithGap(itemLines[i]);
		}
	}

	public static final void update() {
		// While the menu runs: run the transition, read keys only when the panel is fully open,
		// then animate the highlight.
		if (!exiting) {
			// exitRequested from GameView restarts music here, if music is on.
			if (GameView.exitRequested) {
				GameView.exitRequested = false;
				if (SaveData.flags[13])
					AudioManager.playTrackNow(currentTrack, true);
			}

			updateTransition();

			if (transitionPhase == 384 && !showDebug && !inputLocked) {

				// Keys come from FontLayout's saved value bits: 0x400 or 0x100 selects and 0x200
				// goes back. Back is checked before the list keys, so a back press skips them for
				// that update.
				if ((FontLayout.getSavedValue() & 0x400) != 0 || (FontLayout.getSavedValue() & 0x100) != 0) {
					onSelect();
				}
				if ((FontLayout.getSavedValue() & 0x200) != 0) {
					onBack();
				} else if ((menuLayouts[currentMenu][1] & 1) == 1) {
					if ((FontLayout.getSavedValue() & 4) != 0) {
						selected--;

						// without a name the confirm entry is skipped
						if (currentMenu == 40) {
							if (selected < 0)
								selected = subtitleIds.length - 1;
						} else if (currentMenu != 25) {
							if (selected < 0)
								selected = itemOffsets.length - 1;
						} else if (playerName.length() > 0) {

							if (selected < 0)
								selected = itemOffsets.length - 1;
						} else if (selected < 0)
							selected = itemOffsets.length - 2;

					}
					if ((FontLayout.getSavedValue() & 0x20) != 0) {
						selected++;

						if (currentMenu == 40) {

							if (selected >= subtitleIds.length)
								selected = 0;
						} else if (currentMenu != 25) {
							if (selected >= itemOffsets.length)
								selected = 0;
						} else if (playerName.length() > 0) {
							if (selected >= itemOffsets.length)
								selected = 0;
						} else if (selected >= itemOffsets.length - 1)
							selected = 0;
					}

					// Up and down come from getSavedFlags here rather than getSavedValue.
					if ((FontLayout.getSavedFlags() & 0x2) != 0) {
						onUp();
					}
					if ((FontLayout.getSavedFlags() & 0x40) != 0) {
						onDown();
					}

					if (currentMenu != 40) {
						// Eases the scroll 160/256 of the way to the centre of the highlighted
						// entry each update. For example, a target of 100 from 0 gives 62, then
						// 85, then 94.
						listScroll += (itemOffsets[selected] + (FontLayout.getTextWidth(itemLines[selected]) >> 1) - listScroll) * 160 >> 8;
					}

				} else if ((menuLayouts[currentMenu][1] & 16) != 0) {

					if ((FontLayout.getSavedValue() & 4) != 0) {

						onLeft();
					}
					if ((FontLayout.getSavedValue() & 0x20) != 0) {
						onRight();
					}

					if ((FontLayout.getSavedValue() & 0x2) != 0) {
						// During the tutorial the highlight is held on entry 2 of menu 4.
						if (currentMenu != 4 || !tutorialActive || selected != 2) {
							if (GameView.hiddenFlag) {
								GameView.hiddenFlag = false;
								System.out.println(SaveData.flags[13]);
								if (SaveData.flags[13])
									AudioManager.playTrackNow(currentTrack, true);
							}
							selected--;
							if (selected < 0)
								selected = itemOffsets.length - 1;
						}
					}
					if ((FontLayout.getSavedValue() & 0x40) != 0) {
						if (currentMenu != 4 || !tutorialActive || selected != 2) {
							if (GameView.hiddenFlag) {
								GameView.hiddenFlag = false;
								System.out.println(SaveData.flags[13]);
								if (SaveData.flags[13])
									AudioManager.playTrackNow(currentTrack, true);
							}
							selected++;
							if (selected >= itemOffsets.length)
								selected = 0;
						}
					}
				} else if (contentHeight > viewHeight) {
					// Text pages scroll up to the overflow plus one line: content 200 in a view of
					// 120 allows 80 + fontHeight.
					int maxScroll = contentHeight - viewHeight;
					maxScroll += FontLayout.fontHeight;

					if ((FontLayout.getSavedFlags() & 0x2) != 0)
					{
						itemScroll -= scrollStep;
					}
					if ((FontLayout.getSavedFlags() & 0x40) != 0)
						itemScroll += scrollStep;

					if (itemScroll < 0)
						itemScroll = 0;

					if (itemScroll > maxScroll)
						itemScroll = maxScroll;
				}

			}
			animTick++;

			// triangle wave for the highlight pulse
			int blink = animTick & 31;
			if (blink > 15) {
				blink = 32 - blink;
			}

			fadeColor = FontLayout.blendColor(64 << 16 | 64 << 8 | 64, 255 << 16 | 255 << 8 | 255, blink << 4);
			updateSelection();
			return;
		}

		// A request for 32809 asks GameView for state 2; any other ending request, such as 32808,
		// asks for state 6.
		if (requestedMenu == 32809) {
			GameView.requestState(2);
			return;
		}
		GameView.requestState(6);
	}

	private static void updateSelection() {
		// Applies changes of the highlighted entry that need new layout or animation, once per
		// update after the keys are read.
		switch (currentMenu) {
			case 8:
				// A newly highlighted level is remembered in selectedLevel and its name, type and
				// score are laid out again.
				if (selected != levelIndex) {
					levelIndex = selected;
					selectedLevel = selected;
					textTop = FontLayout.layoutText(GameView.levelNames[selectedLevel], 0);

					textMid = FontLayout.layoutText(LanguageStrings.getText(31 + GameView.levelTypes[selectedLevel]), 0);
					textBot = FontLayout.layoutText(FontLayout.formatFixed(GameView.levelScores[selectedLevel], 3) + LanguageStrings.getText(30), 0);
					return;
				}

				break;

			case 10:

				// fade the stat bars out, switch entry, then fade back in
				if (selected != optionIndex) {
					// For example, from 256 it takes 13 steps of 20 to go below 0, then
					// optionIndex switches and the bars grow again.
					barProgress -= 20;
					if (barProgress < 0) {
						barProgress = 0;
						optionIndex = selected;
						return;
					}
					break;
				}
				barProgress += 20;
				if (barProgress > 256) {
					barProgress = 256;
					return;
				}
				break;
			case 40:
				// Turning a help page lays out its title and body and picks its image.
				if (selected != pageIndex) {
					pageIndex = selected;
					titleText = FontLayout.layoutText(LanguageStrings.getText(titleIds[pageIndex]), 1);
					String subTitle = LanguageStrings.getText(subtitleIds[pageIndex]);
					setText(subTitle);
					subtitleText = FontLayout.layoutText(subTitle, 0, GameView.screenWidth);
					pageImage = pageSprites[pageIndex];
				}

				break;
			default:
				break;
		}
	}

	private static void drawContent(Graphics graphics) {

		// The timer follows the highlighted difficulty in the cup choice, and the type of the
		// highlighted track in the single race's track choice.
		if (currentMenu == 14) {
			// Highlighting a difficulty also sets Stage.timeLeft and difficulty each frame, so the
			// value highlighted when leaving is the one used.
			if (selected == 0) {
				Stage.timeLeft = 5 * 60;
				difficulty = 1;
			}
			if (selected == 1) {
				Stage.timeLeft = 8 * 60;
				difficulty = 2;
			}
			if (selected == 2) {
				Stage.timeLeft = 10 * 60;
				difficulty = 3;
			}
			if (selected == 3) {
				Stage.timeLeft = 12 * 60;
				difficulty = 4;
			}
		}

		// In the level list, the time follows the highlighted level's type: 300, 480, 600 or 720
		// seconds for types 0 to 3.
		if (currentMenu == 8 && GameView.levelTypes[selectedLevel] == 0)
			Stage.timeLeft = 5 * 60;

		if (currentMenu == 8 && GameView.levelTypes[selectedLevel] == 1)
			Stage.timeLeft = 8 * 60;

		if (currentMenu == 8 && GameView.levelTypes[selectedLevel] == 2)
			Stage.timeLeft = 10 * 60;

		if (currentMenu == 8 && GameView.levelTypes[selectedLevel] == 3)
			Stage.timeLeft = 12 * 60;

		int offset = contentTop;
		if (titleData != null) {
			// The title is centred. Without bit 2 it sits at contentTop and moves up with the
			// scroll; with bit 2 it is pinned 2 pixels below menuTop.
			int x = (GameView.screenWidth - FontLayout.getTextWidth(titleData)) >> 1;
			int y = 0;
			if ((menuLayouts[currentMenu][1] & (2)) == 0) {
				y = offset;
				offset += 6 + FontLayout.getTextHeightWithGap(titleData) - itemScroll;

			} else {
				y = menuTop + 2;
				offset -= itemScroll;
			}

			FontLayout.drawLine(graphics, titleData, x, y);
		}

		graphics.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);

		// In open column lists the highlight is drawn before the text: tiled edges above and below
		// the entry, with a pulsing bar between, clipped to the view plus 3 pixels each side.
		if (transitionPhase == 384 && (menuLayouts[currentMenu][1] & 16) != 0) {

			graphics.setClip(0, contentTop - 3, GameView.screenWidth, viewHeight + 6);

			int y = offset + itemOffsets[selected] - 1;

			{
				int x = 0;
				for (int looper = 0; looper < tileRepeat; looper++) {
					sprites[2].drawGlyphs(graphics, x, y - tileYOffset, 1, false);
					sprites[1].drawGlyphs(graphics, x, y + FontLayout.getTextHeightWithGap(itemLines[selected]) + 2, 1, false);
					x += tileWidth;
				}

				graphics.setColor(fadeColor);
				graphics.fillRect(0, y, GameView.screenWidth, FontLayout.getTextHeightWithGap(itemLines[selected]) + 2);

				// Entries of types 1 to 4 get left and right arrows, which move 1 pixel every 4
				// frames because (frameCount & 4) >> 2 is 0 or 1.
				if (itemTypes != null && itemTypes[selected] >= 1 && itemTypes[selected] <= 4) {
					int arrowShift = (GameView.frameCount & 4) >> 2;
					sprites[7].drawGlyphs(graphics, GameView.screenWidth - (sprites[7].getWidth() + arrowShift), y + 1, 1, false);
					sprites[6].drawGlyphs(graphics, arrowShift, y + 1, 1, false);
				}

			}
		}

		if (!exiting) {
			switch (currentMenu) {
				case 1:
					// In the main menu the SmsSender screen replaces the list while
					// SmsSender.finished. The left soft key sends, the right one closes it, and a
					// sent or failed result closes it too.
					if (SmsSender.finished == true && currentMenu == 1) {

						Stage.winFlag = false;
						SmsSender.menuState = 6;
						SmsSender.drawMenu(graphics);

						if (FontLayout.lastCode == keySoftLeft) {
							SmsSender.sendMenuMessage();
							SmsSender.pending = true;
							FontLayout.lastCode = 0;
						}
						if (FontLayout.lastCode == keySoftRight) {
							SmsSender.active = true;
							FontLayout.lastCode = 0;
							Stage.endRequested = false;
							SmsSender.active = false;
							SmsSender.finished = false;
						}
						if (SmsSender.pending == true) {
							SmsSender.drawSending(graphics);
						}
						if (SmsSender.active == true) {
							SmsSender.drawFailed(graphics);
						}
						if (SmsSender.sent == true) {
							SmsSender.pending = false;
							Stage.endRequested = false;
							SmsSender.finished = false;
						}
						if (SmsSender.failed == true) {
							SmsSender.pending = false;
							SmsSender.active = false;
							Stage.endRequested = false;
							SmsSender.finished = false;
						}
						break;
					}
					if (itemLines != null && itemOffsets != null) {
						for (int i = 0; i < itemLines.length; i++) {
							FontLayout.drawLineRange(graphics, itemLines[i], (GameView.screenWidth - FontLayout.getTextWidth(itemLines[i])) >> 1, offset + itemOffsets[i], contentTop, contentTop + viewHeight);
						}
					}
					break;

				case 2:
				case 3:
				case 4:
				case 12:
				case 14:
				case 32:
				case 34:
				case 35:
					// Tutorial screen for option 2: select sends, and success stores saveVersion 1
					// and ends the tutorial. Failure returns to menu 2.
					if (tutorialActive && selected == 2 && currentMenu == 4) {
						SmsSender.menuState = 1;
						SmsSender.drawMenu(graphics);
						if ((FontLayout.getSavedValue() & 0x400) != 0) {
							SmsSender.sendMenuMessage();
							SmsSender.pending = true;
						}
						if (SmsSender.pending == true) {
							SmsSender.drawSending(graphics);
						}
						if (SmsSender.active == true) {
							SmsSender.drawFailed(graphics);
						}
						if (SmsSender.sent == true) {
							SmsSender.pending = false;
							SaveStore.saveVersion = 1;
							SaveStore.save();
							SmsSender.sent = false;
							SmsSender.failed = false;
							tutorialActive = false;
						}
						if (SmsSender.failed == true) {
							SmsSender.active = true;
							SmsSender.sent = false;
							SmsSender.failed = false;
							navPending = true;
							SmsSender.active = false;
							SmsSender.pending = false;
							requestMenu(2);
						}
						break;
					}
					if (itemLines != null && itemOffsets != null) {
						for (int i = 0; i < itemLines.length; i++) {
							FontLayout.drawLineRange(graphics, itemLines[i], (GameView.screenWidth - FontLayout.getTextWidth(itemLines[i])) >> 1, offset + itemOffsets[i], contentTop, contentTop + viewHeight);
						}
					}
					break;

				case 5:
				case 6:
				case 7:
				case 9:
				case 11:
				case 13:
				case 19:
				case 23:
				case 24:
				case 27:
				case 28:
				case 29:
				case 30:
				case 31:
					if (itemLines != null && itemOffsets != null) {
						for (int i = 0; i < itemLines.length; i++) {
							FontLayout.drawLineRange(graphics, itemLines[i], (GameView.screenWidth - FontLayout.getTextWidth(itemLines[i])) >> 1, offset + itemOffsets[i], contentTop, contentTop + viewHeight);
						}
					}
					// Number entry screen: digits come from handleKey, a box with three outline
					// rings from colorTables[1], and the number drawn inside it.
					if (currentMenu == 11) {
						// number entry box
						graphics.setColor(0);
						graphics.setClip(20, 40, 160, 70);
						graphics.fillRect(0, 15, 160, 70);
						graphics.setColor(255, 255, 255);
						graphics.drawString("NO.", 20, 55, 0);
						paintOutline(graphics, 50, 50, 100, 30, colorTables[1]);
						if (Main.friendNumber != null && Main.friendNumber != "") {
							graphics.setColor(0);
							graphics.drawString(Main.friendNumber, 55, 55, 0);
						}
						// Once the number has numberLength digits, the left soft key sends it and
						// starts a 20-frame count; then a second message is sent and menu 6
						// returns.
						if (Main.numberLength == Main.friendNumber.length()) {
							if (flashing) {
								blinkCounter++;
							}

							if (FontLayout.lastCode == keySoftLeft) {
								SmsSender.menuState = 3;
								SmsSender.sendMenuMessage();
								FontLayout.lastCode = 0;
								flashing = true;
							}

							if (blinkCounter >= 20) {
								flashing = false;
								blinkCounter = 0;
								SmsSender.menuState = 4;
								SmsSender.sendMenuMessage();
								FontLayout.lastCode = 0;
								requestMenu(6);
							}
						}
					}
					break;

				case 8: {
					// A locked level shows the SmsSender screen. The left soft key sends, the
					// right leaves to menu 12 or 1 by flags[9]. On success the level opens and its
					// SaveStore field is saved: level k sets the k-th field that enter reads.
					if (levelUnlocked[selected] == 0) {
						SmsSender.menuState = 8;
						SmsSender.drawMenu(graphics);
						if (FontLayout.lastCode == keySoftLeft) {
							SmsSender.sendMenuMessage();
							SmsSender.pending = true;
							FontLayout.lastCode = 0;
						}
						if (FontLayout.lastCode == keySoftRight) {
							SmsSender.active = true;
							FontLayout.lastCode = 0;
							if (SaveData.flags[9] == false) {
								SmsSender.active = false;
								requestMenu(12);
							} else {
								SmsSender.active = false;
								requestMenu(1);
							}
						}

						if (SmsSender.pending == true) {
							SmsSender.drawSending(graphics);
						}
						if (SmsSender.active == true) {
							SmsSender.drawFailed(graphics);
						}
						if (SmsSender.sent == true) {
							SmsSender.pending = false;

							if (levelUnlocked[selected] == 0) {
								levelUnlocked[selected] = 1;
								if (selected == 1)
									SaveStore.kills = 1;
								if (selected == 2)
									SaveStore.deaths = 1;
								if (selected == 3)
									SaveStore.ammo = 1;
								if (selected == 4)
									SaveStore.health = 1;
								if (selected == 5)
									SaveStore.weaponLevel = 1;
								if (selected == 6)
									SaveStore.unlocked = 1;
								if (selected == 7)
									SaveStore.stage = 1;
								if (selected == 8)
									SaveStore.timeLeft = 1;
								if (selected == 9)
									SaveStore.hits = 1;
								if (selected == 10)
									SaveStore.misses = 1;
								if (selected == 11)
									SaveStore.bonus = 1;
								if (selected == 12)
									SaveStore.combo = 1;
								if (selected == 13)
									SaveStore.maxCombo = 1;
								if (selected == 14)
									SaveStore.highScore = 1;
								if (selected == 15)
									SaveStore.gamesPlayed = 1;
								SaveStore.save();
								SmsSender.sent = false;
							}
						}
						if (SmsSender.failed == true) {
							SmsSender.pending = false;

							if (SaveData.flags[9] == false) {
								SmsSender.active = false;
								requestMenu(12);
								break;
							}
							SmsSender.active = false;
							requestMenu(1);
						}
						break;
					}
					// Same cup-type rule as onSelect; a closed cup type shows the details with
					// blinking warning lines in place of type and score.
					int show = 0;
					switch (GameView.levelTypes[selected]) {
						case 0:
							if (selected != 0 && (HudLabels.labelIndex == -1 || !SaveData.profileFlags[HudLabels.labelIndex][3]))
								break;
							show = 1;
							break;
						case 1:
							if (HudLabels.labelIndex != -1 && SaveData.profileFlags[HudLabels.labelIndex][4])
								show = 1;
							break;
						case 2:
							if (HudLabels.labelIndex != -1 && SaveData.profileFlags[HudLabels.labelIndex][5])
								show = 1;
							break;
						case 3:
							if (HudLabels.labelIndex != -1 && SaveData.profileFlags[HudLabels.labelIndex][6])
								show = 1;
							break;
						default:
							break;
					}
					if (show != 0) {
						int y = contentTop - 2;
						int x = GameView.screenWidth / 4;
						if (textTop != null && iconTop != null) {
							FontLayout.drawLine(graphics, iconTop, x, y);
							int lineY = y + (FontLayout.fontHeight + 1);
							FontLayout.drawLine(graphics, textTop, x + 7, lineY);
							y = lineY + (FontLayout.fontHeight + 2);
						}
						if (textMid != null && iconMid != null) {
							FontLayout.drawLine(graphics, iconMid, x, y);
							int lineY = y + (FontLayout.fontHeight + 1);
							if (show != 0)
								FontLayout.drawLine(graphics, textMid, x + 7, lineY);
							else
								FontLayout.drawLine(graphics, fallbackLabel, x + 7, lineY);
							y = lineY + (FontLayout.fontHeight + 2);
						}
						if (textBot != null && iconBot != null) {
							FontLayout.drawLine(graphics, iconBot, x, y);
							int lineY = y + (FontLayout.fontHeight + 1);
							if (show != 0)
								FontLayout.drawLine(graphics, textBot, x + 7, lineY);
							else
								FontLayout.drawLine(graphics, fallbackLabel, x + 7, lineY);
						}
						if (currentMenu == 18)
							break;
					} else {
						int y = contentTop - 2;
						int x = GameView.screenWidth / 4;
						if (textTop != null && iconTop != null) {
							FontLayout.drawLine(graphics, iconTop, x, y);
							int lineY = y + (FontLayout.fontHeight + 1);
							FontLayout.drawLine(graphics, textTop, x + 7, lineY);
							y = lineY + (FontLayout.fontHeight + 2);
						}
						if (textMid != null && iconMid != null) {
							FontLayout.drawLine(graphics, iconMid, x, y);
							int lineY = y + (FontLayout.fontHeight + 1);
							if ((GameView.frameCount & 4) == 0) {
								if (show != 0)
									FontLayout.drawLine(graphics, warningLines, x + 7, lineY);
								else
									FontLayout.drawLine(graphics, warningLines, x + 7, lineY);
							}
							y = lineY + (FontLayout.fontHeight + 2);
						}
						if (textBot != null && iconBot != null) {
							FontLayout.drawLine(graphics, iconBot, x, y);
							int lineY = y + (FontLayout.fontHeight + 1);
							if ((GameView.frameCount & 4) == 0) {
								if (show != 0)
									FontLayout.drawLine(graphics, warningLines, x + 7, lineY);
								else
									FontLayout.drawLine(graphics, warningLines, x + 7, lineY);
							}
						}
					}
					if (currentMenu == 18 || itemLines == null || itemOffsets == null)
						break;
					// Arrows at the bottom of the view show that the level list moves sideways.
					int arrowY = contentTop + viewHeight - (FontLayout.fontHeight + 2);
					int arrowShift = (GameView.frameCount & 4) >> 2;
					graphics.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
					sprites[7].drawGlyphs(graphics, GameView.screenWidth - (sprites[7].getWidth() + arrowShift), arrowY, 1, false);
					sprites[6].drawGlyphs(graphics, arrowShift, arrowY, 1, false);
					break;
				}

				case 10:
					SmsSender.menuState = 5;
					// Works out lockedInput for the entry being shown: entry 0 is open, entries 1
					// and 2 need their unlock and the matching SaveStore field set to 1.
					if (optionIndex == 0)
						lockedInput = false;
					if (optionIndex == 1) {
						if (soundUnlocked && SaveStore.difficulty == 1)
							lockedInput = false;
						else
							lockedInput = true;
					}
					if (optionIndex == 2) {
						if (musicUnlocked && SaveStore.soundOn == 1)
							lockedInput = false;
						else
							lockedInput = true;
					}

					// A closed entry covers the screen with the SmsSender view. A confirmed send
					// opens it and saves; a failed one returns to menu 24.
					if (lockedInput) {

						graphics.setColor(0);
						graphics.fillRect(0, 0, GameView.screenWidth, GameView.screenHeight);

						SmsSender.drawMenu(graphics);
						if (SmsSender.pending) {

							SmsSender.drawSending(graphics);

						}
						if ((FontLayout.getSavedValue() & 0x400) != 0) {
							SmsSender.pending = true;
							SmsSender.sendMenuMessage();
						}

						if (SmsSender.sent) {

							if (optionIndex == 1) {
								soundUnlocked = true;
								SaveStore.difficulty = 1;
							}
							if (optionIndex == 2) {
								musicUnlocked = true;
								SaveStore.soundOn = 1;
							}
							SaveStore.save();
							SmsSender.pending = false;
							SmsSender.sent = false;
							SmsSender.failed = false;
						}
						if (SmsSender.failed) {
							SmsSender.pending = false;
							SmsSender.sent = false;
							SmsSender.failed = false;

							requestMenu(24);
						}
						break;
					}

					if (barLabelOne != null) {
						// Bars grow with barProgress: length = stat * (barWidth * scale >> 8) >>
						// 8. For example, with barWidth 60, scale 256 and stat 128, the bar is 30
						// pixels.
						graphics.setColor(FontLayout.blendColor(16730112, 16777215, barProgress));
						int scale = FontLayout.computeScale(barProgress);
						int blockHeight = 3 * (FontLayout.fontHeight + 8) + 4;
						int labelY = (GameView.screenHeight - blockHeight) >> 1;
						FontLayout.drawLine(graphics, barLabelOne, 4, labelY);
						int barY = labelY + (FontLayout.fontHeight + 1);
						if (itemEnabled[optionIndex]) {
							graphics.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
							graphics.fillRect(8, barY, GameView.barStatsOne[optionIndex] * (barWidth * scale >> 8) >> 8, 6);
						}
						barY += 9;
						FontLayout.drawLine(graphics, barLabelTwo, 4, barY);
						barY += FontLayout.fontHeight + 1;
						if (itemEnabled[optionIndex]) {
							graphics.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
							graphics.fillRect(8, barY, GameView.barStatsTwo[optionIndex] * (barWidth * scale >> 8) >> 8, 6);
						}
						barY += 9;
						FontLayout.drawLine(graphics, barLabelThree, 4, barY);
						barY += FontLayout.fontHeight + 1;
						if (itemEnabled[optionIndex]) {
							graphics.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
							graphics.fillRect(8, barY, GameView.barStatsThree[optionIndex] * (barWidth * scale >> 8) >> 8, 6);
							// The image for the entry, sprite 26 + optionIndex, is centred in the
							// right two-thirds of the screen using the size of sprite 27.
							sprites[26 + optionIndex].drawGlyphs(graphics, GameView.screenWidth / 3 + ((GameView.screenWidth * 2 / 3 - sprites[27].getWidth()) >> 1), (GameView.screenHeight - sprites[27].getHeight()) >> 1, 1, false);
						}
					}
					if (itemLines != null && itemOffsets != null) {
						// The entry row sits near the bottom of the view and scrolls sideways by
						// listScroll, so the highlighted entry reaches the screen centre.
						int rowY = contentTop + viewHeight - (FontLayout.fontHeight + 2) + 7;
						for (int i = 0; i < itemLines.length; i++) {
							FontLayout.drawLineClipped(graphics, itemLines[i], itemOffsets[i] - listScroll + (GameView.screenWidth >> 1), rowY, sprites[7].getWidth() + 2);
						}
						int arrowShift = (GameView.frameCount & 4) >> 2;
						graphics.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
						sprites[7].drawGlyphs(graphics, GameView.screenWidth - (sprites[7].getWidth() + arrowShift), rowY + 3, 1, false);
						sprites[6].drawGlyphs(graphics, arrowShift, rowY + 3, 1, false);
					}
					// A disabled entry shows the warning lines blinking every 4 frames beside the
					// bars.
					if (!itemEnabled[optionIndex] && (GameView.frameCount & 4) != 0) {
						FontLayout.drawLine(graphics, warningLines, (GameView.screenWidth >> 1) + (((GameView.screenWidth >> 1) - FontLayout.getTextWidth(warningLines)) >> 1) - 10, (GameView.screenHeight - FontLayout.getTextHeightWithGap(warningLines)) >> 1);
					}
					break;

				case 15:
				case 17:
				case 20:
				case 22:
				case 26:
				case 37:
				case 38:
				case 39:
					// When SmsSender.finished is set on the unlock notice, its screen is drawn in
					// place of the text, with the same soft-key handling as the main menu.
					if (SmsSender.finished == true && currentMenu == 22) {

						SmsSender.menuState = 6;
						SmsSender.drawMenu(graphics);

						if (FontLayout.lastCode == keySoftLeft) {
							SmsSender.sendMenuMessage();
							SmsSender.pending = true;
							FontLayout.lastCode = 0;
						}
						if (FontLayout.lastCode == keySoftRight) {
							SmsSender.active = true;
							FontLayout.lastCode = 0;
							SmsSender.active = false;
							SmsSender.finished = false;
						}
						if (SmsSender.pending == true) {
							SmsSender.drawSending(graphics);
						}
						if (SmsSender.active == true) {
							SmsSender.drawFailed(graphics);
						}
						if (SmsSender.sent == true) {
							SmsSender.pending = false;
							SmsSender.finished = false;
						}
						if (SmsSender.failed == true) {
							SmsSender.pending = false;
							SmsSender.active = false;
							SmsSender.finished = false;
						}
						break;
					}
					if (itemLines != null && itemOffsets != null) {
						for (int i = 0; i < itemLines.length; i++) {
							FontLayout.drawLineRange(graphics, itemLines[i], (GameView.screenWidth - FontLayout.getTextWidth(itemLines[i])) >> 1, offset + itemOffsets[i], contentTop, contentTop + viewHeight);
						}
					}
					break;

				case 18: {
					// A locked pending level shows the SmsSender screen; success opens the level
					// and saves the matching SaveStore field, failure leaves to menu 12 or 1.
					if (levelUnlocked[GameView.pendingState] == 0) {
						SmsSender.menuState = 8;
						SmsSender.drawMenu(graphics);
						if (FontLayout.lastCode == keySoftLeft) {
							SmsSender.sendMenuMessage();
							SmsSender.pending = true;
							FontLayout.lastCode = 0;
						}
						if (FontLayout.lastCode == keySoftRight) {
							SmsSender.active = true;
							FontLayout.lastCode = 0;
							if (SaveData.flags[9] == false) {
								SmsSender.active = false;
								requestMenu(12);
							} else {
								SmsSender.active = false;
								requestMenu(1);
							}
						}

						if (SmsSender.pending == true) {
							SmsSender.drawSending(graphics);
						}
						if (SmsSender.active == true) {
							SmsSender.drawFailed(graphics);
						}
						if (SmsSender.sent == true) {
							SmsSender.pending = false;
							if (levelUnlocked[GameView.pendingState] == 0) {
								levelUnlocked[GameView.pendingState] = 1;
								if (GameView.pendingState == 1) {
									SaveStore.kills = 1;
									levelUnlocked[1] = 1;
								}
								if (GameView.pendingState == 2) {
									SaveStore.deaths = 1;
									levelUnlocked[2] = 1;
								}
								if (GameView.pendingState == 3) {
									SaveStore.ammo = 1;
									levelUnlocked[3] = 1;
								}
								if (GameView.pendingState == 4) {
									SaveStore.health = 1;
									levelUnlocked[4] = 1;
								}
								if (GameView.pendingState == 5) {
									SaveStore.weaponLevel = 1;
									levelUnlocked[5] = 1;
								}
								if (GameView.pendingState == 6) {
									SaveStore.unlocked = 1;
									levelUnlocked[6] = 1;
								}
								if (GameView.pendingState == 7) {
									SaveStore.stage = 1;
									levelUnlocked[7] = 1;
								}
								if (GameView.pendingState == 8) {
									SaveStore.timeLeft = 1;
									levelUnlocked[8] = 1;
								}
								if (GameView.pendingState == 9) {
									SaveStore.hits = 1;
									levelUnlocked[9] = 1;
								}
								if (GameView.pendingState == 10) {
									SaveStore.misses = 1;
									levelUnlocked[10] = 1;
								}
								if (GameView.pendingState == 11) {
									SaveStore.bonus = 1;
									levelUnlocked[11] = 1;
								}
								if (GameView.pendingState == 12) {
									SaveStore.combo = 1;
									levelUnlocked[12] = 1;
								}
								if (GameView.pendingState == 13) {
									SaveStore.maxCombo = 1;
									levelUnlocked[13] = 1;
								}
								if (GameView.pendingState == 14) {
									SaveStore.highScore = 1;
									levelUnlocked[14] = 1;
								}
								if (GameView.pendingState == 15) {
									SaveStore.gamesPlayed = 1;
									levelUnlocked[15] = 1;
								}

								SaveStore.save();
								SmsSender.sent = false;
							}
						}
						if (SmsSender.failed == true) {
							SmsSender.pending = false;

							if (SaveData.flags[9] == false) {
								SmsSender.active = false;
								requestMenu(12);
								break;
							}
							SmsSender.active = false;
							requestMenu(1);
						}
						break;
					}
					int show = 0;
					switch (GameView.levelTypes[selected]) {
						case 0:
							if (selected != 0 && (HudLabels.labelIndex == -1 || !SaveData.profileFlags[HudLabels.labelIndex][3]))
								break;
							show = 1;
							break;
						case 1:
							if (HudLabels.labelIndex != -1 && SaveData.profileFlags[HudLabels.labelIndex][4])
								show = 1;
							break;
						case 2:
							if (HudLabels.labelIndex != -1 && SaveData.profileFlags[HudLabels.labelIndex][5])
								show = 1;
							break;
						case 3:
							if (HudLabels.labelIndex != -1 && SaveData.profileFlags[HudLabels.labelIndex][6])
								show = 1;
							break;
						default:
							break;
					}
					if (show != 0) {
						int y = contentTop - 2;
						int x = GameView.screenWidth / 4;
						if (textTop != null && iconTop != null) {
							FontLayout.drawLine(graphics, iconTop, x, y);
							int lineY = y + (FontLayout.fontHeight + 1);
							FontLayout.drawLine(graphics, textTop, x + 7, lineY);
							y = lineY + (FontLayout.fontHeight + 2);
						}
						if (textMid != null && iconMid != null) {
							FontLayout.drawLine(graphics, iconMid, x, y);
							int lineY = y + (FontLayout.fontHeight + 1);
							if (show != 0)
								FontLayout.drawLine(graphics, textMid, x + 7, lineY);
							else
								FontLayout.drawLine(graphics, fallbackLabel, x + 7, lineY);
							y = lineY + (FontLayout.fontHeight + 2);
						}
						if (textBot != null && iconBot != null) {
							FontLayout.drawLine(graphics, iconBot, x, y);
							int lineY = y + (FontLayout.fontHeight + 1);
							if (show != 0)
								FontLayout.drawLine(graphics, textBot, x + 7, lineY);
							else
								FontLayout.drawLine(graphics, fallbackLabel, x + 7, lineY);
						}
						if (currentMenu == 18)
							break;
					} else {
						int y = contentTop - 2;
						int x = GameView.screenWidth / 4;
						if (textTop != null && iconTop != null) {
							FontLayout.drawLine(graphics, iconTop, x, y);
							int lineY = y + (FontLayout.fontHeight + 1);
							FontLayout.drawLine(graphics, textTop, x + 7, lineY);
							y = lineY + (FontLayout.fontHeight + 2);
						}
						if (textMid != null && iconMid != null) {
							FontLayout.drawLine(graphics, iconMid, x, y);
							int lineY = y + (FontLayout.fontHeight + 1);
							if ((GameView.frameCount & 4) == 0) {
								if (show != 0)
									FontLayout.drawLine(graphics, warningLines, x + 7, lineY);
								else
									FontLayout.drawLine(graphics, warningLines, x + 7, lineY);
							}
							y = lineY + (FontLayout.fontHeight + 2);
						}
						if (textBot != null && iconBot != null) {
							FontLayout.drawLine(graphics, iconBot, x, y);
							int lineY = y + (FontLayout.fontHeight + 1);
							if ((GameView.frameCount & 4) == 0) {
								if (show != 0)
									FontLayout.drawLine(graphics, warningLines, x + 7, lineY);
								else
									FontLayout.drawLine(graphics, warningLines, x + 7, lineY);
							}
						}
					}
					if (currentMenu == 18 || itemLines == null || itemOffsets == null)
						break;
					int arrowY = contentTop + viewHeight - (FontLayout.fontHeight + 2);
					int arrowShift = (GameView.frameCount & 4) >> 2;
					graphics.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
					sprites[7].drawGlyphs(graphics, GameView.screenWidth - (sprites[7].getWidth() + arrowShift), arrowY, 1, false);
					sprites[6].drawGlyphs(graphics, arrowShift, arrowY, 1, false);
					break;
				}

				case 25: {
					// mark the current letter while the row is drawn
					itemLines[selected][1] = 2;
					if (itemLines != null && itemOffsets != null) {
						int rowY = contentTop + viewHeight - (FontLayout.fontHeight + 2);
						for (int i = 0; i < itemLines.length; i++) {
							FontLayout.drawLineClipped(graphics, itemLines[i], itemOffsets[i] - listScroll + (GameView.screenWidth >> 1), rowY, sprites[7].getWidth() + 2);
						}
						int arrowShift = (GameView.frameCount & 4) >> 2;
						graphics.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
						sprites[7].drawGlyphs(graphics, GameView.screenWidth - (sprites[7].getWidth() + arrowShift), rowY, 1, false);
						sprites[6].drawGlyphs(graphics, arrowShift, rowY, 1, false);
					}
					// The mark is cleared again so the laid-out letters stay plain until the next
					// frame marks the highlighted one.
					itemLines[selected][1] = 0;
					// The heading and the typed name are centred in the upper half of the view.
					int nameY = menuTop + ((viewHeight >> 1) - FontLayout.fontHeight + 1);
					if (nameHeaderLines != null) {
						FontLayout.drawLine(graphics, nameHeaderLines, (GameView.screenWidth - FontLayout.getTextWidth(nameHeaderLines)) >> 1, nameY);
						nameY += FontLayout.fontHeight + 2;
					}
					int[] nameLine;
					if (playerName != null && (nameLine = FontLayout.layoutText(playerName, 0)) != null) {
						FontLayout.drawLine(graphics, nameLine, (GameView.screenWidth - FontLayout.getTextWidth(nameLine)) >> 1, nameY);
					}
					break;
				}

				case 40: {
					// Help page: title at the top, the page image centred 20 pixels above
					// mid-screen, the body below it and arrows at y 75.
					int x = (GameView.screenWidth - FontLayout.getTextWidth(titleText)) >> 1;
					int y = menuTop - 2;
					FontLayout.drawLine(graphics, titleText, x, y);
					int textY;
					if (pageSprites[pageIndex] != null) {
						int imageY = ((GameView.screenHeight - pageSprites[pageIndex].getHeight()) >> 1) - 20;
						if (selected < 7) {
							pageSprites[pageIndex].drawGlyphs(graphics, (GameView.screenWidth - pageImage.getWidth()) >> 1, imageY, 1, false);
						} else {
							// pages 7 and 8 alternate between two images
							int phase = GameView.frameCount % 4;
							if (selected == 7) {
								if (phase < 2)
									pageSprites[pageIndex].drawGlyphs(graphics, (GameView.screenWidth - pageImage.getWidth()) >> 1, imageY, 1, false);
								else
									pageSprites[10].drawGlyphs(graphics, (GameView.screenWidth - pageImage.getWidth()) >> 1, imageY, 1, false);
							}
							if (selected == 8) {
								if (phase < 2)
									pageSprites[pageIndex].drawGlyphs(graphics, (GameView.screenWidth - pageImage.getWidth()) >> 1, imageY, 1, false);
								else
									pageSprites[11].drawGlyphs(graphics, (GameView.screenWidth - pageImage.getWidth()) >> 1, imageY, 1, false);
							}
							if (selected == 9) {
								pageSprites[pageIndex].drawGlyphs(graphics, (GameView.screenWidth - pageImage.getWidth()) >> 1, imageY, 1, false);
							}
						}
						textY = imageY + pageImage.getHeight() + 3;
					} else {
						// Without an image, the body starts at a fixed y of 85.
						textY = 85;
					}
					FontLayout.drawLine(graphics, subtitleText, (GameView.screenWidth - FontLayout.getTextWidth(subtitleText)) >> 1, textY);
					int arrowShift = (GameView.frameCount & 4) >> 2;
					graphics.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
					sprites[7].drawGlyphs(graphics, GameView.screenWidth - (sprites[7].getWidth() + arrowShift), 75, 1, false);
					sprites[6].drawGlyphs(graphics, arrowShift, 75, 1, false);
					break;
				}

				case 41:
					Stage.endRequested = false;
					if (itemLines != null && itemOffsets != null) {
						for (int i = 0; i < itemLines.length; i++) {
							FontLayout.drawLineRange(graphics, itemLines[i], (GameView.screenWidth - FontLayout.getTextWidth(itemLines[i])) >> 1, offset + itemOffsets[i], contentTop, contentTop + viewHeight);
						}
					}
					break;
				default:
					break;
			}

			// scroll bar for content taller than the panel
			if (contentHeight > viewHeight && (menuLayouts[currentMenu][1] & 0x10) == 0) {
				// Thumb length is the visible share of the track: view 120 and content 240 give
				// (120 - 2) * 120 / 240 = 59 pixels. Its position scales itemScroll over the same
				// maximum that update allows.
				graphics.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
				int trackHeight = viewHeight;
				int thumbHeight = (trackHeight - 2) * viewHeight / contentHeight;
				int freeSpace = trackHeight - 2 - thumbHeight;
				int thumbPos = freeSpace * itemScroll / (contentHeight - viewHeight + FontLayout.fontHeight);
				graphics.setColor(0);
				graphics.fillRect(GameView.screenWidth - 4, contentTop, 3, trackHeight);
				graphics.setColor(16734224);
				// A thumb reaching the track's end is shortened so it stays inside the track.
				if (thumbPos + 1 + thumbHeight >= trackHeight) {
					thumbHeight -= 1 + (thumbPos + 1 + thumbHeight - trackHeight);
				}
				graphics.fillRect(GameView.screenWidth - 3, contentTop + thumbPos + 1, 1, thumbHeight);
			}
		}
	}

	public static final void paint(Graphics graphics) {
		graphics.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
		if (!exiting) {
			// The panel opens from centerY by slideAmount, and its border moves out by edge = 7 *
			// slideOffset >> 8, up to 7 pixels.
			int top = centerY - (slideAmount >> 1);
			int bottom = centerY + (slideAmount >> 1);
			int edge = 7 * slideOffset >> 8;
			int upperBorder = centerY - (slideAmount >> 1) - edge + 3;
			int lowerBorder = centerY + (slideAmount >> 1) + edge - 3;
			// fadeShift of 256 gives a 10-pixel shift: upper frame pieces move left and lower ones
			// right.
			int shift = fadeShift * 10 >> 8;
			graphics.setColor(16730112);
			// Draw order matters: panel fill and inner edges, then content, then the area outside
			// the panel is filled over, then the frame sprites, so content overflowing the panel
			// is hidden.
			graphics.fillRect(0, top, GameView.screenWidth, bottom - top);
			int tile = sprites[24].getWidth();
			int upperY = top - topMargin;
			int lowerY = bottom - sprites[10].getHeight() + bottomOffset;
			int step = 0;
			for (int i = 0; i < tileCount; i++) {
				sprites[21].drawGlyphs(graphics, centerX - tile - step - shift, upperY + 7, 1, false);
				sprites[22].drawGlyphs(graphics, centerX + sideWidth + step - shift, upperY + 7, 1, false);
				sprites[18].drawGlyphs(graphics, centerX - tile - step + shift, lowerY - 7, 1, false);
				sprites[19].drawGlyphs(graphics, centerX + sideWidth + step + shift, lowerY - 7, 1, false);
				step += tile;
			}
			sprites[20].drawGlyphs(graphics, centerX - shift, upperY + 7, 1, false);
			sprites[17].drawGlyphs(graphics, centerX + shift, lowerY - 7, 1, false);
			drawContent(graphics);
			graphics.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
			graphics.setColor(16448250);
			graphics.fillRect(0, 0, GameView.screenWidth, top - sprites[13].getHeight());
			graphics.fillRect(0, bottom + sprites[10].getHeight(), GameView.screenWidth, GameView.screenHeight - top - sprites[10].getHeight());
			graphics.setColor(0);
			graphics.fillRect(0, top - sprites[13].getHeight() - edge, GameView.screenWidth, edge);
			graphics.fillRect(0, bottom + sprites[10].getHeight(), GameView.screenWidth, edge);
			int frameTop = top - sprites[13].getHeight();
			int frameBottom = bottom;
			step = 0;
			for (int i = 0; i < tileCount; i++) {
				sprites[14].drawGlyphs(graphics, centerX - tile - step - shift, frameTop, 1, false);
				sprites[15].drawGlyphs(graphics, centerX + sideWidth + step - shift, frameTop, 1, false);
				sprites[11].drawGlyphs(graphics, centerX - tile - step + shift, frameBottom, 1, false);
				sprites[12].drawGlyphs(graphics, centerX + sideWidth + step + shift, frameBottom, 1, false);
				step += tile;
			}
			sprites[13].drawGlyphs(graphics, centerX, frameTop + 7, 1, false);
			sprites[10].drawGlyphs(graphics, centerX + shift, frameBottom, 1, false);
			int borderTop = upperBorder - sprites[0].getHeight();
			int borderBottom = lowerBorder;
			step = 0;
			for (int i = 0; i < tileCount; i++) {
				sprites[24].drawGlyphs(graphics, centerX - tile - step - shift, borderTop, 1, false);
				sprites[25].drawGlyphs(graphics, centerX + sideWidth + step - shift, borderTop, 1, false);
				sprites[9].drawGlyphs(graphics, centerX - tile - step + shift, borderBottom, 1, false);
				sprites[25].drawGlyphs(graphics, centerX + sideWidth + step + shift, borderBottom, 1, false);
				step += tile;
			}
			sprites[23].drawGlyphs(graphics, centerX - shift, borderTop, 1, false);
			sprites[8].drawGlyphs(graphics, centerX + shift, borderBottom, 1, false);
			if (showDebug) {
				graphics.setColor(0);
				graphics.fillRect(0, GameView.screenHeight - (FontLayout.fontHeight + 2) - 2, GameView.screenWidth, FontLayout.fontHeight + 2);
				String line = "//";
				for (int i = 0; i < FontLayout.tick; i++) {
					line += FontLayout.slots[i];
				}
				if ((GameView.frameCount & 4) != 0) {
					line += ".";
				}
				FontLayout.drawBitmapText(graphics, line, 2, 2, GameView.screenHeight - (FontLayout.fontHeight + 3));
				return;
			}
			// soft key icons come from the layout flags
			int leftKey = menuLayouts[currentMenu][1] & 0xf0000;
			int rightKey = menuLayouts[currentMenu][1] & 0xf000;
			// Icons rise with the panel: at slideOffset 256 they sit the icon height plus 2 pixels
			// above the bottom.
			int keyY = slideOffset * (2 + sprites[5].getHeight()) >> 8;
			if (leftKey != 0) {
				int icon = 0;
				switch (leftKey) {
					case 65536:
						icon = 5;
						break;
					case 131072:
						icon = 3;
						break;
					case 262144:
						icon = 4;
						break;
					default:
						break;
				}
				if (icon != 0) {
					sprites[icon].drawGlyphs(graphics, 3, GameView.screenHeight - keyY, 1, false);
				}
			}
			if (rightKey != 0) {
				int icon = 0;
				switch (rightKey) {
					case 4096:
						icon = 5;
						break;
					case 8192:
						icon = 3;
						break;
					case 16384:
						icon = 4;
						break;
					default:
						break;
				}
				if (icon != 0) {
					sprites[icon].drawGlyphs(graphics, GameView.screenWidth - (3 + sprites[icon].getWidth()), GameView.screenHeight - keyY, 1, false);
					return;
				}
			}
			return;
		}
		// Once exiting, only a screen fill is drawn until GameView switches state.
		graphics.setColor(16777215);
		graphics.fillRect(0, 0, GameView.screenWidth, GameView.screenHeight);
	}

	private static void updateTransition() {
		// A pending change first closes the panel 25 per update; the switch happens only at phase
		// 0, so content never changes while it is visible.
		if (currentMenu != requestedMenu) {
			if (transitionPhase == 0) {
				// Requests without bit 0x8000 switch menus here; requests with it set exiting
				// instead.
				if ((requestedMenu & 32768) == 0) {
					if (needsReload) {
						needsReload = false;
						Dialog.openDialog(6, true, false, null);
						SaveData.saveSettings();
						// Saves the settings and profiles 0 to 3 behind dialog 6.
						for (int pIdx = 0; pIdx < 4; pIdx++) {
							SaveData.saveProfile(pIdx);
						}
						Dialog.closeDialog();
					} else {
						// Loads the new audio set behind a dialog if it is not in memory yet, then
						// plays it; load errors are ignored.
						if (pendingTrack != -1) {
							if (!AudioManager.isLoaded(pendingTrack)) {
								Dialog.openDialog(1, true, false, null);
								try {
									AudioManager.unloadSet();
									AudioManager.loadSet(pendingTrack);
								} catch (Exception e) {
								}

								Dialog.closeDialog();
							}

							AudioManager.playTrackNow(pendingTrack, true);
							currentTrack = pendingTrack;
							pendingTrack = -1;
						}

						// The combined language-and-navigation case saves the active profile index
						// and reloads texts under one dialog, then clears both requests.
						if (reloadRequested && navPending) {

							Dialog.openDialog(1, true, false, null);
							SaveData.values[playNamesID] = HudLabels.labelIndex;
							SaveData.saveSettings();
							loadTexts();
							Dialog.closeDialog();
							navPending = false;
							reloadRequested = false;
						}
						if (reloadRequested) {

							Dialog.openDialog(1, true, false, null);
							loadTexts();
							Dialog.closeDialog();
							reloadRequested = false;
						}

						// The saves below run in order, each behind its own dialog, and each
						// clears its request, so a request is handled once.
						if (navPending && deleteRequested) {

							Dialog.openDialog(2, true, false, null);
							SaveData.values[playNamesID] = HudLabels.labelIndex;
							SaveData.saveSettings();
							SaveData.saveProfile(selectedProfile);
							Dialog.closeDialog();
							navPending = false;
							deleteRequested = false;
						}
						if (navPending) {

							Dialog.openDialog(1, true, false, null);
							SaveData.values[playNamesID] = HudLabels.labelIndex;
							SaveData.saveSettings();
							Dialog.closeDialog();
							navPending = false;
						}
						if (saveRequested) {
							Dialog.openDialog(1, true, false, null);
							SaveData.saveProfile(HudLabels.labelIndex);
							Dialog.closeDialog();
							saveRequested = false;
						}
						if (deleteRequested) {

							Dialog.openDialog(1, true, false, null);
							SaveData.saveProfile(selectedProfile);
							Dialog.closeDialog();
							deleteRequested = false;
						}
						if (flushRequested) {

							Dialog.openDialog(1, true, false, null);

							Dialog.closeDialog();

							flushRequested = false;
						}
					}

					// selected is reset before setupMenu because some setups, such as menus 8, 10,
					// 13 and 37, then choose another entry.
					selected = 0;
					currentMenu = requestedMenu;

					setupMenu();
				} else {
					exiting = true;
				}
			} else {
				// Closing does not change currentMenu, so paint keeps drawing the old menu while
				// it shrinks.
				transitionPhase -= 25;
				if (transitionPhase < 0)
					transitionPhase = 0;
			}
		} else if (transitionPhase != 384) {
			// Opening runs to 384 once the menu matches, and input waits for that value.
			if (transitionPhase < 384)
				transitionPhase += 25;
			if (transitionPhase > 384)
				transitionPhase = 384;
		}

		// Phase 128 to 384 opens the panel with the frame fully spread; below 128 the frame pieces
		// spread from computeScale(phase * 2). Panel height 140 fully open gives slideAmount 156.
		if (transitionPhase > 128) {
			fadeShift = 256;
			slideOffset = (FontLayout.computeScale((transitionPhase - 128)));

		} else {
			slideOffset = 0;
			fadeShift = (FontLayout.computeScale((transitionPhase << 1)));
		}
		slideAmount = (slideOffset * (menuLayouts[currentMenu][0] + 16)) >> 8;
	}

	/**
	 * Rebuilds HudLabels.labels for the current cup type before the standings and results pages
	 * use them.
	 */
	private static void refreshCampaign() {
		HudLabels.buildLabels(HudLabels.cupType);
	}

	private static void syncOptions(boolean firstLoad) {
		// On first load, values come from SaveData: type 0 options from flags, others from values.
		// Type -1 entries and keys of -1 are skipped.
		if (firstLoad) {
			for (int i = 0; i < itemValues.length; i++) {
				if (itemTypes[i] == -1)
					continue;

				if (itemTypes[i] != 0) {
					if (itemStatKeys[i] != -1)
						itemValues[i] = SaveData.values[itemStatKeys[i]];

				} else {
					if (itemStatKeys[i] != -1) {
						if (SaveData.flags[itemStatKeys[i]])
							itemValues[i] = 1;
						else
							itemValues[i] = 0;
					}
				}
			}
			return;
		}

		for (int i = 0; i < itemValues.length; i++) {
			// Writing back skips type 5 entries, whose key is a profile flag rather than a
			// setting.
			if (itemTypes[i] == -1 || itemTypes[i] == 5) {
				continue;
			}

			if (itemTypes[i] != 0) {
				SaveData.values[itemStatKeys[i]] = itemValues[i];
			} else {
				boolean old = SaveData.flags[itemStatKeys[i]];
				if (itemValues[i] != 0) {
					SaveData.flags[itemStatKeys[i]] = true;
				} else {
					SaveData.flags[itemStatKeys[i]] = false;
				}

				// Turning flag 13 on or off starts or stops the current track at once.
				if (SaveData.flags[itemStatKeys[i]] != old) {
					switch (itemStatKeys[i]) {
						case 13:
							if (SaveData.flags[itemStatKeys[i]]) {
								System.out.println("start player");
								AudioManager.playTrackNow(currentTrack, true);
							} else {
								System.out.println("stop player");
								AudioManager.stopCurrent();
							}
							break;
					}
				}
			}
		}
	}

	// digit keys append to the entered number, '*' deletes the last digit
	static final void handleKey(int key) {
		// Keys 48 to 57 are the character codes of '0' to '9'; 42 is '*', which deletes the last
		// digit when there is one.
		if (key < 48 || key > 57) {
			if (key == 42 && Main.friendNumber.length() > 0)
				Main.friendNumber = Main.friendNumber.substring(0, Main.friendNumber.length() - 1);
			return;
		}

		// Digits beyond Main.numberLength are dropped. Menu 11 acts once the length equals
		// numberLength exactly.
		if (Main.friendNumber.length() < Main.numberLength) {
			// Each digit key appends its own character to the number.
			if (key == 48)
				Main.friendNumber = Main.friendNumber + "0";
			if (key == 49)
				Main.friendNumber = Main.friendNumber + "1";
			if (key == 50)
				Main.friendNumber = Main.friendNumber + "2";
			if (key == 51)
				Main.friendNumber = Main.friendNumber + "3";
			if (key == 52)
				Main.friendNumber = Main.friendNumber + "4";
			if (key == 53)
				Main.friendNumber = Main.friendNumber + "5";
			if (key == 54)
				Main.friendNumber = Main.friendNumber + "6";
			if (key == 55)
				Main.friendNumber = Main.friendNumber + "7";
			if (key == 56)
				Main.friendNumber = Main.friendNumber + "8";
			if (key == 57)
				Main.friendNumber = Main.friendNumber + "9";
		}
	}

	static final void paintOutline(Graphics graphics, int x, int y, int width, int height, int[][] layers) {
		// Fills a rectangle per layer, grown by that layer's inset on each side, so later layers
		// with smaller insets paint over the middle and leave rings. For example, x 50, width 100
		// and inset 3 fill from x 47, width 106.
		for (int i = 0; layers.length > i; i++) {
			// A layer without exactly two values stops the drawing; layers after it are not drawn.
			if (layers[i].length != 2) {
				return;
			}

			int inset = layers[i][0];

			graphics.setColor(layers[i][1]);
			graphics.setClip(x - inset, y - inset, width + inset * 2, height + inset * 2);
			graphics.fillRect(x - inset, y - inset, width + inset * 2, height + inset * 2);
		}
	}
}
