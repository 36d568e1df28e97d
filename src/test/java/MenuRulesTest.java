/*
 * Checks MainMenu's rules by calling its methods directly on one phone, booted once and frozen in
 * the loading state so the game loop does not act on what a test sets. Most outcomes are read from
 * MainMenu.requestedMenu, the menu a call asks for, and from the HudLabels and SaveData statics.
 * All tests share those statics, so noMenuQueued resets the menus and the cup and race flags
 * before each test, and aSavedCup clears the cup it plants.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * MainMenu's bookkeeping: the menu after a race, unlocks, the cup and its saved state, and the
 * music sets.
 */
public class MenuRulesTest {
    private static Phone p;

    @BeforeClass
    public static void boot() throws Exception {
        p = Phone.atMainMenu();
        p.freeze();
    }

    @Before
    public void noMenuQueued() throws Exception {
        p.set("MainMenu", "currentMenu", 1);
        p.set("MainMenu", "requestedMenu", 1);
        p.set("HudLabels", "cupRunning", false);
        p.set("HudLabels", "raceWon", false);
    }

    private int requested() throws Exception {
        return p.i("MainMenu", "requestedMenu");
    }

    private boolean[] flags() throws Exception {
        // Profile 0's flags, edited in place through the returned array.
        return ((boolean[][]) p.get("SaveData", "profileFlags"))[0];
    }

    @Test
    public void afterARaceComeResultsUnlocksThePlaceOrTheMainMenu() throws Exception {
        // While a cup is running, afterGame asks for menu 17, the standings.
        p.set("MainMenu", "currentMenu", 0);
        p.set("HudLabels", "cupRunning", true);
        p.call("MainMenu", "afterGame");
        assertEquals(17, requested());

        p.set("HudLabels", "cupRunning", false);
        p.set("MainMenu", "requestedMenu", 0);
        // A won single race (gameMode 1) on level 8 with flag 7 unset asks for the unlock screen,
        // 22, with unlockBits 128 + 4096; 128 is 1 << 7, the bit of flag 7.
        p.set("MainMenu", "gameMode", 1);
        p.set("MainMenu", "levelIndex", 8);
        p.set("HudLabels", "raceWon", true);
        flags()[7] = false;
        p.call("MainMenu", "afterGame");
        assertEquals(22, requested());
        assertEquals(128 + 4096, p.i("MainMenu", "unlockBits"));

        p.set("MainMenu", "requestedMenu", 0);
        // A lost race on level 0 asks for menu 41 while flag 0 is unset, and for the main menu, 1,
        // once flag 0 is set.
        p.set("MainMenu", "levelIndex", 0);
        p.set("HudLabels", "raceWon", false);
        flags()[0] = false;
        p.call("MainMenu", "afterGame");
        assertEquals(41, requested());

        p.set("MainMenu", "requestedMenu", 0);
        flags()[0] = true;
        p.call("MainMenu", "afterGame");
        assertEquals(1, requested());
    }

    @Test
    public void theUnlockScreenGrantsTheFlagsOfItsBitsOnce() throws Exception {
        // The second request, made while the first is pending, adds nothing: unlockBits keeps 1 +
        // 8 + 512, bits 0, 3 and 9.
        p.call("MainMenu", "requestUnlock", 1, 1 + 8 + 512);
        p.call("MainMenu", "requestUnlock", 1, 16);
        assertEquals(22, requested());
        assertEquals(1 + 8 + 512, p.i("MainMenu", "unlockBits"));
        boolean[] f = flags();
        f[0] = f[3] = f[9] = f[4] = false;
        // Setting up menu 22 grants the flags of those bits: 0, 3 and 9 become true, and 4, whose
        // bit 16 was dropped, stays false.
        p.set("MainMenu", "currentMenu", 22);
        p.call("MainMenu", "setupMenu");
        assertTrue(f[0] && f[3] && f[9]);
        assertFalse(f[4]);
    }

    @Test
    public void aSavedCupIsOfferedAndRestored() throws Exception {
        int[] slots = ((int[][]) p.get("SaveData", "profileValues"))[0];
        // Slots 5 to 11 of profile 0 hold a saved cup: slot 5 marks it with 1, slot 6 holds its
        // type, slot 7 the races run, and slots 8 to 11 the four scores, as the restore below
        // shows.
        int[] saved = {1, 2, 3, 5, 6, 7, 8};
        System.arraycopy(saved, 0, slots, 5, saved.length);
        p.call("MainMenu", "requestMenu", 12);
        assertEquals(28, requested());
        assertTrue(p.b("HudLabels", "cupRunning"));
        assertEquals(2, p.i("HudLabels", "cupType"));
        assertEquals(3, p.i("HudLabels", "racesRun"));
        assertArrayEquals(new int[] {5, 6, 7, 8}, p.ints("HudLabels", "scores"));
        // Declining at 28 reaches the mode choice.
        p.set("MainMenu", "currentMenu", 28);
        p.call("MainMenu", "requestMenu", 12);
        assertEquals(12, requested());
        // Clearing slot 5 removes the planted cup, so later tests on the shared phone are not
        // offered it.
        slots[5] = 0;
    }

    @Test
    public void cupResultsAddThePointsAndStandingsPickTheNextTrack() throws Exception {
        // Setting up menu 17 adds each widths entry to the matching score, so {1,1,1,1} +
        // {3,2,1,0} = {4,3,2,1}; at difficulty 2 it also sets the clock to 480.
        System.arraycopy(new int[] {3, 2, 1, 0}, 0, p.ints("HudLabels", "widths"), 0, 4);
        System.arraycopy(new int[] {1, 1, 1, 1}, 0, p.ints("HudLabels", "scores"), 0, 4);
        p.set("MainMenu", "difficulty", 2);
        p.set("MainMenu", "currentMenu", 17);
        p.call("MainMenu", "setupMenu");
        assertArrayEquals(new int[] {4, 3, 2, 1}, p.ints("HudLabels", "scores"));
        assertEquals(480, p.i("Stage", "timeLeft"));

        // With cup type 1 and two races run, SELECT in menu 15 goes on to menu 18 with game state
        // 6 pending.
        p.set("MainMenu", "currentMenu", 15);
        p.set("HudLabels", "cupType", 1);
        p.set("HudLabels", "racesRun", 2);
        p.call("MainMenu", "onSelect");
        assertEquals(18, requested());
        assertEquals(6, p.i("GameView", "pendingState"));

        p.set("MainMenu", "requestedMenu", 15);
        // At four races the cup ends: menu 20 is requested, cupRunning and the saved-cup slot 5
        // are cleared, and a save is requested.
        p.set("HudLabels", "racesRun", 4);
        p.set("HudLabels", "cupRunning", true);
        ((int[][]) p.get("SaveData", "profileValues"))[0][5] = 1;
        p.call("MainMenu", "onSelect");
        assertEquals(20, requested());
        assertFalse(p.b("HudLabels", "cupRunning"));
        assertEquals(0, ((int[][]) p.get("SaveData", "profileValues"))[0][5]);
        assertTrue(p.b("MainMenu", "saveRequested"));
    }

    @Test
    public void musicSetsLoadOneAtATime() throws Exception {
        // Only one set stays loaded, so loading set 2 leaves set 0 unloaded.
        p.call("AudioManager", "loadSet", 2);
        assertTrue((Boolean) p.call("AudioManager", "isLoaded", 2));
        assertFalse((Boolean) p.call("AudioManager", "isLoaded", 0));
        assertEquals(5, p.call("AudioManager", "countTracks", 5));
        try {
            // An empty set throws with its number in the message, and set 0 loads again
            // afterwards.
            p.call("AudioManager", "loadSet", 9);
            fail();
        } catch (Exception e) {
            assertEquals("Set 9 is empty", e.getMessage());
        }
        p.call("AudioManager", "loadSet", 0);
        assertTrue((Boolean) p.call("AudioManager", "isLoaded", 0));
        // A released manager starts afresh when it is built again.
        p.call("AudioManager", "release");
        p.make("AudioManager");
        p.call("AudioManager", "loadSet", 0);
        assertTrue((Boolean) p.call("AudioManager", "isLoaded", 0));
    }

    @Test
    public void aTrackPlaysAtTheLevelItIsGiven() throws Exception {
        boolean[] flags = (boolean[]) p.get("SaveData", "flags");
        p.call("AudioManager", "loadSet", 0);
        p.call("AudioManager", "setVolume", 3);
        // Music is turned on only for this call and stopped in the finally, so no track plays into
        // later tests. With setVolume 3 before it, playTrack at 0x50 leaves mediaLevel at 0x50.
        flags[13] = true;
        try {
            p.call("AudioManager", "playTrack", 0, 0x50, false);
        } finally {
            flags[13] = false;
            p.call("AudioManager", "stopCurrent");
        }
        assertEquals(0x50, p.i("AudioManager", "mediaLevel"));
    }
}
