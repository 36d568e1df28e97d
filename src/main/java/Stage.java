/*
 * Runs one race stage from static state shared with the player, HUD, pickup and enemy classes.
 * loadOverlay and startStage fill the sprites, the track sections read from a stage file, the
 * actor pools and the laid-out HUD texts. Because startStage sets needsInit, the next update
 * spawns the opening actors. Each update call then runs one of four branches (race end, pause
 * menu, countdown or racing), chosen by raceOver, state and intro. paint projects the track
 * through drawRoad into an 80-pixel back buffer, then layers the backdrop, actors, player, HUD and
 * pause band over it.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Stage {
    /**
     * Shared source for obstacle placement and for the random pick of overlay messages.
     */
    static Random random = new Random();
    /**
     * Largest half-height the pause band opens to. startStage sets it to 32.
     */
    static int overlayFrames = 80;
    private static int highlightGrey = 0;
    static boolean dir = false;
    static boolean effectsLoaded = false;
    /**
     * Obstacles added while racing, one every 200 frames. update stops adding at 25.
     */
    public static int extraSpawns = 0;
    static int[] pauseTitle;
    static int[] continueText;
    static int[] quitText;
    static int[] quitRaceText;
    static int[] lapsLabel;
    static int[] placeLabel;
    static int[] lapText;
    static int[] placeText;
    /**
     * Text drawn at the screen centre. It holds the countdown digit during the intro and the
     * showOverlay message afterwards.
     */
    static int[] startup;
    /**
     * Current half-height of the pause band, from 0 up to overlayFrames.
     */
    static int overlayIn = 0;
    static boolean menuShown = false;
    /**
     * Selected pause item: 0 continues and 1 quits. update keeps it within 0 to 1.
     */
    static int menu = 0;
    /**
     * 1 runs the race branch of update and 2 runs the pause branch. The value 1 is also passed to
     * GameView.requestState when a race ends.
     */
    public static int state = 1;
    public static boolean raceOver = false;
    public static int stage = 0;
    public static boolean needsResume = false;
    public static boolean intro = true;
    static int introTimer = 0;
    static int introCount = 3;
    static int overlayDuration = 90;
    static int overlayTime = 0;
    static boolean overlayActive = false;
    public static ResourceLoader pakLoader = new ResourceLoader();
    /**
     * Lap target shown after the slash in lapText.
     */
    public static byte stageObjective;
    public static boolean needsInit = true;
    /**
     * Counts down by one on each frame that is actually drawn, starting from the 40 set by
     * startStage.
     */
    public static short fade;
    public static Image backBuffer;
    /**
     * Toggled by every paint call, so the full scene is drawn on every second call.
     */
    static boolean draw = true;
    /**
     * Row index into the colour tables. Plus one, it is the digit of the backdrop pak file.
     */
    static int road_number = 0;
    public static final int city_colors[] = {9030652, 4294275, 5575172, 6941398};//fill the sky with colour
    /**
     * Each row has three colours for one road type. Entries 0 and 1 are the two stripe colours,
     * and entry 2 marks the row where the stripe changes. In every row shown, entry 2 equals entry
     * 0.
     */
    public static final int road_colors[][] = {{15186557, 15846036, 15186557}, {16757879, 16763029, 16757879},
	    {12990753, 16342834, 12990753}, {12288052, 14198110, 12288052}};
    public static final int grass_colors[][] = {{14457188, 14457188, 14457188}, {12478522, 12478522, 12478522},
	    {4731436, 4731436, 4731436}, {6780693, 6780693, 6780693}};
    /**
     * Player sideways shift scaled for the road and backdrop, set each racing frame in update.
     */
    public static int scrollOffset;
    /**
     * Player scan position at the last racing update. drawRoad measures all distances from it.
     */
    public static int lastTrackPosition;
    public static int lastRoadX = 0;
    public static int lastRoadY = 0;
    /**
     * Topmost back-buffer row the road reached in the last drawRoad call.
     */
    public static int horizonY = 100;
    /**
     * Indexed by back-buffer row: sample index shifted left by 10, distance ahead, and table
     * depth. Rows between projected samples are filled by interpolation.
     */
    public static int seg_x[], seg_y[], seg_d[];
    public static int trackStartX;
    /**
     * Lateral change of the track across one section ahead of the camera.
     */
    public static int trackX;
    /**
     * Average vertical change per step over the next 8 steps.
     */
    public static int trackCurve;
    /**
     * Camera height: track height at the look-ahead point plus the player's vertical position.
     */
    public static int sc;
    public static short trackSegments;
    /**
     * Total distance of one lap: trackSegments sections of 32 steps, each step 1024 units.
     */
    public static int trackLength;
    /**
     * Section start coordinates in sect_x and sect_y. sect_u and sect_v hold the per-step
     * increments, the gap to the next section divided by 32.
     */
    private static int sect_x[];
    private static short sect_u[];
    private static int sect_y[];
    private static short sect_v[];
    static FontRenderer resumeIcon;
    static FontRenderer leftArrow;
    static FontRenderer rightArrow;
    static FontRenderer hitIconFlash;
    static FontRenderer hitIcon;
    static FontRenderer actionIcon4;
    static FontRenderer actionIcon5;
    static FontRenderer obstacleIconFlash;
    static FontRenderer obstacleIcon;
    static FontRenderer actionIcon3;
    static FontRenderer pauseIcon;
    static FontRenderer actionIcon2;
    static FontRenderer iconFrame;
    static FontRenderer actionIcon1;
    public static GameObject actors[];//has 128 elements
    /**
     * Fixed pool of 64 pickups. Entries are reused whenever their active flag is false.
     */
    private static Pickup actorPool[];
    /**
     * Three enemy slots, reused through their active flag.
     */
    public static EnemyPod enemyPods[];
    private static Gauge staticActors[];
    public static int actorCount;
    private static int pathLength;
    /**
     * Four parallel arrays of pathLength entries each, filled by loadStageFile.
     */
    private static byte[] eventTypes;
    private static byte[] eventParamsA;
    private static byte[] eventParamsB;
    private static short[] eventTimes;
    /**
     * Capacity of sideX and sideY.
     */
    private static int maxActors = 32;
    /**
     * Distance and screen row at each point where the road drops behind a crest. sideCount entries
     * are valid.
     */
    public static int sideX[];
    public static byte sideY[];
    public static int sideCount;
    private static short stageStartTime;
    /**
     * roadRate and curveRate hold the previous drawRoad values. roadChange and curveChange are
     * their frame-to-frame differences, which updateCamera passes on.
     */
    private static int roadRate = 0;
    private static int roadChange = 0;
    private static int curveRate = 0;
    private static int curveChange = 0;
    public static int frame_count = 0;
    public static FontRenderer backdrop;
    int backdropY = 0;
    /**
     * Lowered by one every 10 paint calls while racing and raised by 60 when a message is sent.
     * Reaching 0 ends the race.
     */
    static int timeLeft = 0;
    static int idleTicks = 0;
    /**
     * Sums timeLeft over consecutive wins. Any loss resets it.
     */
    static int elderCount = 0;
    static boolean endRequested = false;
    static boolean winFlag = false;
    static boolean menuOpen = false;
    /**
     * Depth per projection sample index. Entries 0 to 6 are -1, so drawRoad skips them. Entry
     * divided by its index gives the sample's distance ahead.
     */
    public static final int[] arith_depth_table = {-1, -1, -1, -1, -1, -1, -1, 185599, 94226, 69479, 57562, 50492, 45798, 42449, 39936,
	    37983, 36419, 35137, 34071, 33169, 32394, 31722, 31134, 30614, 30151, 29738, 29367, 29031, 28723, 28444,
	    28189, 27953, 27734, 27531, 27344, 27171, 27008, 26855, 26712, 26578, 26452, 26333, 26221, 26114, 26013,
	    25918, 25826, 25740, 25658, 25580, 25503, 25432, 25364, 25297, 25235, 25175, 25117, 25061, 25007, 24956,
	    24907, 24857, 24811, 24767, 24725, 24684, 24643, 24604, 24567, 24531, 24495, 24461, 24429, 24396, 24366,
	    24335, 24305, 24276, 24249, 24222, 24194, 24169, 24145, 24121, 24097, 24074, 24051, 24029, 24007, 23987,
	    23966, 23946, 23927, 23908, 23890, 23871, 23853, 23836, 23819, 23802, 23786, 23771, 23754, 23739, 23725,
	    23710, 23695, 23681, 23667, 23654, 23640, 23627, 23614, 23603, 23589, 23577, 23565, 23553, 23543, 23531,
	    23519, 23509, 23499, 23489, 23478, 23468, 23458, 23448, 23438, 23429, 23421, 23410, 23402, 23393, 23383,
	    23375, 23366, 23358, 23351, 23342, 23334, 23327, 23319, 23310, 23303, 23297, 23290, 23283, 23274, 23266,
	    23259, 23252, 23246, 23239, 23234, 23229, 23222, 23215, 23208, 23201};
    /**
     * Divisor that drawRoad uses to turn a sample's height into a screen row. The first seven
     * entries are -1, like the depth table.
     */
    public static final int[] arith_slope_table = {-1, -1, -1, -1, -1, -1, -1, 3266554, 1439088, 944150, 705810, 564404, 470530,
	    403550, 353298, 314232, 282952, 257316, 235998, 217944, 202440, 189010, 177246, 166842, 157594, 149332,
	    141920, 135188, 129034, 123458, 118358, 113632, 109246, 105200, 101460, 97992, 94728, 91668, 88812, 86126,
	    83610, 81230, 78986, 76844, 74838, 72934, 71098, 69364, 67732, 66168, 64638, 63210, 61850, 60524, 59266,
	    58076, 56920, 55798, 54710, 53690, 52704, 51718, 50800, 49916, 49066, 48250, 47434, 46652, 45904, 45190,
	    44476, 43796, 43150, 42504, 41892, 41280, 40668, 40090, 39546, 39002, 38458, 37948, 37472, 36996, 36520,
	    36044, 35602, 35160, 34718, 34310, 33902, 33494, 33120, 32746, 32372, 31998, 31624, 31284, 30944, 30604,
	    30298, 29992, 29652, 29346, 29074, 28768, 28462, 28190, 27918, 27646, 27374, 27102, 26864, 26626, 26354,
	    26116, 25878, 25640, 25436, 25198, 24960, 24756, 24552, 24348, 24144, 23940, 23736, 23532, 23328, 23158,
	    22988, 22784, 22614, 22444, 22240, 22070, 21900, 21730, 21594, 21424, 21254, 21118, 20948, 20778, 20642,
	    20506, 20370, 20234, 20064, 19894, 19758, 19622, 19486, 19350, 19248, 19146, 19010, 18874, 18738, 18602};

    /**
     * Creates a 220 by 80 back buffer, which startStage later replaces with one as wide as the
     * screen, and clears both end flags.
     */
    public Stage() {

	backBuffer = Image.createImage(220, 80);
	endRequested = false;
	winFlag = false;
    }

    /**
     * leftArrow marks whether the overlay sprites are loaded. The first call reads overlay.pak
     * with a progress total of 9, and later calls only reset progress to a total of 2. Both paths
     * then let Pickup and EnemyPod load through a fresh pakLoader.
     */
    public static final void loadOverlay() {
	//only initialize lazily
	if (leftArrow == null) {
	    GameView.progressScaled = true;
	    GameView.progressTotal = 9;
	    GameView.progressDone = 0;
	    try {
		System.out.println("/overlay.pak");
		// All sprites, ids 19 down to 4, are taken before release, which frees the loaded pak.
		pakLoader.load("/overlay.pak", true);
		resumeIcon = new FontRenderer(pakLoader.getSprite(19));
		leftArrow = new FontRenderer(pakLoader.getSprite(18));
		rightArrow = new FontRenderer(pakLoader.getSprite(17));
		hitIconFlash = new FontRenderer(pakLoader.getSprite(16));
		hitIcon = new FontRenderer(pakLoader.getSprite(15));
		actionIcon4 = new FontRenderer(pakLoader.getSprite(14));
		actionIcon5 = new FontRenderer(pakLoader.getSprite(13));
		obstacleIconFlash = new FontRenderer(pakLoader.getSprite(12));
		obstacleIcon = new FontRenderer(pakLoader.getSprite(11));
		actionIcon3 = new FontRenderer(pakLoader.getSprite(10));
		pauseIcon = new FontRenderer(pakLoader.getSprite(9));
		new FontRenderer(pakLoader.getSprite(8));
		actionIcon2 = new FontRenderer(pakLoader.getSprite(7));
		new FontRenderer(pakLoader.getSprite(6));
		iconFrame = new FontRenderer(pakLoader.getSprite(5));
		actionIcon1 = new FontRenderer(pakLoader.getSprite(4));
		pakLoader.release();
		// The whole pak counts as one progress step.
		GameView.progressDone++;
	    } catch (IOException e) {
		System.out.println("fejl ved load af overlay sprites!");
		e.printStackTrace();
	    }

	} else {
	    GameView.progressScaled = true;
	    GameView.progressTotal = 2;
	    GameView.progressDone = 0;
	}
	// pakLoader is non-null only while resources are loading. It is dropped afterwards so the loader can
	// be reclaimed.
	pakLoader = new ResourceLoader();
	Pickup.loadResources();
	EnemyPod.loadSprites();
	pakLoader = null;
    }

    /**
     * Order: stage file, backdrop, actor pools, HUD texts, then sounds. If loadStageFile throws,
     * stage keeps its previous value, so the backdrop and colours follow that stage.
     */
    public static final void startStage(int n) {

	overlayFrames = 0x20;
	pakLoader = new ResourceLoader();
	HudLabels.raceWon = false;
	try {
	    loadStageFile(n);
	    stage = n;
	} catch (IOException e) {
	}
	// For example, road_number 0 loads /back01.pak.
	road_number = GameView.levelTypes[stage];
	try {
	    System.out.println("/back0" + (road_number + 1) + ".pak");
	    pakLoader.load("/back0" + (road_number + 1) + ".pak", false);
	    backdrop = new FontRenderer(pakLoader.getSprite(1));
	    pakLoader.release();
	    GameView.progressDone++;
	} catch (IOException e) {
	}
	// Room for 128 active actors drawn from 64 pickups, three enemy pods and one gauge.
	actorCount = 0;
	actors = new GameObject[128];
	actorPool = new Pickup[64];
	enemyPods = new EnemyPod[3];
	staticActors = new Gauge[1];
	for (int i = 0; i < 128; i++) {
	    actors[i] = null;
	}
	for (int i = 0; i < 64; i++) {
	    actorPool[i] = new Pickup();
	}
	for (int i = 0; i < 3; i++) {
	    enemyPods[i] = new EnemyPod();
	}
	staticActors[0] = new Gauge();
	sideX = new int[maxActors];
	sideY = new byte[maxActors];
	seg_x = new int[160];
	seg_y = new int[160];
	seg_d = new int[160];
	scrollOffset = 0;
	lastTrackPosition = 0;
	PodPlayer.initRace();
	stageStartTime = 2;
	// Stages 0 to 3 need 3 laps and stages 4 to 7 need 4.
	stageObjective = (byte) (3 + (n / 4));//starts with 3
	PodPlayer.lapCount = 1;
	fade = 40;
	backBuffer = Image.createImage(GameView.screenWidth, 80);
	pauseTitle = FontLayout.layoutText(LanguageStrings.getText(0x3e), 1, GameView.screenWidth);
	continueText = FontLayout.layoutText(LanguageStrings.getText(0x3f), 0, GameView.screenWidth);
	quitText = FontLayout.layoutText(LanguageStrings.getText(0x40), 0, GameView.screenWidth);
	quitRaceText = FontLayout.layoutText(LanguageStrings.getText(0x41), 0, GameView.screenWidth);
	lapsLabel = FontLayout.layoutText(LanguageStrings.getText(0x04), 2, GameView.screenWidth);
	placeLabel = FontLayout.layoutText(LanguageStrings.getText(0x05), 2, GameView.screenWidth);
	// Starts as "1/" plus the lap target, for example 1/3.
	lapText = FontLayout.layoutText(String.valueOf(PodPlayer.lapCount) + "/" + stageObjective, 0, GameView.screenWidth);
	placeText = FontLayout.layoutText(String.valueOf(PodPlayer.place) + "/" + 4, 0, GameView.screenWidth);
	intro = true;
	introTimer = 0;
	introCount = 3;
	// Countdown begins at the digit 3.
	startup = FontLayout.layoutText(String.valueOf(introCount), 1, GameView.screenWidth);
	pakLoader = null;
	// Makes the next update spawn the opening actors.
	needsInit = true;
	loadRaceSounds();
    }

    /**
     * Drops the stage arrays, texts and images. The overlay sprites stay, so a later loadOverlay
     * skips reloading them.
     */
    public static final void releaseStage() {
	pauseTitle = null;
	continueText = null;
	quitText = null;
	quitRaceText = null;
	lapsLabel = null;
	placeLabel = null;
	lapText = null;
	placeText = null;
	startup = null;
	actors = null;
	actorPool = null;
	staticActors = null;
	sideX = null;
	sideY = null;
	seg_x = null;
	seg_y = null;
	seg_d = null;
	backdrop = null;
	backBuffer = null;
	sect_x = null;
	sect_u = null;
	sect_y = null;
	sect_v = null;
	System.gc();
    }

    /**
     * Stream layout: an int section count, 4 skipped bytes, byte pairs skipped until their run
     * lengths reach the count, one int x per section, one int y per section, an int event count,
     * then event types, params A and params B as bytes and times as ints. Stage 0 reads
     * /stage1.stg, and a missing resource throws IOException.
     */
    public static final void loadStageFile(int i) throws IOException {
	String s = "/stage" + (i + 1) + ".stg";
	raceOver = false;
	draw = true;
	InputStream inputstream = s.getClass().getResourceAsStream(s);
	if (inputstream == null) {
	    throw new IOException(s + " not found");
	}
	// For example, 100 sections give 100 * 32 * 1024 = 3,276,800.
	trackSegments = (short) ResourceLoader.readInt(inputstream);
	trackLength = ((trackSegments * 0x20) << 10);
	ResourceLoader.readUnsignedByte(inputstream);
	ResourceLoader.readUnsignedByte(inputstream);
	ResourceLoader.readUnsignedByte(inputstream);
	ResourceLoader.readUnsignedByte(inputstream);
	sect_x = new int[trackSegments];
	sect_u = new short[trackSegments];
	sect_y = new int[trackSegments];
	sect_v = new short[trackSegments];
	// Each pass reads one value byte and then a run-length byte that advances k. Both are
	// discarded.
	for (int k = 0; k < trackSegments; k += ResourceLoader.readUnsignedByte(inputstream)) {
	    ResourceLoader.readUnsignedByte(inputstream);
	}

	for (int j = 0; j < trackSegments; j++) {
	    sect_x[j] = ResourceLoader.readInt(inputstream);
	}
	for (int j = 0; j < trackSegments; j++) {
	    sect_y[j] = ResourceLoader.readInt(inputstream);
	}
	// Per-step increment within a section. For example, x values 0 and 3200 give a step of 100.
	// The last section has no next point, so its step stays at the array default of zero.
	for (int j = 0; j < trackSegments - 1; j++) {
	    sect_u[j] = (short) ((sect_x[j + 1] - sect_x[j]) / 32);
	    sect_v[j] = (short) ((sect_y[j + 1] - sect_y[j]) / 32);
	}
	pathLength = ResourceLoader.readInt(inputstream);
	
	eventParamsA = new byte[pathLength];
	eventParamsB = new byte[pathLength];
	eventTypes = new byte[pathLength];
	eventTimes = new short[pathLength];
	for (int l = 0; l < pathLength; l++) {
	    eventTypes[l] = (byte) ResourceLoader.readUnsignedByte(inputstream);
	}
	for (int l = 0; l < pathLength; l++) {
	    eventParamsA[l] = (byte) ResourceLoader.readUnsignedByte(inputstream);
	}
	for (int l = 0; l < pathLength; l++) {
	    eventParamsB[l] = (byte) ResourceLoader.readUnsignedByte(inputstream);
	}
	for (int i1 = 0; i1 < pathLength; i1++) {
	    eventTimes[i1] = (short) ResourceLoader.readInt(inputstream);
	}
	inputstream.close();
    }

    /**
     * The gauge is added first and sits at trackLength, followed by three enemy pods and one
     * obstacle.
     */
    private void spawnInitialActors() {
	spawnStaticActor();
	// The three kind-50 actors start 40960 apart in distance. enemyPods has exactly three slots,
	// so a fourth kind-50 add would find no free entry.
	addActor(50, 0, 0x400, 0xf000);
	addActor(50, 0x8c00, 0x400, 0x19000);
	addActor(50, 0x11800, 0x400, 0x23000);
	newRandomObstacle();
    }

    private void spawnStaticActor() {
	addActor(8, 0, 0, trackLength);
    }

    /**
     * Lateral position is -69 to 69 times 1024. Distance falls from 150000 up to trackLength -
     * 150000, so trackLength must exceed 300000 for the modulo to be nonzero and positive. With
     * 3,276,800, the range is 150000 to 3,126,799.
     */
    private void newRandomObstacle() {
	addActor(0, (random.nextInt() % 70) << 10, 1024,
		30 * 5000 + Math.abs(random.nextInt() % (trackLength - 15 * 20000)));
    }

    /**
     * Variant 10 starts 49152 units ahead of worldX.
     */
    public static final void fireRocket(int baseY, int worldX, boolean firedByPlayer) {
	spawnActor(0, baseY, 0x400, (worldX + 0xc000), 10, firedByPlayer);
    }

    /**
     * Variant 11 starts 16384 units behind worldX.
     */
    public static final void dropMine(int baseY, int worldX, boolean firedByPlayer) {
	spawnActor(0, baseY, 0x400, worldX - 0x4000, 11, firedByPlayer);
    }

    /**
     * Only kind 0 does anything. It takes the first inactive pickup, sets its shooter flag and
     * spawns it. It returns that pool index, or 64 when every pickup is active and nothing is
     * added. Other kinds add nothing and return 0.
     */
    public static final int spawnActor(int kind, int baseY, int baseZ, int worldX, int variant, boolean firedByPlayer) {
	int slot = 0;
	switch (kind) {
	    default:
		break;

	    case 0: // '\0'
		for (; slot < actorPool.length && actorPool[slot].active != false; slot++);
		if (slot < actorPool.length) {
		    // Any variant other than 10 is stored as 11.
		    if (variant == 10) {
			actorPool[slot].variant = 10;
		    } else {
			actorPool[slot].variant = 11;
		    }
		    actors[actorCount] = actorPool[slot];
		    actors[actorCount].firedByPlayer = firedByPlayer;
		    actors[actorCount].spawn(baseY, baseZ, worldX);
		    actorCount++;
		}
		break;
	}
	return slot;
    }

    /**
     * Kind 0 takes the first inactive pickup, 50 the first inactive enemy pod, and 8 the single
     * gauge. The chosen object is spawned and counted after the switch when the slot is below 64.
     * Returns the slot index.
     */
    public static final int addActor(int kind, int baseY, int baseZ, int worldX) {
	int slot = 0;
	switch (kind) {
	    default:
		break;

	    case 0: // '\0'
		if (0 < actorPool.length) {
		    for (; actorPool[slot].active != false; slot++);
		    actors[actorCount] = actorPool[slot];
		}
		break;

	    case 50: // '2'
		for (; enemyPods[slot].active != false; slot++);
		actors[actorCount] = enemyPods[slot];
		break;

	    case 8: // '\b'
		slot = 0;
		actors[actorCount] = staticActors[0];
		break;
	}
	if (slot < actorPool.length) {
	    actors[actorCount].spawn(baseY, baseZ, worldX);
	    actorCount++;
	}
	return slot;
    }

    /**
     * i must be below actorCount. Later entries shift down one place, which keeps their order.
     */
    public static final void removeActor(int i) {
	actors[i].active = false;
	for (int j = i + 1; j < actorCount; j++) {
	    actors[j - 1] = actors[j];
	}
	actors[actorCount - 1] = null;
	actorCount--;
    }

    /**
     * The changes come from the most recent drawRoad call, which runs in paint, so update uses the
     * previous paint's values.
     */
    public static final void updateCamera() {
	PodPlayer.followRoad(roadChange, curveChange);

    }

    /**
     * Runs one branch per call: race end, pause menu (state 2 with no message menu), countdown, or
     * racing (state 1). Exceptions inside the branches are printed and swallowed, so frame_count
     * still advances.
     */
    public final void update() {
	if (needsInit) {
	    spawnInitialActors();
	    needsInit = false;
	}
	if (GameView.needsRaceMusic) {
	    playRaceMusic();
	    GameView.needsRaceMusic = false;
	}
	try {
	    // Ranking is recorded only while a cup is running.
	    if (raceOver) {
		if (HudLabels.cupRunning) {
		    updateRanking();
		    HudLabels.racesRun++;
		}
		// PodPlayer.place == 1 means first place. Only a win carries timeLeft into elderCount, and
		// any other result resets it.
		if (PodPlayer.place == 1) {
		    HudLabels.raceWon = true;
		    winFlag = true;
		    elderCount += timeLeft;
		    SmsSender.finished = true;
		} else {
		    HudLabels.raceWon = false;
		    endRequested = true;
		    elderCount = 0;
		    SmsSender.finished = false;
		}
		state = 1;
		GameView.requestState(1);
		SmsSender.finished = true;
		SmsSender.sent = false;
		SmsSender.failed = false;
		SmsSender.active = false;
	    } else if (state == 2 && !menuOpen) {
		// highlightGrey pulses between 0 and 255 in steps of 29, clamped at both ends. drawPauseBand uses it
		// as the grey highlight of the selected item.
		if (dir) {
		    highlightGrey -= 0x1d;
		    if (highlightGrey <= 0) {
			highlightGrey = 0;
			dir = false;
		    }
		} else {
		    highlightGrey += 0x1d;
		    if (highlightGrey >= 255) {
			highlightGrey = 255;
			dir = true;
		    }
		}
		// Code -6 confirms the selected item. The choice takes effect only after the band has
		// closed, further down.
		if (FontLayout.lastCode == -6) {
		    switch (menu) {
			case 0: // '\0'
			    if (GameView.raceHeld) {
				GameView.raceHeld = false;
				playRaceMusic();
			    }
			    // needsResume is set when the pause came during the intro. Resuming then continues
			    // the countdown from the current introCount.
			    if (needsResume) {
				intro = true;
				needsResume = false;
			    }
			    menuShown = false;
			    break;

			case 1: // '\001'
			    if (GameView.raceHeld) {
				GameView.raceHeld = false;
			    }
			    menuShown = false;
			    break;
		    }
		} else if ((FontLayout.getSavedValue() & 0x2) != 0) {
		    if (menu > 0) {
			menu--;
		    }
		} else if ((FontLayout.getSavedValue() & 0x40) != 0 && menu < 1) {
		    menu++;
		}
		// The band opens by one pixel per frame while shown. After a choice it closes by one per
		// frame, and the choice is applied once overlayIn reaches 0.
		if (menuShown) {
		    overlayIn++;
		    if (overlayIn >= overlayFrames) {
			overlayIn = overlayFrames;
		    }
		} else if (overlayIn <= 0) {
		    switch (menu) {
			case 0: // '\0'
			    state = 1;
			    break;

			// Quitting forces last place and a negative lap count before the ranking update.
			case 1: // '\001'
			    state = 1;
			    GameView.requestState(1);
			    PodPlayer.place = 4;
			    PodPlayer.lapCount = -5;
			    updateRanking();
			    if (HudLabels.cupRunning) {
				HudLabels.racesRun++;
			    }
			    break;
		    }
		} else {
		    overlayIn--;
		}
	    } else if (intro) {
		if (!GameView.raceHeld) {
		    // introTimer is compared before it increments, so each digit lasts 42 calls. The count
		    // goes 3, 2, 1, and at 0 the intro ends after about 126 calls.
		    if (introTimer++ > 40) {
			introCount--;
			introTimer = 0;
			startup = FontLayout.layoutText(String.valueOf(introCount), 1, GameView.screenWidth);
			if (introCount <= 0) {
			    intro = false;
			    startup = null;
			}
		    }
		} else {
		    // While the race is held, the intro opens the message menu in the pause state.
		    state = 2;
		    menuOpen = true;
		    FontLayout.lastCode = 0;
		    SmsSender.sent = false;
		    SmsSender.failed = false;
		}
		PodPlayer.update();
		// Place is 1 plus the enemy pods whose total distance (worldX plus passes laps) is more
		// than 43000 beyond the player's. For example, two pods ahead give place 3. The text is
		// laid out again only when the place changes.
		short place = 1;
		for (int k = 0; k < actors.length; k++) {
		    if (actors[k] != null) {
			if (actors[k].lifetime < 0) {
			    // k-- makes the loop revisit index k, which now holds the actor shifted down from
			    // k + 1.
			    removeActor(k--);
			} else {
			    actors[k].update();
			    if (actors[k].kind == 50 && actors[k].worldX + actors[k].passes * trackLength > PodPlayer.scanPos + 43000
				    + PodPlayer.lapCount * trackLength) {
				place++;
			    }
			}
		    }
		}

		if (place != PodPlayer.place) {
		    PodPlayer.place = place;
		    placeText = FontLayout.layoutText(String.valueOf(PodPlayer.place) + "/" + 4, 0, GameView.screenWidth);
		}
		// Flag 0x400 pauses the game. From the intro, this also marks needsResume so the countdown
		// continues afterwards.
		if ((FontLayout.getSavedFlags() & 0x400) != 0) {
		    state = 2;
		    menuShown = true;
		    needsResume = true;
		    intro = false;
		    menuOpen = true;
		    FontLayout.lastCode = 0;
		    SmsSender.sent = false;
		    SmsSender.failed = false;
		}
	    } else if (state == 1) {
		if (overlayActive) {
		    // overlayTime is compared before it increments, so a duration of 70 clears the overlay
		    // on the 72nd call.
		    if (overlayTime++ > overlayDuration) {
			overlayActive = false;
		    }
		}
		// Fires on frames 1, 201, 401 and so on, until 25 extra obstacles have been added.
		if (frame_count % 200 == 1 && extraSpawns < 25) {
		    extraSpawns++;
		    newRandomObstacle();
		}
		// Roughly four thirds of sideMove. For example, 30 gives 40.
		scrollOffset = PodPlayer.sideMove + PodPlayer.sideMove / 3;
		lastTrackPosition = PodPlayer.scanPos;
		updateCamera();
		short place = 1;
		for (int j = 0; j < actors.length; j++) {
		    if (actors[j] != null) {
			if (actors[j].lifetime < 0) {
			    // Without a decrement, the actor shifted into index j is not updated until the
			    // next frame.
			    removeActor(j);
			} else {
			    actors[j].update();
			    if (actors[j].kind == 50 && actors[j].worldX + actors[j].passes * trackLength > PodPlayer.scanPos + 43000
				    + PodPlayer.lapCount * trackLength) {
				place++;
			    }
			}
		    }
		}

		if (place != PodPlayer.place) {
		    PodPlayer.place = place;
		    placeText = FontLayout.layoutText(String.valueOf(PodPlayer.place) + "/" + 4, 0, GameView.screenWidth);
		}
		// sort actors by descending worldX for drawing
		for (int i2 = actorCount - 1; i2 > 0;) {
		    if (actors[i2].worldX > actors[i2 - 1].worldX) {
			GameObject gameobject = actors[i2];
			actors[i2] = actors[i2 - 1];
			actors[i2 - 1] = gameobject;
			if (i2 < actorCount - 1) {
			    i2++;
			}
		    } else {
			i2--;
		    }
		}

		PodPlayer.update();
		if ((FontLayout.getSavedFlags() & 0x400) != 0) {
		    state = 2;
		    menuShown = true;
		    menuOpen = true;
		    FontLayout.lastCode = 0;
		    SmsSender.sent = false;
		    SmsSender.failed = false;
		}
	    }
	} catch (Exception exception) {
	    System.out.println("der er sket en fejl i stage.update()!!!" + EnemyPod.updateStage);
	    exception.printStackTrace();
	}
	frame_count++;
    }

    /**
     * Slot 0 holds the player and slots 1 onward hold the kind-50 enemyPods in array order. Each
     * width is 4 minus the count.
     */
    private static void updateRanking() {
	int i = 0;
	for (int j = 0; j < enemyPods.length; j++) {
	    if (enemyPods[j] != null && enemyPods[j].kind == 50) {
		HudLabels.widths[i + 1] = 4 - enemyPods[j].countAhead();
		HudLabels.counts[i + 1] = enemyPods[j].countAhead();
		i++;
	    }
	}
	HudLabels.widths[0] = 4 - PodPlayer.place;
	HudLabels.counts[0] = PodPlayer.place;
    }

    /**
     * While the message menu is open, paint draws only that menu and returns, so timeLeft does not
     * count down. The right soft key closes the menu and the left one sends. A sent message adds
     * 60 to timeLeft, and a failure just closes the menu.
     */
    public final void paint(Graphics g) {
	if (menuOpen) {
	    SmsSender.menuState = 7;
	    SmsSender.drawMenu(g);
	    if (FontLayout.lastCode == MainMenu.keySoftRight) {
		menuOpen = false;
		FontLayout.lastCode = 0;
	    }
	    if (FontLayout.lastCode == MainMenu.keySoftLeft) {
		FontLayout.lastCode = 0;
		SmsSender.pending = true;
		SmsSender.sendMenuMessage();
	    }
	    if (SmsSender.pending) {
		SmsSender.drawSending(g);
	    }
	    if (SmsSender.active) {
		SmsSender.drawFailed(g);
	    }
	    if (SmsSender.sent) {
		timeLeft += 60;
		SmsSender.pending = false;
		SmsSender.sent = false;
		SmsSender.failed = false;
		menuOpen = false;
	    }
	    if (SmsSender.failed) {
		SmsSender.pending = false;
		SmsSender.sent = false;
		SmsSender.failed = false;
		menuOpen = false;
		SmsSender.active = false;
	    }
	    return;
	}


	// One unit of timeLeft passes every 10 paint calls outside the pause state. For example, 600
	// lasts 6000 calls.
	idleTicks++;
	if (idleTicks >= 10 && !menuOpen && state != 2) {
	    timeLeft--;
	    idleTicks = 0;
	}
	// Setting raceOver makes the next update() end the stage.
	if (timeLeft <= 0) {
	    raceOver = true;
	    endRequested = true;
	}
	if (!raceOver) {
	    int i = GameView.screenWidth;
	    int j = GameView.screenHeight;
	    // k is the screen row where the 80-pixel back buffer starts, at the bottom. A screen
	    // height of 208 gives 128.
	    int k = j - 80;
	    // The projection runs on every call, so the camera deltas stay current. Rows are filled
	    // only when draw is true.
	    drawRoad(backBuffer.getGraphics());
	    if (draw) {
		g.drawImage(backBuffer, 0, k, 0);
		// The backdrop scrolls at a fifth of scrollOffset and wraps at its width.
		// After the shift below, the four copies from l - w to l + 2w cover the screen.
		int l = (((-scrollOffset / 5 + lastRoadX) >> 10) % backdrop.getWidth());
		// Places the backdrop so its bottom meets the road horizon with 3 rows of overlap.
		// Anything above 65 is clamped to 61.
		int i1 = ((lastRoadY >> 10) + horizonY + k) - backdrop.getHeight() + 3;
		if (i1 > 65) {
		    i1 = 0x3d;
		    backdropY = 0x3d;
		}
		// backdropY == 0 means the backdrop height is not set yet. After that it eases a quarter of
		// the gap per frame, for example from 40 toward 60 it moves to 45.
		if (backdropY == 0) {
		    backdropY = i1;
		}
		if (backdropY != i1) {
		    backdropY += (i1 - backdropY >> 2);
		}
		// Shifts l into the range above -width up to 0. For example, width 100 and l = 30 give
		// -70, with copies at -170, -70, 30 and 130.
		if (l > 0) {
		    l -= backdrop.getWidth();
		}
		// The clip stops the backdrop at the topmost road row.
		g.setClip(0, 0, i, k + horizonY);
		backdrop.drawGlyphs(g, l - backdrop.getWidth(), backdropY, 1, false);
		backdrop.drawGlyphs(g, l, backdropY, 1, false);
		backdrop.drawGlyphs(g, l + backdrop.getWidth(), backdropY, 1, false);
		backdrop.drawGlyphs(g, l + (backdrop.getWidth() << 1), backdropY, 1, false);
		g.setClip(0, 0, i, j);
		g.setColor(city_colors[road_number]);
		// Sky colour fills everything above the backdrop's top edge.
		if (i1 > 0) {
		    g.fillRect(0, 0, i, i1);
		}
		// Actors are drawn in the sorted order from update, highest worldX first.
		for (int l1 = 0; l1 < actorCount; l1++) {
		    actors[l1].draw(g);
		}

		g.setClip(0, 0, i, j);
		PodPlayer.draw(g);
		drawHud(g);
		if (fade > 0) {
		    fade--;
		}
		draw = false;
	    } else {
		draw = true;
	    }
	    // The band is drawn only once it has opened past one pixel.
	    if (state == 2 && overlayIn > 1) {
		drawPauseBand(g);
	    }
	}
    }

    /**
     * The band is centred vertically and extends overlayIn rows each way. For example, screen
     * height 208 and overlayIn 32 put white lines at rows 72 and 136, with red between. The title
     * comes first, then continue, then quit, with a grey highlight behind the selected item.
     */
    public static final void drawPauseBand(Graphics g) {
		
		int i = GameView.screenHeight >> 1;
		int j = 0;
		g.setColor(0x00ffffff);
		g.drawLine(j, i - overlayIn, j + GameView.screenWidth, i - overlayIn);
		g.drawLine(j, i + overlayIn, j + GameView.screenWidth, i + overlayIn);
		if (overlayIn > 1) {
		    g.setColor(0xa23232);
		    g.fillRect(j, i - overlayIn + 1, GameView.screenWidth, (overlayIn << 1) - 1);
		}
		g.setClip(j, i - overlayIn + 1, GameView.screenWidth, (overlayIn << 1) - 1);
		FontLayout.drawLine(g, pauseTitle, (GameView.screenWidth - FontLayout.getTextWidth(pauseTitle)) >> 1, i - overlayIn + 2);
		// Vertical offset of the first item below the band's top edge.
		int k = 2 + (FontLayout.getTextHeight(pauseTitle) + 3);
		g.setColor(highlightGrey, highlightGrey, highlightGrey);
		if (menu == 0) {
		    g.fillRect(j, i - overlayIn + k, j + GameView.screenWidth, FontLayout.getTextHeight(continueText) + 2);
		}
		FontLayout.drawLine(g, continueText, (GameView.screenWidth - FontLayout.getTextWidth(continueText)) >> 1, i - overlayIn + k);
		k += FontLayout.getTextHeight(continueText) + 2;
		g.setColor(highlightGrey, highlightGrey, highlightGrey);
		if (menu == 1) {
		    g.fillRect(j, i - overlayIn + k, j + GameView.screenWidth, FontLayout.getTextHeight(continueText) + 2);
		}
		// The quit item reads differently when a cup is running.
		if (!HudLabels.cupRunning) {
		    FontLayout.drawLine(g, quitText, (GameView.screenWidth - FontLayout.getTextWidth(quitText)) >> 1, i - overlayIn + k);
		} else {
		    FontLayout.drawLine(g, quitRaceText, (GameView.screenWidth - FontLayout.getTextWidth(quitRaceText)) >> 1, i - overlayIn + k);
		}
    }

    /**
     * Draws the speed bar on the left and the hit-point bar on the right, the lap and place texts,
     * the centre message, the steering arrows, three icon slots and the pause or resume icon. The
     * one-frame player flags are cleared once they are drawn.
     */
    private void drawHud(Graphics g) {
	g.setColor(0xffffff);
	g.fillRoundRect(3, 3, 7, 106, 3, 3);
	g.setColor(0);
	// Bar height is i + 4 from row 102 - i, so it ends at row 106 inside the white frame. Speed
	// 5100 gives i = 50, top row 52 and height 54.
	int i = PodPlayer.speed / 102;
	g.fillRoundRect(5, 102 - i, 3, 100 - (100 - i) + 4, 2, 2);
	g.setColor(0xffffff);
	g.fillRoundRect(GameView.screenWidth - 10, 3, 7, 106, 3, 3);
	g.setColor(0);
	// Hit points as a percentage of the vehicle's maximum, which is entry 2 of its stats row. Full
	// health gives 100.
	int j = PodPlayer.currentHitPoints * 100 / EnemyPod.vehicleStats[PodPlayer.vehicle][2];
	g.fillRoundRect(GameView.screenWidth - 10 + 2, 102 - j, 3, 100 - (100 - j) + 4, 2, 2);
	g.setColor(43520);
	FontLayout.drawLine(g, lapsLabel, GameView.screenWidth / 12, GameView.screenHeight / 80);
	FontLayout.drawLine(g, placeLabel, (GameView.screenWidth * 77) / 100, GameView.screenHeight / 80);
	g.drawString("\u5269\u4f59\u65f6\u95f4: " + timeLeft, GameView.screenWidth / 4, GameView.screenHeight / 80, 0);
	// Row for the lap and place values, below their labels.
	int k = FontLayout.getTextHeightWithGap(lapText) + 3 + GameView.screenHeight / 80;
	FontLayout.drawLine(g, lapText, GameView.screenWidth / 12, k);
	FontLayout.drawLine(g, placeText, (GameView.screenWidth * 77) / 100, k);
	// The countdown blinks, showing when frame_count % 7 is 3 to 6, which is 4 frames of every 7.
	if (startup != null && intro && frame_count % 7 > 2) {
	    FontLayout.drawLine(g, startup, (GameView.screenWidth - FontLayout.getTextWidth(startup)) >> 1, GameView.screenHeight >> 1);
	}
	if (overlayActive && startup != null) {
	    FontLayout.drawLine(g, startup, (GameView.screenWidth - FontLayout.getTextWidth(startup)) >> 1, GameView.screenHeight >> 1);
	}
	// The arrow flags are cleared after drawing, so an arrow shows only on frames where the player
	// code sets its flag again.
	if (PodPlayer.MoveLeft || PodPlayer.leanLeft) {
	    leftArrow.drawGlyphs(g, (GameView.screenWidth - leftArrow.getWidth()) >> 1, (GameView.screenHeight * 7) / 24, 1, false);
	}
	if (PodPlayer.MoveRight || PodPlayer.leanRight) {
	    rightArrow.drawGlyphs(g, (GameView.screenWidth - leftArrow.getWidth()) >> 1, (GameView.screenHeight * 7) / 24, 1, false);
	}
	PodPlayer.MoveLeft = false;
	PodPlayer.MoveRight = false;
	PodPlayer.leanRight = false;
	PodPlayer.leanLeft = false;
	// Centre slot. Held pickups 1 to 5 draw their icon over the frame, and any other value leaves
	// the frame empty.
	int l = (GameView.screenWidth - iconFrame.getWidth()) >> 1;
	iconFrame.drawGlyphs(g, l, (GameView.screenHeight * 4) / 24, 1, false);
	switch (PodPlayer.heldPickup) {
	    default:
		break;

	    case 1: // '\001'
		actionIcon1.drawGlyphs(g, l, (GameView.screenHeight * 4) / 24, 1, false);
		break;

	    case 2: // '\002'
		actionIcon2.drawGlyphs(g, l, (GameView.screenHeight * 4) / 24, 1, false);
		break;

	    case 3: // '\003'
		actionIcon3.drawGlyphs(g, l, (GameView.screenHeight * 4) / 24, 1, false);
		break;

	    case 4: // '\004'
		actionIcon4.drawGlyphs(g, l, (GameView.screenHeight * 4) / 24, 1, false);
		break;

	    case 5: // '\005'
		actionIcon5.drawGlyphs(g, l, (GameView.screenHeight * 4) / 24, 1, false);
		break;
	}
	// Left slot, one frame width plus 4 pixels to the left.
	l -= iconFrame.getWidth() + 4;
	iconFrame.drawGlyphs(g, l, (GameView.screenHeight * 4) / 24, 1, false);
	if (PodPlayer.wasHitByRocket) {
	    // Flashes on 3 frames of every 7 (remainders 4 to 6) while the hit flag is set.
	    if (frame_count % 7 > 3) {
		hitIconFlash.drawGlyphs(g, l, (GameView.screenHeight * 4) / 24, 1, false);
	    } else {
		hitIcon.drawGlyphs(g, l, (GameView.screenHeight * 4) / 24, 1, false);
	    }
	} else {
	    hitIcon.drawGlyphs(g, l, (GameView.screenHeight * 4) / 24, 1, false);
	}
	PodPlayer.wasHitByRocket = false;
	// Right slot, placed as far right of the centre slot as the left slot is left of it.
	l += (iconFrame.getWidth() << 1) + 8;
	iconFrame.drawGlyphs(g, l, (GameView.screenHeight * 4) / 24, 1, false);
	if (PodPlayer.enemyNear) {
	    // Flashes on remainders 0 to 2 while an enemy is near.
	    if (frame_count % 7 < 3) {
		obstacleIconFlash.drawGlyphs(g, l, (GameView.screenHeight * 4) / 24, 1, false);
	    } else {
		obstacleIcon.drawGlyphs(g, l, (GameView.screenHeight * 4) / 24, 1, false);
	    }
	} else {
	    obstacleIcon.drawGlyphs(g, l, (GameView.screenHeight * 4) / 24, 1, false);
	}
	PodPlayer.enemyNear = false;
	// While paused, the resume icon replaces the pause icon. It is positioned by pauseIcon's
	// height.
	if (state != 2) {
	    pauseIcon.drawGlyphs(g, 2, GameView.screenHeight - (pauseIcon.getHeight() + 2), 1, false);
	} else {
	    resumeIcon.drawGlyphs(g, 2, GameView.screenHeight - (pauseIcon.getHeight() + 2), 1, false);
	}
    }

    /**
     * The first pass projects depth samples onto back-buffer rows and fills the seg arrays. The
     * second paints grass and road on every second row from them. It also sets the camera values
     * (trackCurve, trackX, roadChange, curveChange, sc) that update and paint use.
     */
    public static final void drawRoad(Graphics g) {
	// Screen width in fixed point with 10 fractional bits.
	final int screenWidthFixed = GameView.screenWidth << 10;
	seg_x[159] = 159;
	int i2 = -9999;
	// Fixed look-ahead past lastTrackPosition, taken from table entry 79.
	int trackPos = 128 * (arith_depth_table[79] / 80) + lastTrackPosition;
	// Height change over 8192 units (8 steps), divided by 8 to give a per-step slope.
	trackCurve = (trackY(trackPos + 8192) - trackY(trackPos)) / 8;
	curveChange = trackCurve - curveRate;
	curveRate = trackCurve;
	trackStartX = trackX(trackPos);
	// Lateral change over 32768 units, which is one full section.
	trackX = trackX(trackPos + 32768) - trackStartX;
	roadChange = trackX - roadRate;
	roadRate = trackX;
	// Scaled lateral change that drives the backdrop scroll in paint.
	lastRoadX = trackX * 4;
	sc = (trackY(trackPos) + PodPlayer.posY);
	horizonY = 80;
	int k2 = 0;
	int l2 = 0;
	int i3 = 0;
	sideCount = 0;
	// j3 is the topmost row filled so far. A farther sample that projects below it lies behind
	// nearer road.
	int j3 = 79;
	// project sampled depths onto scanlines, interpolating over skipped lines
	for (int i1 = 159; i1 > 0; i1 -= 3) {
	    final int scanDepth = arith_depth_table[i1];
	    if (scanDepth > 0) {
		// Distance ahead of this sample. For index 159, 23201 / 159 = 145 and l = 18560.
		int j1 = scanDepth / i1;
		int l = 128 * j1;
		// Screen row from the sample's depth minus its height relative to the camera and a curve
		// term, divided by the slope entry.
		int ds = 128 * FixedMath.divide(scanDepth - (trackY(l + lastTrackPosition) - sc) - FixedMath.multiply(j1, trackCurve) * 32,
			arith_slope_table[i1]) >> 10;
		// A sample counts if it is at or above the horizon, or if the previous one was.
		if (ds <= j3 || i2 <= j3) {
		    // The road dropped lower on screen than the previous sample, so the row and distance
		    // of the crest are recorded. sideCount stops at maxActors - 1, so further crests
		    // overwrite the last entry.
		    if (ds > i2 && i2 != -9999) {
			sideX[sideCount] = l;
			sideY[sideCount] = (byte) i2;
			if (sideCount < maxActors - 1) {
			    sideCount++;
			}
		    } else if (ds >= 0 && ds <= j3 && i2 >= 0 && i2 < 160) {
			seg_x[ds] = (i1 << 10);
			seg_y[ds] = j1;
			seg_d[ds] = scanDepth;
			if (horizonY > ds) {
			    horizonY = ds;
			}
			// Fills skipped rows by linear steps between the previous sample and this one. A gap
			// of 2 gets the midpoint, and a gap of 3 gets both thirds.
			if (ds == i2 - 2) {
			    if (ds + 1 <= j3) {
				seg_x[ds + 1] = (i3 + seg_x[ds]) / 2;
				seg_y[ds + 1] = (k2 + j1) / 2;
				seg_d[ds + 1] = (l2 + scanDepth) / 2;
			    }
			} else if (ds == i2 - 3) {
			    int k1 = (i3 - seg_x[ds]) / 3;
			    int j2 = (k2 - j1) / 3;
			    int dStep = (l2 - scanDepth) / 3;
			    if (ds + 1 <= j3) {
				seg_x[ds + 1] = seg_x[ds] + k1;
				seg_y[ds + 1] = j1 + j2;
				seg_d[ds + 1] = scanDepth + dStep;
			    }
			    if (ds + 2 <= j3) {
				seg_x[ds + 2] = i3 - k1;
				seg_y[ds + 2] = k2 - j2;
				seg_d[ds + 2] = l2 - dStep;
			    }
			} else if (ds <= i2 - 4 && ds > i2 - 20) {
			    int l1 = i2 - ds;
			    int k3 = (i3 - seg_x[ds]) / l1;
			    int l3 = (k2 - j1) / l1;
			    int i4 = (l2 - scanDepth) / l1;
			    int l4 = seg_x[ds] + k3;
			    int k4 = seg_y[ds] + l3;
			    int i5 = seg_d[ds] + i4;
			    for (int j5 = 1; j5 < l1; j5++) {
				if (ds + j5 <= j3) {
				    seg_x[ds + j5] = l4;
				    seg_y[ds + j5] = k4;
				    seg_d[ds + j5] = i5;
				}
				l4 += k3;
				k4 += l3;
				i5 += i4;
			    }

			}
		    }
		}
		// Raises the horizon when this sample projected higher.
		if (ds < j3 && ds >= 0) {
		    j3 = ds;
		}
		// Remembers this sample as the previous one for the next gap fill.
		i2 = ds;
		k2 = j1;
		i3 = i1 << 10;
		l2 = scanDepth;
	    }
	}

	int j2 = 0;
	if (draw) {
	    // draw grass and road stripes for every second scanline
	    for (int j1 = horizonY; j1 < 80; j1 += 2) {
		// Skips rows above the final horizon and rows that no sample reached.
		if (j1 < j3) {
		    continue;
		}
		int l = seg_x[j1];
		int ds = seg_d[j1];
		if (ds <= 0) {
		    continue;
		}
		int k1 = seg_y[j1];
		int segPos = k1 * 128;
		int l1 = segPos + lastTrackPosition;
		// Road width shrinks with distance k1.
		int roadWidth = FixedMath.divide(163840, k1);
		// Lateral offset of the track at this row from a straight line along the section slope,
		// measured from the look-ahead start.
		int curveX = trackX(l1) - FixedMath.multiply(segPos - 32768, trackX / 32) - trackStartX;
		// Centres the road, then shifts it by the player scroll plus the curve, scaled by sample
		// index over depth.
		int roadLeft = (screenWidthFixed - roadWidth) / 2 - FixedMath.divide(FixedMath.multiply(scrollOffset + curveX, l), ds);
		int i5 = roadLeft >> 10;
		int j5 = roadWidth >> 10;
		// Stripe parity changes every 40 steps of track.
		int stripe = ((l1 >> 10) / 40) % 2;
		// j2 is the previous row's parity. A row where the parity changes takes colour 2.
		int k3 = j2 == stripe ? stripe : 2;
		g.setColor(grass_colors[road_number][k3]);
		g.fillRect(0, j1, GameView.screenWidth, 2);
		g.setColor(road_colors[road_number][k3]);
		g.fillRect(i5, j1, j5, 2);
		j2 = stripe;
	    }

	}
    }

    /**
     * i must be non-negative. Bits above 15 pick the section and bits 10 to 14 pick the step
     * within it. For example, i = 40960 gives step 40, which is section 1, step 8, so the result
     * is sect_x[1] + sect_u[1] * 8. Positions past the lap wrap to the start.
     */
    public static final int trackX(int i) {
	int j = i >> 10;
	int k = j >> 5;
	int l = j & 0x1f;
	if (k >= trackSegments) {
	    k -= trackSegments;
	}
	return sect_x[k % trackSegments] + sect_u[k % trackSegments] * l;
    }

    /**
     * Same section and step lookup as trackX, using the height arrays.
     */
    public static final int trackY(int i) {
	int j = i >> 10;
	int k = j >> 5;
	int l = j & 0x1f;
	if (k >= trackSegments) {
	    k -= trackSegments;
	}
	return sect_y[k % trackSegments] + sect_v[k % trackSegments] * l;
    }

    /**
     * Uses the same look-ahead as drawRoad to get the lateral change over one section at position
     * j. Returns it minus i, so passing the previous value gives its change.
     */
    public static final int roadDeltaX(int i, int j) {
	int k = 128 * (arith_depth_table[79] / 80) + j;
	int l = trackX(k + 0x8000) - trackX(k);
	return l - i;
    }

    /**
     * Per-step height slope at the same look-ahead point, minus i.
     */
    public static final int roadDeltaY(int i, int j) {
	int k = 128 * (arith_depth_table[79] / 80) + j;
	int l = (trackY(k + 8192) - trackY(k)) / 8;
	return l - i;
    }

    /**
     * Picks a random message from a small range of text ids and sets how many update calls it
     * stays up. Cases 0, 3 pick from 4 ids, cases 1, 2, 4 from 2, and case 5 shows text 6 for 300
     * calls. Any other value reshows the current startup text.
     */
    static final void showOverlay(int i) {
	switch (i) {
	    case 0: // '\0'
		startup = FontLayout.layoutText(LanguageStrings.getText(0x70 + Math.abs(random.nextInt() % 4)), 0,
			GameView.screenWidth);
		overlayDuration = 70;
		break;

	    case 1: // '\001'
		startup = FontLayout.layoutText(LanguageStrings.getText(0x74 + Math.abs(random.nextInt() % 2)), 0,
			GameView.screenWidth);
		overlayDuration = 70;
		break;

	    case 2: // '\002'
		startup = FontLayout.layoutText(LanguageStrings.getText(0x78 + Math.abs(random.nextInt() % 2)), 0,
			GameView.screenWidth);
		overlayDuration = 60;
		break;

	    case 3: // '\003'
		startup = FontLayout.layoutText(LanguageStrings.getText(0x6c + Math.abs(random.nextInt() % 4)), 0,
			GameView.screenWidth);
		overlayDuration = 80;
		break;

	    case 4: // '\004'
		startup = FontLayout.layoutText(LanguageStrings.getText(0x76 + Math.abs(random.nextInt() % 2)), 0,
			GameView.screenWidth);
		overlayDuration = 70;
		break;

	    case 5: // '\005'
		startup = FontLayout.layoutText(LanguageStrings.getText(6), 1, GameView.screenWidth);
		overlayDuration = 300;
		break;

	}
	// Restarts the timer that the racing branch of update checks against overlayDuration.
	overlayTime = 0;
	overlayActive = true;
    }

    /**
     * Settings value 12 selects the mode. With 2, the slot's set loads and plays at once. With 1,
     * set 5 loads and playEffect may play from it. Otherwise nothing loads.
     */
    private static void loadRaceSounds() {
	try {
	    if (SaveData.values[12] == 2) {
		Dialog.addProgress(1);
		AudioManager.loadSet(1 + HudLabels.slot);
		effectsLoaded = false;
		playRaceMusic();
		return;
	    }
	    if (SaveData.values[12] == 1) {
		// Progress grows by the number of tracks in set 5 before it loads.
		int i = AudioManager.countTracks(5);
		Dialog.addProgress(i);
		AudioManager.loadSet(5);
		effectsLoaded = true;
		return;
	    }
	    effectsLoaded = false;
	} catch (Exception exception) {
	    System.out.println("loadSet exception: " + exception.toString());
	}
    }

    /**
     * Plays only in mode 2 and when flag 13 is set. That same flag also gates playEffect.
     */
    private static void playRaceMusic() {
	if (SaveData.values[12] == 2 && SaveData.flags[13]) {
	    AudioManager.playTrackNow(1 + HudLabels.slot, true);
	}
    }

    /**
     * Effects 1 to 9 map to tracks 5 to 13. Any other value plays nothing.
     */
    public static final void playEffect(int effect, int position) {
	// Needs the effects set from mode 1 and flag 13. Each effect plays at the same level of 0x50.
	if (effectsLoaded && SaveData.flags[13]) {
	    switch (effect) {
		case 1:
		    AudioManager.playTrack(5, 0x50, false);
		    break;

		case 2:
		    AudioManager.playTrack(6, 0x50, false);
		    break;

		case 3:
		    AudioManager.playTrack(7, 0x50, false);
		    break;

		case 4:
		    AudioManager.playTrack(8, 0x50, false);
		    break;

		case 5:
		    AudioManager.playTrack(9, 0x50, false);
		    break;

		case 6:
		    AudioManager.playTrack(10, 0x50, false);
		    break;

		case 7:
		    AudioManager.playTrack(11, 0x50, false);
		    break;

		case 8:
		    AudioManager.playTrack(12, 0x50, false);
		    break;

		default:
		    break;

		case 9:
		    AudioManager.playTrack(13, 0x50, false);
		    break;
	    }
	}
    }
}
