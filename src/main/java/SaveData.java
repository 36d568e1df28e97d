/*
 * Keeps the game settings (14 flags and 13 ints) and one player profile in MIDP record stores,
 * with one record per entry. Loading copies each record into the live arrays and, for settings,
 * into savedFlags and savedValues. saveSettings then rewrites only the entries that differ from
 * those copies, unless dirty is set. A store whose record count does not match is treated as
 * absent on load: settings fall back to their defaults, and a profile load returns false. On save,
 * such a store is deleted and rebuilt. Each load and save reports progress on a 0 to 256 scale
 * through Dialog.dismissIf and finishes with Dialog.tick.
 */
import javax.microedition.rms.RecordStore;

public final class SaveData {

    /**
     * Index of the flag that GameView's start-up state sets to true.
     */
    public static final int RS_FLAG_LEVEL_HINTS = 8;

    /**
     * One default per settings flag, 14 entries in the order of flags.
     */
    private static final boolean[] defaultFlags = {
        true,
        true,
        true,
        false,
        false,
        true,
        false,
        true,
        true, // RS_FLAG_LEVEL_HINTS
        false,
        false,
        false,
        true,
        true,
    };

    /**
     * Defaults for values, by index; resetToDefaults copies values.length (13) of them.
     */
    private static final int defaultValues[] = {
        0,
        256,
        2,
        0,
        1,
        4,
        15,
        16,
        3,
        3,
        -1,
        -1,
        2,
        0
    };

    // The save/load data:
    private static String[] storeNames = {
        "roSettings",
        "roHighscore",
        "roProfile0",
        "roProfile1", 
        "roProfile2", 
        "roProfile3" 
    };
    /**
     * A single slot, which fixes the first dimension of profileValues and profileFlags below and
     * the profile indexes that are accepted.
     */
    public static String[] playerNames = new String[1];
    public static int[][] profileValues = new int[playerNames.length][13];
    public static boolean[][] profileFlags = new boolean[playerNames.length][13];
    /**
     * Copied into a profile by resetProfile; 13 entries, one per profileValues column.
     */
    public static final int[] defaultProfileValues = {
        1, 0, 11, 3, 13, 0, 0, 0, 0, 0, 0, 0, 0
    };
    /**
     * Live settings; savedFlags and savedValues hold the copy last loaded or written, which
     * saveSettings compares against.
     */
    public static boolean[] flags = new boolean[14];
    public static int[] values = new int[13];
    public static boolean[] savedFlags = new boolean[14];
    public static int[] savedValues = new int[13];
    /**
     * Set by resetToDefaults and cleared after a full saveSettings; while set, every record of an
     * existing store is rewritten, not only the changed ones.
     */
    private static boolean dirty;

    public static final boolean storeExists(int id) {
        // Ids outside storeNames give false; listRecordStores returns null when the application
        // has no stores, which also gives false.
        if (id < 0 || id >= storeNames.length) {
            return false;
        }
        String[] recordStores = RecordStore.listRecordStores();
        if (recordStores == null) {
            return false;
        }
        // Kigger alle gemte spil igennem, efter sidste parameter.
        for (int i = 0; i < recordStores.length; i++) {
            if (recordStores[i].equals(storeNames[id])) {
                return true;
            }
        }
        return false;
    }

    public static final void resetToDefaults() {

        dirty = true;

        for (int i = 0; i < flags.length; i++) {
            flags[i] = defaultFlags[i];
            savedFlags[i] = defaultFlags[i];
        }
        for (int i = 0; i < values.length; i++) {
            values[i] = defaultValues[i];
            savedValues[i] = defaultValues[i];
        }
    }

    public static final boolean loadSettings() {
        try {
            if (SaveData.storeExists(0)) {
                RecordStore rss = RecordStore.openRecordStore(storeNames[0], false);
                // The store must hold exactly 14 + 13 = 27 records; any other count is closed and
                // treated as absent, falling through to the defaults.
                if (rss.getNumRecords() == (flags.length + values.length)) {

                    int recNum = 0;
                    byte[] b = null;

                    for (int i = 0; i < flags.length; i++) {
                        // Record ids start at 1: flag i is record i + 1, and value i is record 15
                        // + i.
                        b = rss.getRecord(recNum + 1);
                        flags[i] = b[0] != 0;
                        savedFlags[i] = flags[i];
                        recNum++;

                        // Progress on a 0 to 256 scale: after 7 records, (7 << 8) / 27 = 66.
                        Dialog.dismissIf((recNum << 8) / (flags.length + values.length), true);
                    }

                    for (int i = 0; i < values.length; i++) {
                        b = rss.getRecord(recNum + 1);
                        values[i] = FontLayout.bytesToInt(b);
                        savedValues[i] = values[i];
                        recNum++;

                        Dialog.dismissIf((recNum << 8) / (flags.length + values.length), true);
                    }

                    b = null;
                    Dialog.tick();

                    rss.closeRecordStore();
                    rss = null;

                    return true;
                }
                rss.closeRecordStore();
                rss = null;
            }
            // Reached when the store is missing or has the wrong count; the defaults also set
            // dirty, so the next save rewrites every record.
            SaveData.resetToDefaults();
        } catch (Exception e) {
            // An exception skips the reset and returns false, leaving whatever was read so far.
            Main.showError("Setup.readSettings: " + e.toString());
        }
        return false;
    }

    public static final void saveSettings() {
        RecordStore rss = null;
        try {
            // Created if missing; a store with the wrong record count is deleted and recreated, so
            // a new store always receives the full set through addRecord.
            rss = RecordStore.openRecordStore(storeNames[0], true);
            int numRecords = rss.getNumRecords();
            if (numRecords != 0 && numRecords != (flags.length + values.length)) {
                rss.closeRecordStore();
                rss = null;
                RecordStore.deleteRecordStore(storeNames[0]);
                rss = RecordStore.openRecordStore(storeNames[0], true);
                // Zero selects add mode: addRecord gives a fresh store ids 1 to 27 in write order,
                // matching the ids that setRecord and loadSettings use.
                numRecords = 0;
            }

            int recNum = 0;

            for (int i = 0; i < flags.length; i++) {
                byte[] b = new byte[1];
                b[0] = (byte) (flags[i] ? 1 : 0);

                if (numRecords != 0) {
                    // An existing store is written only where the entry changed since the last
                    // load or save, unless dirty forces every write.
                    if (dirty || flags[i] != savedFlags[i]) {
                        rss.setRecord(recNum + 1, b, 0, b.length);
                    }
                } else {
                    rss.addRecord(b, 0, b.length);
                }

                // Updated even when nothing was written, so the next save compares against what
                // the store holds.
                savedFlags[i] = flags[i];
                recNum++;

                Dialog.dismissIf((recNum << 8) / (flags.length + values.length), true);
            }

            for (int i = 0; i < values.length; i++) {
                byte[] b = FontLayout.intToBytes(values[i]);

                if (numRecords != 0) {
                    if (dirty || values[i] != savedValues[i]) {
                        rss.setRecord(recNum + 1, b, 0, b.length);
                    }
                } else {
                    rss.addRecord(b, 0, b.length);
                }

                savedValues[i] = values[i];
                recNum++;

                Dialog.dismissIf((recNum << 8) / (flags.length + values.length), true);
            }

            rss.closeRecordStore();
            rss = null;

            // Cleared only after every record has been handled; an exception leaves it as it was
            // for the next attempt.
            dirty = false;

        } catch (Exception e) {
            closeAfterFailure(rss);
            Main.showError("Setup.writeSettings: " + e.toString());
        }

        // Runs on success and failure alike, after the progress calls above.
        Dialog.tick();
    }

    /**
     * Accepts only the indexes of the profile arrays. The layout is one name record, then the
     * values, then the flags. Returns false for a bad index, a wrong record count or an exception.
     * A missing store resets the profile.
     */
    public static final boolean loadProfile(int index) {
        if (index < 0 || index >= playerNames.length) {
            return false;
        }

        try {
            if (SaveData.storeExists(SaveData.RS_PROFILE_STORE_BASE + index)) {
                RecordStore rss = RecordStore.openRecordStore(storeNames[SaveData.RS_PROFILE_STORE_BASE + index], false);
                int numRecords = rss.getNumRecords();
                int offset = 0;

                // Check number of records:
                if (numRecords != (1 + profileValues[index].length + profileFlags[index].length)) {
                    rss.closeRecordStore();
                    rss = null;
                    return false;
                }

                // The stored bytes only choose between two fixed names; getRecord returns null for
                // a zero-length record, which saveProfile writes when the name is null or empty.
                byte[] b = rss.getRecord(offset + 1);
                if (b != null) {
                    playerNames[index] = "玩家";

                } else {
                    playerNames[index] = "rms error";
                }
                offset++;

                // Here progress divides by the store's actual record count, which the check above
                // has fixed at 27.
                Dialog.dismissIf((offset << 8) / numRecords, true);

                for (int i = 0; i < profileValues[index].length; i++) {
                    profileValues[index][i] = FontLayout.bytesToInt(rss.getRecord(offset + 1));
                    offset++;
                    Dialog.dismissIf((offset << 8) / numRecords, true);
                }

                for (int i = 0; i < profileFlags[index].length; i++) {
                    b = rss.getRecord(offset + 1);
                    profileFlags[index][i] = (b[0] != 0);
                    offset++;
                    Dialog.dismissIf((offset << 8) / numRecords, true);
                }

                Dialog.tick();

                rss.closeRecordStore();
                rss = null;

                return true;
            }
            // A missing store resets the profile in memory and still returns false.
            resetProfile(index);

        } catch (Exception e) {
            Main.showError("Setup.readProfile: " + e.toString());
        }

        return false;
    }

    public static final void saveProfile(int index) {
        if (index >= 0 && index < playerNames.length) {
            RecordStore rss = null;
            try {

                // Profile index 0 uses storeNames[2].
                rss = RecordStore.openRecordStore(storeNames[SaveData.RS_PROFILE_STORE_BASE + index], true);
                int numRecords = rss.getNumRecords();
                int recordCount = 1 + profileValues[index].length + profileFlags[index].length;
                int offset = 0;

                // Check number of records:

                if (numRecords != 0 && numRecords != recordCount) {
                    rss.closeRecordStore();
                    rss = null;
                    RecordStore.deleteRecordStore(storeNames[SaveData.RS_PROFILE_STORE_BASE + index]);
                    rss = RecordStore.openRecordStore(storeNames[SaveData.RS_PROFILE_STORE_BASE + index], true);
                    numRecords = 0;
                }

                // A null name is saved as an empty, zero-length record.
                if (playerNames[index] == null) {
                    playerNames[index] = "";
                }
                byte[] b = playerNames[index].getBytes();
                // Unlike saveSettings, every record is rewritten on each save, with no change
                // check.
                if (numRecords != 0) {
                    rss.setRecord(offset + 1, b, 0, b.length);
                } else {
                    rss.addRecord(b, 0, b.length);
                }
                offset++;

                Dialog.dismissIf((offset << 8) / recordCount, true);

                for (int i = 0; i < profileValues[index].length; i++) {
                    b = FontLayout.intToBytes(profileValues[index][i]);
                    if (numRecords != 0) {
                        rss.setRecord(offset + 1, b, 0, b.length);
                    } else {
                        rss.addRecord(b, 0, b.length);
                    }
                    offset++;
                    Dialog.dismissIf((offset << 8) / recordCount, true);
                }

                for (int i = 0; i < profileFlags[index].length; i++) {
                    b = new byte[1];
                    b[0] = (byte) (profileFlags[index][i] ? 1 : 0);

                    if (numRecords != 0) {
                        rss.setRecord(offset + 1, b, 0, b.length);
                    } else {
                        rss.addRecord(b, 0, b.length);
                    }
                    offset++;
                    Dialog.dismissIf((offset << 8) / recordCount, true);
                }

                rss.closeRecordStore();
                rss = null;

            } catch (Exception e) {
                closeAfterFailure(rss);
                Main.showError("Setup.writeProfile: " + e.toString());
            }
        }

        Dialog.tick();
    }

    /**
     * A write that failed partway leaves its store open; this closes it, if it is still open.
     */
    private static void closeAfterFailure(RecordStore rss) {
        try {
            if (rss != null) {
                rss.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }

    public static final void resetProfile(int index) {
        // Out-of-range indexes are ignored.
        if (index >= playerNames.length || index < 0) {
            return;
        }

        for (int i = 0; i < profileValues[index].length; i++) {
            profileValues[index][i] = defaultProfileValues[i];
        }
        for (int i = 0; i < profileFlags[index].length; i++) {
            // Every profile flag defaults to false.
            profileFlags[index][i] = false;
        }

        playerNames[index] = "玩家";
    }

    /**
     * Profile i lives in storeNames[RS_PROFILE_STORE_BASE + i]; storeNames[0] is the settings
     * store.
     */
    public static final int RS_PROFILE_STORE_BASE = 2;
}
