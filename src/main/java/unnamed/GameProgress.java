package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

// Préférences du joueur, compteurs de la partie et meilleurs scores
public final class GameProgress {

	/**
	 * The whole state is kept in record 1 of this store.
	 */
	private static final String STORE_NAME = "DBlocksDeluxe";

	public GameCanvas canvas;

	public int language = 0;
	public boolean firstStart = true;//True tant que la langue n'a pas été demandée
	public boolean soundOn = false;
	public boolean inProgress = false;

	public int difficulty = 1;//1 à 3
	public int stage = 1;//1 à 4
	public int score = 0;
	public int lines = 0;
	public int level = 1;
	public boolean levelCleared = false;

	//Meilleurs scores [difficulté][stage], -1 : aucun
	public int[][] highScores = {
		{ -1, -1, -1, -1 },
		{ -1, -1, -1, -1 },
		{ -1, -1, -1, -1 }
	};

	//Chargement des préférences, les valeurs par défaut restent au premier lancement
	public void load() {
		try {
			RecordStore store = RecordStore.openRecordStore(STORE_NAME, false);
			// A store that does not exist yet throws here, and the catch keeps every default.
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
			// Reads must follow the order save() writes: an int, two booleans, then 12 ints row by
			// row.
			language = in.readInt();
			soundOn = in.readBoolean();
			firstStart = in.readBoolean();
			for (int d = 0; d < highScores.length; d++)
				for (int s = 0; s < highScores[d].length; s++)
					highScores[d][s] = in.readInt();
			store.closeRecordStore();
		} catch (Exception e) {
			System.out.println("Pas de preferences : " + e);
		}
	}

	//Sauvegarde des préférences et des meilleurs scores
	public void save() {
		RecordStore store = null;
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeInt(language);
			out.writeBoolean(soundOn);
			out.writeBoolean(firstStart);
			for (int d = 0; d < highScores.length; d++)
				for (int s = 0; s < highScores[d].length; s++)
					out.writeInt(highScores[d][s]);
			byte[] data = bytes.toByteArray();

			store = RecordStore.openRecordStore(STORE_NAME, true);
			// The first save adds the record, which gets id 1 in a new store. Later saves
			// overwrite it.
			if (store.getNumRecords() == 0)
				store.addRecord(data, 0, data.length);
			else
				store.setRecord(1, data, 0, data.length);
			store.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
			// store is still null if openRecordStore failed; the inner catch swallows that too.
			try { store.closeRecordStore(); } catch (Exception e2) {}
		}
	}

	public void saveProgress() {
		save();
	}

	public void addScore(int points) {
		score += points;
	}

	//Un niveau toutes les 10 lignes
	public void addLines(int count) {
		lines += count;
		// level only rises: 9 lines give level 1 and 10 give level 2. Going from 0 to 25 lines
		// jumps straight to level 3 with one levelCleared.
		if (lines / 10 + 1 > level) {
			level = lines / 10 + 1;
			levelCleared = true;
		}
	}

	public void resetCounters() {
		score = 0;
		lines = 0;
		level = 1;
		levelCleared = false;
	}

	public void newGame() {
		inProgress = true;
	}

	//Reprise d'une partie : le score repart de zéro
	public void clearScores() {
		// Lines and level are kept.
		score = 0;
	}
}
