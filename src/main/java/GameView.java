/*
 * Runs the game's screen on a fixed-rate loop: each pass measures the elapsed time, calls update,
 * then render, then sleeps out the rest of its 50 ms. update drives a small state machine of
 * start, notice splash, menu, game, loading and exit. Most state changes wait until a covering
 * stripe animation finishes, then the old state is unloaded, the new one loaded, and a second
 * stripe animation reveals it. drawScreen paints the current state and lays the stripes over it.
 * Focus loss, seen by hideNotify and by polling isShown, stops audio, holds a running race and
 * counts hides, while key events are folded into FontLayout bit masks.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * A full-screen canvas driven by a single loop that calls update and then render until state
 * reaches STATE_EXIT. State changes go through stateRequest and a stripe transition.
 */
public final class GameView extends GameCanvas {

    public static Stage gameState = new Stage();
    /**
     * When set, the loading bar length comes from progressDone of progressTotal steps plus
     * progress within the current step, instead of from progress alone.
     */
    static boolean progressScaled = false;
    static int progressTotal = 0;
    static int progressDone = 0;
    /**
     * Whether the canvas was visible at the last check; runLoop and render share it, so their
     * polls report each visible-to-hidden change to handleFocusLost once.
     */
    private static boolean wasShown = false;
    public static GameView instance;
    public static Graphics graphics = null;
    public static boolean firstRun;
    public static boolean paused;
    public static int screenWidth;
    public static int screenHeight;
    public static boolean stripesMoveIn;
    public static int rowHeight;
    public static int stripeFromColor;
    public static int stripeToColor;
    private static int stripeColor;
    /**
     * Per-row horizontal extent of the transition stripes: a negative value covers that many
     * pixels from the left edge, a positive value that many from the right.
     */
    public static int[] stripeOffsets = new int[12];
    public static int frameCount;
    public static int state;
    /**
     * Target state; while it differs from state, and state is not STATE_LOADING, update runs its
     * transition branch instead of the state's own update.
     */
    public static int stateRequest;
    /**
     * Counts down by 8 per update from the value set in startStripes; rows lag 5 units each behind
     * the row above.
     */
    private static int stripeTimer;
    public static boolean exitRequested = false;
    public static int hideCount = 0;
    public static boolean hiddenFlag = false;
    public static boolean needsClear;
    /**
     * Drawn by the loading screen only while needsClear is set and then set to null, so it must be
     * assigned again before any later clear that should show text.
     */
    public static String loadingText = "please wait";
    public static boolean showProgress;
    public static int progress = 0;
    public static FontRenderer[] sprites = new FontRenderer[3];
    /**
     * Index into sprites of the notice image shown; -1 before the first one.
     */
    private static int spriteIndex;
    private static long lastSpriteTime;
    private static int[] spriteBackgrounds = {0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF};
    public static long now;
    public static long delta;
    public static long updateTime;
    public static int pendingState;
    public static String[] levelNames = {"崎岖旅程", "眼花缭乱", "赛亚星", "勇往直前", "晕头转向", "陷阱重重", "那美克星", "包罗万象", "摇摆不定", "大8字",
        "云之深处", "羊肠小道", "目不能及", "妖娆多姿", "特福星", "欲罢不能"};
    public static int[] levelScores = new int[]{3245, 5162, 4320, 4902, 5162, 7001, 3245, 5162, 5162, 3245, 4599, 4650, 4800, 6845, 6020, 8088};
    /**
     * Filled in by the static block below with four levels per type, so levelTypes[i] equals i /
     * 4; for example, index 9 is type 2.
     */
    public static int[] levelTypes = new int[16];

    static {
        levelTypes[4] = 1;
        levelTypes[5] = 1;
        levelTypes[6] = 1;
        levelTypes[7] = 1;

        levelTypes[8] = 2;
        levelTypes[9] = 2;
        levelTypes[10] = 2;
        levelTypes[11] = 2;

        levelTypes[12] = 3;
        levelTypes[13] = 3;
        levelTypes[14] = 3;
        levelTypes[15] = 3;
    }
    public static final int[] levelIds = new int[]{59, 60, 61};
    public static final int[] colorsA = new int[]{-14448, -7748, -2989231, -25999, -15724528};
    public static final int[] colorsB = {-1739446, -4036023, -80033, -23976, -15724528};
    public static final int[] colorsC = {-9152434, -5931154, -104115, -16299, -15724528};
    public static final int[] colorsD = {-5337501, -2119563, -2102954, -7425987, -15724528};

    public static final int[] widths = new int[]{160, 304, 256};
    public static final int[] heights = new int[]{256, 160, 320};
    public static final int[] layoutSizes = {320, 256, 160};
    /**
     * Speed, steering and armour bar lengths of the three vehicles in menu 10, 256 a full bar.
     * They follow EnemyPod.vehicleStats columns 0, 1 and 2; the speeds differ by a few units, so
     * their bars spread over the top quarter.
     */
    public static final int[] barStatsOne = {192, 256, 220};
    public static final int[] barStatsTwo = {205, 179, 256};
    public static final int[] barStatsThree = {256, 218, 179};
    /**
     * Set while a race is held by focus loss.
     */
    public static boolean raceHeld;
    public static boolean needsRaceMusic;
    /**
     * Grows by frameMillis on every pass of runLoop, whatever time the pass actually took.
     */
    public static long accumulator;
    public static long frameMillis;

    public GameView() {
        // Passing false leaves key events unsuppressed, so keyPressed and keyReleased below
        // receive them.
        super(false);
        setFullScreenMode(true);
        instance = this;
        paused = false;
        firstRun = true;
        accumulator = 0;
        // Each pass of the loop takes 50 ms and adds 50 to accumulator.
        frameMillis = 50;
        
        FontLayout.initScale();

        try {
            // The splash pack supplies sprites 1 to 3 for the notice screen, and the pack is
            // released once they are wrapped.
            Main.packLoader.load("/splash.pak", false);
            sprites[0] = new FontRenderer(Main.packLoader.getSprite(1));
            sprites[1] = new FontRenderer(Main.packLoader.getSprite(2));
            sprites[2] = new FontRenderer(Main.packLoader.getSprite(3));
            Main.packLoader.release();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // Opened, and created if missing, before SaveStore.load runs.
            SaveStore.store = RecordStore.openRecordStore("RoboShootSave", true);
        } catch (RecordStoreException ex) {
        }
        SaveStore.load();
    }

    public final boolean reset() {
        // Zero matches none of the STATE_ constants, so update and drawScreen take no case until
        // runLoop sets STATE_START.
        state = 0;
        stateRequest = 0;
        return true;
    }

    public final void cleanup() {
        MainMenu.unload();
        AudioManager.unloadSet();
        AudioManager.release();
        // With graphics null, render stops drawing.
        graphics = null;
    }

    /**
     * Runs on the calling thread until STATE_EXIT, then calls cleanup. Always returns true, even
     * after an exception, in which case cleanup is skipped.
     */
    public final boolean runLoop() {
        boolean began = true;
        try {
            // The GameCanvas off-screen buffer; drawScreen paints into it and flushGraphics shows
            // it.
            graphics = getGraphics();

            // A fixed logical size used for clipping and layout whatever the canvas reports;
            // updateLayout derives rowHeight from it.
            screenWidth = 176;
            screenHeight = 208;
            updateLayout();

            // AudioManager Stuff
            new AudioManager();


            // Both start equal, so the first update runs the STATE_START case directly.
            state = STATE_START;
            stateRequest = STATE_START;

            MainMenu.reset();

            wasShown = false;

            do {
                // Trace: a previous now of 1000 and a current one of 1050 give -1000 + 1050 = 50;
                // the first pass forces 0, since now holds no earlier time yet.
                delta = -now;
                now = System.currentTimeMillis();

                // delta is time since last update
                if (!began) {
                    delta += now;
                } else {
                    // first loop?
                    began = false;
                    delta = 0;
                }
                // The same visible-to-hidden check as in render; because wasShown is shared,
                // whichever of the two runs first reports the change.
                if (!isShown() && wasShown) {
                    wasShown = false;
                    handleFocusLost();
                } else if (isShown() && !wasShown) {
                    wasShown = true;
                }
                FontLayout.commitState();
                accumulator += frameMillis;
                // Starts negative so that, after the addition below, updateTime holds the
                // milliseconds spent in update alone.
                updateTime = -System.currentTimeMillis();
                update();
                updateTime += System.currentTimeMillis();
                render();
                long renderTime = System.currentTimeMillis();
                // Waits out what is left of this pass, so each pass takes frameMillis.
                if (renderTime - now < frameMillis) {
                    // Example: a render finished 30 ms after now sleeps 20 ms; a 60 ms pass skips
                    // the sleep and the next pass starts at once.
                    Thread.sleep(frameMillis - (renderTime - now));
                }
            } while (state != STATE_EXIT);

            cleanup();
        } catch (Exception e) {
            e.printStackTrace();
            Main.showError("destroy: " + e.toString());
        }
        return true;
    }
    /**
     * Values of state and stateRequest.
     */
    private static final int STATE_START = 5;
    private static final int STATE_MENU = 1;
    private static final int STATE_GAME = 2;
    private static final int STATE_LOADING = 3;
    private static final int STATE_NOTICE = 4;
    private static final int STATE_EXIT = 6;

    /**
     * Every request starts a stripe transition of 316 timer units at 8 per update, which is 40
     * updates. Exit sets stripesMoveIn false and the other states set it true, which inverts the
     * stripe step in updateStripes.
     */
    public static final void requestState(int st) {
        stateRequest = st;

        if (stateRequest == STATE_EXIT) {
            startStripes(false, 0, 0xFFFFFF);
        } else {
            startStripes(true, 0, 0xFFFFFF);
        }
    }

    public static final void update() {
        frameCount++;

        // While state is STATE_LOADING this branch is taken even with a request pending; the
        // switch has no loading case, so only the stripes advance.
        if (state == stateRequest || state == STATE_LOADING) {
            switch (state) {
                case STATE_MENU:
                    MainMenu.update();
                    break;
                case STATE_GAME:
                    gameState.update();
                    break;
                case STATE_NOTICE:
                    // Each notice sprite stays for 2000 ms. A spriteIndex of -1, set by STATE_START,
                    // moves to 0 on the first update.
                    if (now - lastSpriteTime < 2000 && spriteIndex >= 0) {
                        break;
                    }
                    // Restarting the 2000 ms clock here times each sprite from the update that
                    // selected it.
                    lastSpriteTime = now;
                    spriteIndex++;

                    // After the third sprite, the splash images are dropped and the font pack is
                    // loaded before the menu is requested.
                    if (spriteIndex >= sprites.length) {
                        // Null also makes drawScreen's notice case draw nothing for the rest of
                        // the transition.
                        sprites = null;
                        try {

                            Main.packLoader.load("/font.pak", false);
                            System.out.println("font.pak loaded!");
                            // 字体
                            FontLayout.fontSet[0] = new FontRenderer(Main.packLoader.getSprite(2));
                            FontLayout.fontSet[1] = new FontRenderer(Main.packLoader.getSprite(1));
                            FontLayout.fontSet[2] = new FontRenderer(Main.packLoader.getSprite(3));
                            System.out.println("sprites loaded");
                            Main.packLoader.release();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Requested whether or not loading the fonts succeeded.
                        requestState(STATE_MENU);
                    }
                    break;
                case STATE_START:
                    // Paints one frame through render before the notice request starts any
                    // stripes.
                    render();
                    SaveData.flags[SaveData.RS_FLAG_LEVEL_HINTS] = true;
                    requestState(STATE_NOTICE);
                    spriteIndex = -1;
                    break;
            }
            updateStripes();
            return;
        }

        // Transition branch: a request for STATE_NOTICE switches at once, while any other waits
        // for stripeTimer to reach 0 and calls FontLayout.pause(500) before and after the swap.
        if (stateRequest == STATE_NOTICE || stripeTimer == 0) {
            if (stateRequest != STATE_NOTICE) {
                FontLayout.pause(500);
            }
            // The outgoing state is unloaded before the incoming one is loaded.
            switch (state) {
                case STATE_MENU:
                    // remove menu data
                    MainMenu.unload();
                    break;
                case STATE_GAME:
                    Stage.releaseStage();
                    break;
            }
            if (stateRequest == STATE_GAME) {
                try {
                    Stage.loadOverlay();
                    // pendingState, set before STATE_GAME is requested, decides what startStage
                    // starts.
                    Stage.startStage(pendingState);
                } catch (Exception e) {
                    System.out.println("Der skete en fejl i KManager::update()::if(stateRequest==STATE_GAME)");
                    e.printStackTrace();
                }

            } else if (stateRequest == STATE_MENU) {
                MainMenu.enter();
                // The first menu entry after start-up goes to menu 13 with nextState and
                // returnState 1; later entries go through afterGame.
                if (firstRun) {
                    MainMenu.nextState = 1;
                    MainMenu.returnState = 1;
                    MainMenu.playerRequested = true;
                    MainMenu.requestMenu(13);
                    firstRun = false;
                } else {
                    System.out.println("return from Game");
                    MainMenu.afterGame();
                }
            }

            // state changes only here, after the outgoing state is unloaded and the incoming one
            // loaded.
            state = stateRequest;
            if (stateRequest != STATE_NOTICE) {
                FontLayout.pause(500);
            }
            if (state != STATE_EXIT) {
                // A new transition with the colours swapped and stripesMoveIn false reveals the new
                // state.
                startStripes(false, 0xFFFFFF, 0);
            }
        }

        // Reached on every transition update, so a waiting request still advances the covering
        // stripes on each pass.
        updateStripes();
    }

    /**
     * Called both by runLoop and by the STATE_START case of update.
     */
    public static final void render() {

        if (instance != null) {
            // check is current canvas is focused or hidden
            if (!instance.isShown() && wasShown) {
                wasShown = false;
                handleFocusLost();
                // stop sound
                AudioManager.stopCurrent();

            } else if (instance.isShown() && !wasShown) {
                wasShown = true;
            }

            // draws to canvas
            if (graphics != null) {
                // Skipped once cleanup has cleared graphics.
                instance.drawScreen(graphics);
                // draws image
                instance.flushGraphics();
            }

        }
    }
    /**
     * Counts notice-screen paints. The first 21 draw nothing, because the post-increment compares
     * the old value (0 to 20) with 20. It is never reset, so the delay happens once.
     */
    private int paintCounter = 0;

    public final void drawScreen(Graphics g) {
        // Clips to the fixed logical size, so no state draws beyond it.
        g.setClip(0, 0, screenWidth, screenHeight);
        switch (state) {
            case STATE_MENU:
                // While paused nothing is painted, so the buffer keeps the previous frame under
                // any stripes.
                if (!paused) {
                    MainMenu.paint(g);
                }
                break;

            case STATE_GAME:
                if (!paused) {
                    gameState.paint(g);
                }
                break;
            case STATE_LOADING:

                // needsClear makes the white background and the text a one-frame paint; later
                // frames draw only the bar over what is already there.
                if (needsClear) {
                    needsClear = false;

                    g.setColor(0xFFFFFF);
                    g.fillRect(0, 0, screenWidth, screenHeight);


                    if (loadingText != null) {
                        Font f = FontLayout.getFontByStyle(Font.FACE_SYSTEM);
                        int w = f.stringWidth(loadingText);
                        int h = f.getHeight();
                        g.setFont(f);
                        g.setColor(0);
                        // Centred: a 100 px wide string on the 176 px screen starts at x 38.
                        g.drawString(loadingText, (screenWidth - w) >> 1, (screenHeight - h) >> 1, Graphics.TOP | Graphics.LEFT);
                        loadingText = null;
                    }
                }

                if (showProgress) {
                    int prog = progress;
                    // On the 176 x 208 screen the 100 px bar sits at x 38, y 179.
                    int x = (screenWidth - 100) >> 1;
                    int y = screenHeight - 29;

                    if (progressScaled) {

                        // Integer arithmetic example: progressTotal 4, progressDone 1 and progress
                        // 200 give 1 * (100 / 4) + 200 / 4 = 25 + 50 = 75.
                        prog = progressDone * (100 / progressTotal);
                        prog += progress / progressTotal;
                    }

                    if (prog > 256) {
                        prog = 256;
                    }
                    // background bg of the process bar
                    g.setColor(0xB2B2B2);
                    g.fillRect(x, y, 100, 6);

                    // fill of the process bar
                    g.setColor(0);
                    g.fillRect(x, y, prog, 6);

                    // border of the process bar
                    g.setColor(0xB2B2B2);
                    g.drawRect(x, y, 100, 6);

                    // Dialog.values, when set, is drawn centred once and then cleared.
                    if (Dialog.values != null) {
                        x = (screenWidth - FontLayout.getTextWidth(Dialog.values)) >> 1;

                        FontLayout.drawLine(g, Dialog.values, x, (screenHeight) >> 1);
                        Dialog.values = null;
                    }
                    // Each outcome flag adds a black box with a message above the middle of the
                    // screen; both are checked on every frame.
                    if (Stage.winFlag) {
                        g.setColor(0);
                        g.fillRect(60, screenHeight / 2 - 30, 150, 30);
                        g.setColor(255, 255, 255);
                        g.drawString("胜利过关 !", 60, screenHeight / 2 - 30, 0);
                    }
                    if (Stage.endRequested) {
                        g.setColor(0);
                        g.fillRect(50, screenHeight / 2 - 30, 150, 30);
                        g.setColor(255, 255, 255);
                        g.drawString("失利了,请加油呀 !", 50, screenHeight / 2 - 30, 0);
                    }
                }
                break;

            case STATE_NOTICE:
                // The bounds checks cover spriteIndex -1 before the first advance, and the null
                // sprites array after the last one.
                if (sprites != null && spriteIndex >= 0 && spriteIndex < sprites.length) {
                    if (paintCounter++ > 20) {
                        g.setColor(spriteBackgrounds[spriteIndex]);
                        g.fillRect(0, 0, screenWidth, screenHeight);
                        sprites[spriteIndex].drawGlyphs(g, (screenWidth - sprites[spriteIndex].getWidth()) >> 1, (screenHeight - sprites[spriteIndex].getHeight()) >> 1, 1, false);
                    }

                }
                break;

            case STATE_EXIT:
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                break;
        }

        // Stripes keep being drawn after a move-in finishes (timer 0, stripesMoveIn true) until
        // the reveal resets the flag; the loading state never shows them.
        if (stripeTimer > 0 || stripesMoveIn) {
            if (state != STATE_LOADING) {
                drawStripes(g);
            }
        }
    }

    /**
     * The second argument only sets showProgress, which decides whether the loading screen draws
     * the bar; nothing is repainted here.
     */
    static final void setProgress(int prog, boolean repaint) {
        progress = prog;
        showProgress = repaint;
    }

    static final int getProgress() {
        return progress;
    }

    // 屏幕细条
    private static void drawStripes(Graphics g) {
        // Rows are rowHeight tall, from y 0 downwards, one per entry of stripeOffsets.
        int y = 0;
        g.setColor(stripeColor);

        for (int i = 0; i < stripeOffsets.length; i++) {

            // For example, on a 176 px screen an offset of -40 fills x 0 to 39, and 40 fills x 136
            // to 175.
            if (stripeOffsets[i] < 0) {
                g.fillRect(0, y, -stripeOffsets[i], rowHeight);
            } else {
                g.fillRect(screenWidth - stripeOffsets[i], y, stripeOffsets[i], rowHeight);
            }
            y += rowHeight;
        }
    }

    private static void startStripes(boolean moveIn, int fromColor, int toColor) {
        stripesMoveIn = moveIn;

        // 256 plus 5 per row: 12 rows give 316, so the last row, 55 units behind the first, still
        // starts clamped at 256 and gets a full run.
        stripeTimer = 256 + (stripeOffsets.length * 5);
        stripeFromColor = fromColor;
        stripeToColor = toColor;
    }

    private static void updateStripes() {

        if (stripeTimer > 0) {
            int z = 0;


            stripeTimer -= 8;

            if (stripeTimer < 0) {
                stripeTimer = 0;
            }

            for (int i = 0; i < stripeOffsets.length; i++) {
                boolean dir = (i & 1) == 0;
                int s = 0;
                // Example after the first step: the timer is 308, row 0 gets z = 308 clamped to
                // 256, and row 11 gets 308 - 55 = 253.
                z = stripeTimer - (i * 5);
                if (z > 0x100) {
                    z = 0x100;
                }
                if (z < 0) {
                    z = 0;
                }

                if (i == 0) {
                    // 颜色渐变
                    stripeColor = FontLayout.blendColor(stripeFromColor, stripeToColor, z);
                }
                if (stripesMoveIn) {
                    // For a move-in, z counts up from 0 to 256 instead of down.
                    z = 0x100 - z;
                }
                z = FontLayout.computeScale(z);
                // The scaled value times twice the screen width, shifted right by 12, is this
                // row's step in pixels; for example, a scaled 16 on 176 px gives 16 * 352 >> 12 =
                // 1.
                z *= screenWidth * 2;
                s = z >> 12;

                if (dir) {
                    // Even rows step towards negative offsets and odd rows towards positive ones,
                    // so neighbouring stripes travel in opposite directions.
                    stripeOffsets[i] -= s;
                } else {
                    stripeOffsets[i] += s;
                }
            }
        }
    }

    private static void updateLayout() {
        // 208 / 12 = 17, plus 1 gives 18; twelve rows of 18 cover 216 px, while 17 would leave the
        // last 4 px of 208 uncovered.
        rowHeight = screenHeight / 12;
        rowHeight++;
    }

    // called on pause when leaving the game.
    public static final void handleFocusLost() {
        AudioManager.stopCurrent();

        // A race that is running, or that is being switched to, is held with its menu shown.
        if (state == STATE_GAME || stateRequest == STATE_GAME) {
            raceHeld = true;
            Stage.state = 2;
            Stage.menuShown = true;
        }

        // The first two calls only count; from the third call on, exitRequested is set. hideNotify
        // and the isShown polls can each call here for the same hide.
        if (hideCount > 1) {
            exitRequested = true;
        } else {
            hideCount++;
        }
    }

    /**
     * Both key handlers lock the canvas, so a press and a release cannot interleave their updates
     * of the shared FontLayout masks.
     */
    protected final synchronized void keyReleased(int keyCode) {
        int value = FontLayout.keyToFlag(keyCode);
        // A release marks the key's bit in clearMask and clears lastCode, leaving the bits
        // keyPressed set in place.
        FontLayout.clearMask |= value;
        FontLayout.lastCode = 0;
    }

    protected final synchronized void keyPressed(int keyCode) {
        int value = FontLayout.keyToFlag(keyCode);
        FontLayout.pendingFlags |= value;
        // Pressing clears the key's bit from clearMask, undoing an earlier release of the same
        // key.
        FontLayout.clearMask &= ~value;
        FontLayout.pendingValue |= value;
        // The raw key code also goes straight to MainMenu.handleKey, outside the loop's update.
        MainMenu.handleKey(keyCode);
    }

    protected final void hideNotify() {
        // called when aplication window is hidden - alt+tab-ing to something else.
        // also called when phone recieves an incoming call
        AudioManager.stopCurrent();
        hiddenFlag = true;
        handleFocusLost();
        super.hideNotify();
        // Runs the release path for FontLayout.lastCode, so that key's bit is marked in clearMask
        // while the canvas is hidden.
        this.keyReleased(FontLayout.lastCode);
    }

    protected final void showNotify() {
        // now called when we regain focus!!
        AudioManager.stopCurrent();
        // Nothing is resumed here; a held race stays held.
        super.showNotify();
    }
}
