/*
 * Persists a fixed set of game counters and settings as one record of 18 big-endian ints in a
 * record store. load fills the static fields from the newest record; when the store is empty it
 * zeroes them and writes a first record. save writes the same fields in the same order over
 * recordId, then closes the store and clears the reference. The write and read order must stay
 * identical, because the record holds no names or lengths.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class SaveStore {
	public static RecordStore store;
	/**
	 * Id of the record that holds the save: load sets it and save passes it to setRecord.
	 */
	public static int recordId;
	public static int kills;
	public static int deaths;
	public static int ammo;
	public static int health;
	public static int weaponLevel;
	public static int unlocked;
	public static int stage;
	public static int timeLeft;
	public static int hits;
	public static int misses;
	public static int bonus;
	public static int combo;
	public static int maxCombo;
	public static int highScore;
	public static int gamesPlayed;
	public static int difficulty;
	public static int soundOn;
	public static int saveVersion;

	static {
		SaveStore.store = null;
		SaveStore.recordId = 0;
		SaveStore.kills = 0;
		SaveStore.deaths = 0;
		SaveStore.ammo = 0;
		SaveStore.health = 0;
		SaveStore.weaponLevel = 0;
		SaveStore.unlocked = 0;
		SaveStore.stage = 0;
		SaveStore.timeLeft = 0;
		SaveStore.hits = 0;
		SaveStore.misses = 0;
		SaveStore.bonus = 0;
		SaveStore.combo = 0;
		SaveStore.maxCombo = 0;
		SaveStore.highScore = 0;
		SaveStore.gamesPlayed = 0;
	}

	/**
	 * With no open store, the fields are only zeroed and nothing is read or written.
	 */
	public static final void load() {
		Object o = null;
		if (SaveStore.store == null) {
			reset();
			return;
		}
		try {
			// On first run the zeroed fields are written as a new record, and its id is kept for
			// later saves.
			if (SaveStore.store.getNumRecords() == 0) {
				reset();
				final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
				final DataOutputStream dataOutputStream = new DataOutputStream(
						byteArrayOutputStream);
				try {
					dataOutputStream.writeInt(SaveStore.saveVersion);
					dataOutputStream.writeInt(SaveStore.difficulty);
					dataOutputStream.writeInt(SaveStore.soundOn);
					dataOutputStream.writeInt(SaveStore.kills);
					dataOutputStream.writeInt(SaveStore.deaths);
					dataOutputStream.writeInt(SaveStore.ammo);
					dataOutputStream.writeInt(SaveStore.health);
					dataOutputStream.writeInt(SaveStore.weaponLevel);
					dataOutputStream.writeInt(SaveStore.unlocked);
					dataOutputStream.writeInt(SaveStore.stage);
					dataOutputStream.writeInt(SaveStore.timeLeft);
					dataOutputStream.writeInt(SaveStore.hits);
					dataOutputStream.writeInt(SaveStore.misses);
					dataOutputStream.writeInt(SaveStore.bonus);
					dataOutputStream.writeInt(SaveStore.combo);
					dataOutputStream.writeInt(SaveStore.maxCombo);
					dataOutputStream.writeInt(SaveStore.highScore);
					dataOutputStream.writeInt(SaveStore.gamesPlayed);
				} catch (Exception ex) {
				}
				final byte[] byteArray = byteArrayOutputStream.toByteArray();
				SaveStore.recordId = SaveStore.store.addRecord(byteArray, 0,
						byteArray.length);
				return;
			}
			// the save lives in the most recently added record
			SaveStore.recordId = SaveStore.store.getNextRecordID();
			if (SaveStore.recordId > 0) {
				--SaveStore.recordId;
			}
			final byte[] record;
			if ((record = SaveStore.store.getRecord(SaveStore.recordId)) != null) {
				final DataInputStream dataInputStream = new DataInputStream(
						new ByteArrayInputStream(record));
				// Reads follow save's write order. A shorter record throws EOFException, which is
				// caught below; fields read before it keep their new values and the rest keep
				// their old ones.
				SaveStore.saveVersion = dataInputStream.readInt();
				SaveStore.difficulty = dataInputStream.readInt();
				SaveStore.soundOn = dataInputStream.readInt();
				SaveStore.kills = dataInputStream.readInt();
				SaveStore.deaths = dataInputStream.readInt();
				SaveStore.ammo = dataInputStream.readInt();
				SaveStore.health = dataInputStream.readInt();
				SaveStore.weaponLevel = dataInputStream.readInt();
				SaveStore.unlocked = dataInputStream.readInt();
				SaveStore.stage = dataInputStream.readInt();
				SaveStore.timeLeft = dataInputStream.readInt();
				SaveStore.hits = dataInputStream.readInt();
				SaveStore.misses = dataInputStream.readInt();
				SaveStore.bonus = dataInputStream.readInt();
				SaveStore.combo = dataInputStream.readInt();
				SaveStore.maxCombo = dataInputStream.readInt();
				SaveStore.highScore = dataInputStream.readInt();
				SaveStore.gamesPlayed = dataInputStream.readInt();
				return;
			}
			// getRecord returns null for a record with no data, and that case falls back to zeroed
			// fields.
			reset();
		} catch (Exception ex2) {
		}
	}

	/**
	 * Zeroes all 18 persisted fields; load uses it for an absent store, an empty store or a record
	 * with no data.
	 */
	public static final void reset() {
		SaveStore.saveVersion = 0;
		SaveStore.difficulty = 0;
		SaveStore.soundOn = 0;
		SaveStore.kills = 0;
		SaveStore.deaths = 0;
		SaveStore.ammo = 0;
		SaveStore.health = 0;
		SaveStore.weaponLevel = 0;
		SaveStore.unlocked = 0;
		SaveStore.stage = 0;
		SaveStore.timeLeft = 0;
		SaveStore.hits = 0;
		SaveStore.misses = 0;
		SaveStore.bonus = 0;
		SaveStore.combo = 0;
		SaveStore.maxCombo = 0;
		SaveStore.highScore = 0;
		SaveStore.gamesPlayed = 0;
	}

	public static final void save() {
		// Opens the named store when none is open; true asks the record store to create it if
		// missing.
		if (SaveStore.store == null) {
			try {
				SaveStore.store = RecordStore.openRecordStore("RoboShootSave",
						true);
			} catch (RecordStoreException ex) {
				ex.printStackTrace();
			}
		}
		final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		final DataOutputStream dataOutputStream = new DataOutputStream(
				byteArrayOutputStream);
		try {
			// This order must match load's reads and its first-record writer, so changing one
			// means changing all three.
			dataOutputStream.writeInt(SaveStore.saveVersion);
			dataOutputStream.writeInt(SaveStore.difficulty);
			dataOutputStream.writeInt(SaveStore.soundOn);
			dataOutputStream.writeInt(SaveStore.kills);
			dataOutputStream.writeInt(SaveStore.deaths);
			dataOutputStream.writeInt(SaveStore.ammo);
			dataOutputStream.writeInt(SaveStore.health);
			dataOutputStream.writeInt(SaveStore.weaponLevel);
			dataOutputStream.writeInt(SaveStore.unlocked);
			dataOutputStream.writeInt(SaveStore.stage);
			dataOutputStream.writeInt(SaveStore.timeLeft);
			dataOutputStream.writeInt(SaveStore.hits);
			dataOutputStream.writeInt(SaveStore.misses);
			dataOutputStream.writeInt(SaveStore.bonus);
			dataOutputStream.writeInt(SaveStore.combo);
			dataOutputStream.writeInt(SaveStore.maxCombo);
			dataOutputStream.writeInt(SaveStore.highScore);
			dataOutputStream.writeInt(SaveStore.gamesPlayed);
		} catch (Exception ex2) {
			ex2.printStackTrace();
		}
		final byte[] byteArray = byteArrayOutputStream.toByteArray();
		try {
			// Overwrites the record that load found or created, so recordId has to come from an
			// earlier load.
			SaveStore.store.setRecord(SaveStore.recordId, byteArray, 0,
					byteArray.length);
		} catch (RecordStoreException ex3) {
			ex3.printStackTrace();
		}
		try {
			// The store is closed after each save and the reference cleared, so the next save
			// opens it again.
			SaveStore.store.closeRecordStore();
		} catch (Exception ex4) {
		}
		SaveStore.store = null;
	}
}
