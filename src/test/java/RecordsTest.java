/*
 * Checks how SaveData and SaveStore use the phone's MIDP record stores. SaveData writes settings
 * and the single profile as 27 records each. SaveStore keeps all purchases in one 72-byte record.
 * `replace` and `count` work on the stores directly, so tests can plant a store with the wrong
 * record count and see how loading treats it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * SaveData's settings and profiles and SaveStore's purchases in the phone's record store.
 */
public class RecordsTest {
    private static Phone p;

    @BeforeClass
    public static void boot() throws Exception {
        p = Phone.atMainMenu();
        p.freeze();
    }

    /**
     * Deletes any existing store, ignoring the exception when there is none, then refills it with
     * the given number of four-byte records.
     */
    private static void replace(String name, int records) throws Exception {
        try {
            RecordStore.deleteRecordStore(name);
        } catch (Exception e) {
        }
        RecordStore store = RecordStore.openRecordStore(name, true);
        for (int i = 0; i < records; i++) {
            store.addRecord(new byte[] {1, 0, 0, 0}, 0, 4);
        }
        store.closeRecordStore();
    }

    private static int count(String name) throws Exception {
        // Opened without create, so asking about a store that does not exist throws.
        RecordStore store = RecordStore.openRecordStore(name, false);
        int n = store.getNumRecords();
        store.closeRecordStore();
        return n;
    }

    @Test
    public void settingsRoundTripAndAWrongCountResetsThem() throws Exception {
        // The arrays are live references, so values written by loadSettings show up in them.
        boolean[] flags = (boolean[]) p.get("SaveData", "flags");
        int[] values = (int[]) p.get("SaveData", "values");
        flags[13] = false;
        values[9] = 3;
        // One save writes all 27 records.
        p.call("SaveData", "saveSettings");
        assertEquals(27, count("roSettings"));
        flags[13] = true;
        values[9] = 0;
        // Loading brings back the saved values, overwriting the changes made after the save, and
        // returns true.
        assertTrue((Boolean) p.call("SaveData", "loadSettings"));
        assertFalse(flags[13]);
        assertEquals(3, values[9]);

        replace("roSettings", 5);
        // With 5 records instead of 27, loading returns false and resets the settings to defaults,
        // seen here as flag 13 true and values[5] at 4.
        assertFalse((Boolean) p.call("SaveData", "loadSettings"));
        assertTrue(flags[13]);
        assertEquals(4, values[5]);
        // Saving after the reset writes the full 27 records again.
        p.call("SaveData", "saveSettings");
        assertEquals(27, count("roSettings"));
    }

    @Test
    public void profilesRoundTripAndAWrongCountIsRefused() throws Exception {
        int[][] values = (int[][]) p.get("SaveData", "profileValues");
        boolean[][] flags = (boolean[][]) p.get("SaveData", "profileFlags");
        values[0][1] = 2;
        values[0][5] = 1;
        flags[0][7] = true;
        p.call("SaveData", "saveProfile", 0);
        assertEquals(27, count("roProfile0"));
        values[0][1] = 0;
        values[0][5] = 0;
        flags[0][7] = false;
        assertTrue((Boolean) p.call("SaveData", "loadProfile", 0));
        assertEquals(2, values[0][1]);
        assertEquals(1, values[0][5]);
        assertTrue(flags[0][7]);

        replace("roProfile0", 3);
        // Unlike the settings, a profile store with 3 records is refused with the profile left
        // untouched, so values[0][1] is still 2.
        assertFalse((Boolean) p.call("SaveData", "loadProfile", 0));
        assertEquals(2, values[0][1]);
        RecordStore.deleteRecordStore("roProfile0");
        // With the store gone, loading returns false and the profile takes the default values.
        assertFalse((Boolean) p.call("SaveData", "loadProfile", 0));
        assertArrayEquals((int[]) p.get("SaveData", "defaultProfileValues"), values[0]);
        assertFalse((Boolean) p.call("SaveData", "loadProfile", 4));
        // The game keeps one profile: the other indexes write and reset nothing.
        p.call("SaveData", "resetProfile", 1);
        p.call("SaveData", "saveProfile", 1);
        assertFalse(Arrays.asList(RecordStore.listRecordStores()).contains("roProfile1"));
    }

    @Test
    public void purchasesAreOneRecordThatSavesAndLoads() throws Exception {
        ((RecordStore) p.get("SaveStore", "store")).closeRecordStore();
        RecordStore.deleteRecordStore("RoboShootSave");
        p.set("SaveStore", "store", RecordStore.openRecordStore("RoboShootSave", true));
        p.set("SaveStore", "kills", 1);
        // Loading from an empty store zeroes kills and creates the single 72-byte record.
        p.call("SaveStore", "load");
        assertEquals(0, p.i("SaveStore", "kills"));
        RecordStore store = (RecordStore) p.get("SaveStore", "store");
        assertEquals(1, store.getNumRecords());
        assertEquals(72, store.getRecordSize(p.i("SaveStore", "recordId")));

        p.set("SaveStore", "kills", 1);
        p.set("SaveStore", "gamesPlayed", 1);
        p.call("SaveStore", "save");
        p.call("SaveStore", "reset");
        // A new store handle is set after reset, before loading again.
        p.set("SaveStore", "store", RecordStore.openRecordStore("RoboShootSave", true));
        p.call("SaveStore", "load");
        assertEquals(1, p.i("SaveStore", "kills"));
        assertEquals(1, p.i("SaveStore", "gamesPlayed"));
        // Only the two saved counters come back, and ammo stays 0.
        assertEquals(0, p.i("SaveStore", "ammo"));
    }
}
