/*
 * Plays each feature of the game end to end in the headless emulator. Every test boots its own
 * Phone, moves through numbered menus with key presses, and then waits on or asserts the game's
 * static fields by reflection. Most tests start from Phone.atMainMenu, which clears the record
 * stores and runs the loop fast. Tests that check what survives a restart boot a second time with
 * boot(false): the stores are kept, but the statics are fresh. Purchases are made to go through by
 * setting SmsSender.sent to true.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.jar.JarFile;

import org.junit.Test;

/**
 * One test for each job in the game, played through its menus and races with its keys.
 */
public class JobsTest {

    /**
     * Reads a string from the game's language table, so the tests compare against the game's own
     * wording instead of spelling it out.
     */
    private static String text(Phone p, int id) throws Exception {
        return (String) p.call("LanguageStrings", "getText", id);
    }

    /**
     * The text of the open menu's first item line, line breaks included, as decoded by Phone.text.
     */
    private static String shown(Phone p) throws Exception {
        int[][] lines = (int[][]) p.get("MainMenu", "itemLines");
        return Phone.text(lines[0]);
    }

    /**
     * True when any non-null slot of Stage.actors has both the given kind and the given variant;
     * empty slots are skipped.
     */
    private static boolean actorWith(Phone p, int kind, int variant) throws Exception {
        for (Object a : (Object[]) p.get("Stage", "actors")) {
            if (a != null && ((Number) Phone.of(a, "kind")).intValue() == kind
                    && ((Number) Phone.of(a, "variant")).intValue() == variant) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void start() throws Exception {
        Phone p = Phone.boot();
        // This test boots without fast, so the loop runs at 50 ms a pass; state 4 is the notice
        // screen, and every one of its sprites must be loaded.
        p.waitFor("the notices", () -> p.i("GameView", "state") == 4);
        for (Object notice : (Object[]) p.get("GameView", "sprites")) {
            assertNotNull(notice);
        }
        p.menu(13);
        // Each pass of the loop takes 50 ms.
        int frames = p.i("GameView", "frameCount");
        Phone.pass(1000);
        frames = p.i("GameView", "frameCount") - frames;
        // At 50 ms a pass, about 20 passes fit in a second; the range 10 to 21 allows for sleep
        // jitter on a slow host.
        assertTrue(frames + " passes in a second", frames >= 10 && frames <= 21);
        for (Object font : (Object[]) p.get("FontLayout", "fontSet")) {
            assertNotNull(font);
        }
        // Menu 13 is titled with string 19. Choosing its first item turns music on (flags[13]),
        // the opposite of atMainMenu's DOWN then SELECT.
        assertEquals(text(p, 19), Phone.text((int[]) p.get("MainMenu", "titleData")));
        p.go(Phone.SELECT, 1);
        assertTrue(((boolean[]) p.get("SaveData", "flags"))[13]);
    }

    @Test
    public void settingsAndTheProfileAreSavedAndSurviveARestart() throws Exception {
        Phone p = Phone.atMainMenu();
        // Options, sound options and back: leaving saves the settings with music off.
        toOptions(p);
        p.go(Phone.SELECT, 4);
        p.go(Phone.SOFT_RIGHT, 2);
        // Leaving profile 0 saves it.
        p.go(Phone.SOFT_RIGHT, 1);
        p.press(Phone.DOWN);
        p.go(Phone.SELECT, 23);
        p.go(Phone.SELECT, 24);
        p.go(Phone.SOFT_RIGHT, 23);
        p.go(Phone.SOFT_RIGHT, 1);
        // All three record stores must exist after the options and the profile have been left.
        String[] stores = org.microemu.MIDletBridge.getRecordStoreManager().listRecordStores();
        assertTrue(Arrays.asList(stores).containsAll(Arrays.asList("roSettings", "roProfile0", "RoboShootSave")));

        // The second boot keeps the stores: music stays off, the menu reopens with selection 1,
        // and profile 0 loads.
        Phone again = Phone.boot(false);
        again.menu(13);
        assertFalse(((boolean[]) again.get("SaveData", "flags"))[13]);
        assertEquals(1, again.i("MainMenu", "selected"));
        assertTrue((Boolean) again.call("SaveData", "loadProfile", 0));
    }

    /** The track choice of a single race, on track 1. */
    private static Phone atTrack1() throws Exception {
        Phone p = Phone.atMainMenu();
        p.go(Phone.SELECT, 12);
        p.go(Phone.SELECT, 8);
        p.press(Phone.RIGHT);
        p.waitFor("track 1", () -> p.i("MainMenu", "selectedLevel") == 1);
        return p;
    }

    @Test
    public void singleRace() throws Exception {
        Phone p = atTrack1();
        // Track 1 is behind its purchase: choosing it starts nothing.
        p.press(Phone.SELECT);
        // 300 ms after SELECT, stateRequest is still 1, the menus, so no race was requested.
        Phone.pass(300);
        assertEquals(1, p.i("GameView", "stateRequest"));
        p.press(Phone.LEFT);
        p.press(Phone.SELECT);
        // Back on track 0, the race starts in game state 2, and Stage.intro stays set through the
        // countdown.
        p.waitFor("the countdown", () -> p.i("GameView", "state") == 2 && p.b("Stage", "intro"));
        p.inRace();
        // A race on track 0 is stage 0, with the player on lap 1 of 3 and every enemy pod active.
        assertEquals(0, p.i("Stage", "stage"));
        assertEquals(1, p.i("PodPlayer", "lapCount"));
        assertEquals("1/3", Phone.text((int[]) p.get("Stage", "lapText")));
        for (Object pod : (Object[]) p.get("Stage", "enemyPods")) {
            assertTrue((Boolean) Phone.of(pod, "active"));
        }
        assertTrue(actorWith(p, 8, 0));

        // Holding LEFT for 300 ms must lower sideMove.
        int side = p.i("PodPlayer", "sideMove");
        p.keyDown(Phone.LEFT);
        Phone.pass(300);
        p.keyUp(Phone.LEFT);
        assertTrue(p.i("PodPlayer", "sideMove") < side);

        // The player starts holding pickup 5. SELECT fires it, empties the slot and adds an actor
        // of kind 0, variant 10.
        assertEquals(5, p.i("PodPlayer", "heldPickup"));
        p.press(Phone.SELECT);
        assertEquals(0, p.i("PodPlayer", "heldPickup"));
        assertTrue(actorWith(p, 0, 10));

        int place = p.i("PodPlayer", "place");
        // The place text pairs the player's place with the four racers.
        assertEquals(place + "/4", Phone.text((int[]) p.get("Stage", "placeText")));
        // After a second of racing, the player has moved along the track and the clock has run
        // down from 300.
        Phone.pass(1000);
        assertTrue(p.i("PodPlayer", "scanPos") > 0);
        assertTrue(p.i("Stage", "timeLeft") < 300);
    }

    @Test
    public void inRacePause() throws Exception {
        Phone p = Phone.atMainMenu();
        p.startSingleRace();
        // SOFT_LEFT opens the race menu, with SmsSender in menu state 7. SOFT_RIGHT closes the
        // menu but leaves Stage.state at 2, in which neither the clock nor the player moves until
        // SOFT_LEFT resumes.
        p.press(Phone.SOFT_LEFT);
        assertTrue(p.b("Stage", "menuOpen"));
        assertEquals(7, p.i("SmsSender", "menuState"));
        p.press(Phone.SOFT_RIGHT);
        assertFalse(p.b("Stage", "menuOpen"));
        assertEquals(2, p.i("Stage", "state"));
        int time = p.i("Stage", "timeLeft");
        int pos = p.i("PodPlayer", "scanPos");
        Phone.pass(500);
        assertEquals(time, p.i("Stage", "timeLeft"));
        assertEquals(pos, p.i("PodPlayer", "scanPos"));
        p.press(Phone.SOFT_LEFT);
        p.inRace();

        // hideNotify holds the race the same way; SOFT_LEFT resumes it and clears raceHeld.
        Phone.callOn(p.get("Main", "canvas"), "hideNotify");
        assertTrue(p.b("GameView", "raceHeld"));
        Phone.pass(300);
        assertEquals(2, p.i("Stage", "state"));
        pos = p.i("PodPlayer", "scanPos");
        Phone.pass(300);
        assertEquals(pos, p.i("PodPlayer", "scanPos"));
        p.press(Phone.SOFT_LEFT);
        p.inRace();
        assertFalse(p.b("GameView", "raceHeld"));
    }

    @Test
    public void raceEndsAfterTheLastLapWithTheResultAndTheUploadPrompt() throws Exception {
        Phone p = Phone.atMainMenu();
        p.startSingleRace();
        // From just before the line on the last lap, the player finishes first and the race ends
        // in a win. Menu 1 then shows the upload prompt, which SOFT_RIGHT dismisses.
        p.lastLapAlmostDone();
        p.waitFor("the race to end", () -> p.i("GameView", "stateRequest") == 1);
        assertEquals(1, p.i("PodPlayer", "place"));
        assertTrue(p.b("Stage", "winFlag"));
        assertTrue(p.b("HudLabels", "raceWon"));
        p.menu(1);
        assertTrue(p.b("SmsSender", "finished"));
        p.press(Phone.SOFT_RIGHT);
        assertFalse(p.b("SmsSender", "finished"));
    }

    @Test
    public void raceEndsWhenTheClockRunsOut() throws Exception {
        Phone p = Phone.atMainMenu();
        p.startSingleRace();
        // With one second left, the clock expiry requests the end and returns to menu 1.
        p.set("Stage", "timeLeft", 1);
        p.waitFor("the race to end", () -> p.i("GameView", "stateRequest") == 1);
        assertTrue(p.b("Stage", "endRequested"));
        p.menu(1);
    }

    @Test
    public void championship() throws Exception {
        Phone p = Phone.atMainMenu();
        p.go(Phone.SELECT, 12);
        // A track of another type looked at in the single race leaves the cup's clock alone.
        p.go(Phone.SELECT, 8);
        for (int i = 0; i < 4; i++) {
            p.press(Phone.RIGHT);
        }
        p.waitFor("track 4", () -> p.i("MainMenu", "selectedLevel") == 4);
        p.go(Phone.SOFT_RIGHT, 12);
        p.press(Phone.DOWN);
        p.go(Phone.SELECT, 14);
        // Menu 14 comes up in gameMode 2. The clock stays at 300 through menus 15 and 18, and no
        // state is pending before SELECT starts the cup race.
        assertEquals(2, p.i("MainMenu", "gameMode"));
        assertEquals(300, p.i("Stage", "timeLeft"));
        p.go(Phone.SELECT, 15);
        p.go(Phone.SELECT, 18);
        assertEquals(300, p.i("Stage", "timeLeft"));
        assertEquals(0, p.i("GameView", "pendingState"));
        p.press(Phone.SELECT);
        p.inRace();
        p.lastLapAlmostDone();
        // Menu 17 shows the standings after one race: the four racers hold 3, 2, 1 and 0 points in
        // some order.
        p.menu(17);
        assertArrayEquals(new int[] {3, 2, 1, 0}, sorted(p.ints("HudLabels", "scores")));
        assertEquals(1, p.i("HudLabels", "racesRun"));
        p.go(Phone.SELECT, 15);
        p.go(Phone.SOFT_RIGHT, 19);
        p.go(Phone.SELECT, 1);
        // The scores are copied before the restart because a new boot replaces the statics this
        // array lives in.
        int[] scores = p.ints("HudLabels", "scores").clone();

        // After a restart with the stores kept, music yes leads to menu 1, and the mode choice
        // opens menu 28 for the saved cup. Taking it restores racesRun and the scores exactly.
        Phone again = Phone.boot(false);
        again.fast();
        again.menu(13);
        again.go(Phone.SELECT, 1);
        again.go(Phone.SELECT, 28);
        again.go(Phone.SELECT, 15);
        assertEquals(1, again.i("HudLabels", "racesRun"));
        assertArrayEquals(scores, again.ints("HudLabels", "scores"));
    }

    /**
     * Sorts a copy ascending and then swaps it end for end into descending order; for example, {1,
     * 3, 0, 2} becomes {0, 1, 2, 3} and then {3, 2, 1, 0}. With an odd length, the middle element
     * stays in place.
     */
    private static int[] sorted(int[] values) {
        int[] s = values.clone();
        Arrays.sort(s);
        for (int i = 0; i < s.length / 2; i++) {
            int t = s[i];
            s[i] = s[s.length - 1 - i];
            s[s.length - 1 - i] = t;
        }
        return s;
    }

    @Test
    public void profileAndVehicle() throws Exception {
        Phone p = Phone.atMainMenu();
        p.press(Phone.DOWN);
        p.go(Phone.SELECT, 23);
        p.go(Phone.SELECT, 24);
        p.go(Phone.SELECT, 10);
        // Each bar array holds one stat per vehicle. Vehicle 0's three stats must differ from
        // vehicle 1's, and vehicle 1's from vehicle 2's.
        int[][] bars = {p.ints("GameView", "barStatsOne"), p.ints("GameView", "barStatsTwo"),
            p.ints("GameView", "barStatsThree")};
        assertNotEquals(Arrays.asList(bars[0][0], bars[1][0], bars[2][0]), Arrays.asList(bars[0][1], bars[1][1], bars[2][1]));
        assertNotEquals(Arrays.asList(bars[0][1], bars[1][1], bars[2][1]), Arrays.asList(bars[0][2], bars[1][2], bars[2][2]));

        p.press(Phone.RIGHT);
        // Vehicle 1 is shown with lockedInput set. SELECT stays in menu 10, and profile 0's
        // vehicle slot stays 0.
        p.waitFor("vehicle 1", () -> p.i("MainMenu", "optionIndex") == 1 && p.b("MainMenu", "lockedInput"));
        p.press(Phone.SELECT);
        assertEquals(10, p.i("MainMenu", "currentMenu"));
        assertEquals(0, ((int[][]) p.get("SaveData", "profileValues"))[0][1]);
        // The tests alone may make a purchase succeed.
        p.set("SmsSender", "sent", true);
        p.waitFor("vehicle 1 bought", () -> !p.b("MainMenu", "lockedInput"));
        // Once vehicle 1 is bought, SELECT stores it in slot 1 of profile 0. The next race then
        // uses vehicle 1, with its third stat as the hit points.
        p.go(Phone.SELECT, 24);
        assertEquals(1, ((int[][]) p.get("SaveData", "profileValues"))[0][1]);
        p.go(Phone.SOFT_RIGHT, 23);
        p.go(Phone.SOFT_RIGHT, 1);
        p.startSingleRace();
        assertEquals(1, p.i("PodPlayer", "vehicle"));
        int[][] info = (int[][]) p.get("EnemyPod", "vehicleStats");
        assertEquals(info[1][2], p.i("PodPlayer", "currentHitPoints"));
    }

    @Test
    public void help() throws Exception {
        Phone p = Phone.atMainMenu();
        p.press(Phone.DOWN);
        p.press(Phone.DOWN);
        p.go(Phone.SELECT, 38);
        p.go(Phone.SELECT, 39);
        // Spaces and line breaks are removed on both sides, because the menu layout wraps string
        // 171 into lines.
        assertEquals(text(p, 171).replace('\n', ' ').replace(" ", ""), shown(p).replace("\n", "").replace(" ", ""));
        p.go(Phone.SOFT_RIGHT, 38);
        for (int i = 0; i < 3; i++) {
            p.press(Phone.DOWN);
        }
        p.go(Phone.SELECT, 40);
        // RIGHT turns to page 2, whose image must be the second page sprite.
        p.press(Phone.RIGHT);
        p.waitFor("page 2", () -> p.i("MainMenu", "pageIndex") == 1);
        assertEquals(((Object[]) p.get("MainMenu", "pageSprites"))[1], p.get("MainMenu", "pageImage"));
        assertNotNull(p.get("MainMenu", "pageImage"));
    }

    /**
     * Two UP presses and SELECT lead from the main menu to menu 2, the options.
     */
    private static void toOptions(Phone p) throws Exception {
        p.press(Phone.UP);
        p.press(Phone.UP);
        p.go(Phone.SELECT, 2);
    }

    @Test
    public void soundOptionsAndTheMusicSelector() throws Exception {
        Phone p = Phone.atMainMenu();
        toOptions(p);
        p.go(Phone.SELECT, 4);
        int[][] lines = (int[][]) p.get("MainMenu", "itemLines");
        // Music is off after atMainMenu, so the first line ends with string 58. RIGHT turns music
        // on and shows string 57.
        assertTrue(Phone.text(lines[0]).endsWith(text(p, 58)));
        p.press(Phone.RIGHT);
        assertTrue(((boolean[]) p.get("SaveData", "flags"))[13]);
        assertTrue(Phone.text(((int[][]) p.get("MainMenu", "itemLines"))[0]).endsWith(text(p, 57)));
        p.press(Phone.DOWN);
        // On the next item, RIGHT takes values[12] to 0 and then to 1, after which music set 0 is
        // loaded.
        p.press(Phone.RIGHT);
        assertEquals(0, ((int[]) p.get("SaveData", "values"))[12]);
        p.press(Phone.RIGHT);
        assertEquals(1, ((int[]) p.get("SaveData", "values"))[12]);
        assertTrue((Boolean) p.call("AudioManager", "isLoaded", 0));

        // The selector is behind its purchase: its prompt, not menu 34.
        p.press(Phone.DOWN);
        // While the selector is unbought, SELECT stays in menu 4 and sets SmsSender.menuState to
        // 1. Once the purchase is sent, saveVersion is 1 and menu 34 opens.
        p.press(Phone.SELECT);
        Phone.pass(200);
        assertEquals(4, p.i("MainMenu", "currentMenu"));
        assertEquals(1, p.i("SmsSender", "menuState"));
        p.set("SmsSender", "sent", true);
        p.waitFor("the selector bought", () -> !p.b("MainMenu", "tutorialActive"));
        assertEquals(1, p.i("SaveStore", "saveVersion"));
        p.go(Phone.SELECT, 34);
        p.press(Phone.DOWN);
        // Menu 26 leaves slot 0 and loads music set 1 as currentTrack 1.
        p.go(Phone.SELECT, 26);
        assertEquals(0, p.i("HudLabels", "slot"));
        assertTrue((Boolean) p.call("AudioManager", "isLoaded", 1));
        assertEquals(1, p.i("MainMenu", "currentTrack"));
    }

    @Test
    public void about() throws Exception {
        Phone p = Phone.atMainMenu();
        toOptions(p);
        p.press(Phone.DOWN);
        p.go(Phone.SELECT, 30);
        String version;
        // The expected version comes from the built jar's manifest. Line breaks are removed so
        // that a version wrapped across lines still matches.
        try (JarFile jar = new JarFile("target/podracer.jar")) {
            version = jar.getManifest().getMainAttributes().getValue("MIDlet-Version");
        }
        assertNotNull(version);
        assertTrue(shown(p).replace("\n", "").contains(version));
    }

    @Test
    public void moreGamesOpensTheSiteAndLeaves() throws Exception {
        Phone p = Phone.atMainMenu();
        toOptions(p);
        p.press(Phone.DOWN);
        p.press(Phone.DOWN);
        // The third options item makes the game leave, and its platform request for the site is
        // recorded in Phone.messages.
        p.press(Phone.SELECT);
        p.waitFor("the game to leave", () -> !p.running());
        p.waitFor("the site request", () -> Phone.messages.toString().contains("http://wap.games.example"));
    }

    @Test
    public void recommendAFriend() throws Exception {
        Phone p = Phone.atMainMenu();
        toOptions(p);
        for (int i = 0; i < 3; i++) {
            p.press(Phone.DOWN);
        }
        p.go(Phone.SELECT, 6);
        p.go(Phone.SELECT, 11);
        // Twelve digits are typed, but friendNumber keeps only the first eleven. '*' then deletes
        // the last digit, and '5' takes its place.
        for (char c : "138001380009".toCharArray()) {
            p.press(c);
        }
        assertEquals("13800138000", p.get("Main", "friendNumber"));
        p.press('*');
        p.press('5');
        assertEquals("13800138005", p.get("Main", "friendNumber"));
        // SOFT_LEFT addresses the message to the game's own smsNumber and returns to menu 6.
        p.go(Phone.SOFT_LEFT, 6);
        assertEquals("sms://" + p.get("Main", "smsNumber"), p.get("SmsSender", "address"));
    }

    @Test
    public void purchasesFailOnTheHostsSmsAndTheLocksStay() throws Exception {
        Phone p = atTrack1();
        // SOFT_LEFT on the locked track 1 tries the purchase. The host's send fails, so menu 12
        // returns with the track still locked and kills at 0.
        p.go(Phone.SOFT_LEFT, 12);
        assertEquals(0, ((int[]) p.get("MainMenu", "levelUnlocked"))[1]);
        assertEquals(0, p.i("SaveStore", "kills"));

        p.go(Phone.SELECT, 8);
        p.go(Phone.SOFT_RIGHT, 12);

        p.go(Phone.SELECT, 8);
        p.press(Phone.LEFT);
        p.press(Phone.SELECT);
        p.inRace();
        int time = p.i("Stage", "timeLeft");
        // In a race, the first SOFT_LEFT opens the menu and the second tries a purchase. The
        // failed send closes the menu, and the clock has not gone up.
        p.press(Phone.SOFT_LEFT);
        p.press(Phone.SOFT_LEFT);
        p.waitFor("the failed send", () -> !p.b("Stage", "menuOpen"));
        assertTrue(p.i("Stage", "timeLeft") <= time);
    }

    @Test
    public void aPaidTrackStaysOpenAfterARestart() throws Exception {
        Phone p = atTrack1();
        // With sent set, track 1 is bought: levelUnlocked[1] and kills both become 1, and the
        // unlock is still there after a restart that keeps the stores.
        p.set("SmsSender", "sent", true);
        p.waitFor("track 1 bought", () -> ((int[]) p.get("MainMenu", "levelUnlocked"))[1] == 1);
        assertEquals(1, p.i("SaveStore", "kills"));

        Phone again = Phone.boot(false);
        again.fast();
        again.menu(13);
        assertEquals(1, ((int[]) again.get("MainMenu", "levelUnlocked"))[1]);
    }

    @Test
    public void exit() throws Exception {
        Phone p = Phone.atMainMenu();
        // UP and SELECT open menu 37; UP and SELECT there end the game.
        p.press(Phone.UP);
        p.go(Phone.SELECT, 37);
        p.press(Phone.UP);
        p.press(Phone.SELECT);
        p.waitFor("the game to end", () -> !p.running());
    }
}
