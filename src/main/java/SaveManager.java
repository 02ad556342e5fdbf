/*
 * Persists the ranking and the saved game in two MIDP record stores, "rank" and "game", each
 * holding its whole payload as one record. read and write open a store by name, creating it when
 * absent, touch only record id 1, and close it in finally. The public methods build or parse that
 * payload with Data streams over byte arrays. The format has no tags, so each load method must
 * read fields in exactly the order its save method writes them, and one added or reordered field
 * shifts every later value.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * Record stores: "rank" keeps the ranking, "game" the progress of the saved game. Each holds
 * one record.
 */
public final class SaveManager {

		/**
		 * Returns the first record's bytes; it returns null when the store is empty or when
		 * opening or reading fails. MIDP numbers the first record of a store 1.
		 */
		private static byte[] read(String name) {
			RecordStore rs = null;
			try {
				rs = RecordStore.openRecordStore(name, true);
				if (rs.getNumRecords() > 0) {
					return rs.getRecord(1);
				}
			} catch (Exception e) {
				System.out.println(new StringBuffer("read ").append(name)
					.append(": ").append(e).toString());
			} finally {
				close(rs);
			}
			return null;
		}

		/**
		 * Overwrites record 1 once it exists and adds it otherwise, so repeated saves replace one
		 * record instead of appending. A failure is only printed, and the data is not stored.
		 */
		private static void write(String name, byte[] data) {
			RecordStore rs = null;
			try {
				rs = RecordStore.openRecordStore(name, true);
				if (rs.getNumRecords() > 0) {
					rs.setRecord(1, data, 0, data.length);
				} else {
					rs.addRecord(data, 0, data.length);
				}
			} catch (Exception e) {
				System.out.println(new StringBuffer("write ").append(name)
					.append(": ").append(e).toString());
			} finally {
				close(rs);
			}
		}

		/**
		 * rs is null when openRecordStore itself threw.
		 */
		private static void close(RecordStore rs) {
			try {
				if (rs != null) {
					rs.closeRecordStore();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * Reads the ranking at start: savedCount, the score pairs, the names and savedScores.
		 */
		public static final void load() {
			byte[] data = read("rank");
			if (data == null) {
				return;
			}
			try {
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
				GameCanvas.savedCount = in.readInt();
				for (int i = 0; i < GameCanvas.rankScores.length; i++) {
					GameCanvas.rankScores[i] = in.readInt();
				}
				int n = in.readInt();
				// A count of 0 stands for no names, matching the 0 that saveRanking writes for a
				// null array.
				GameCanvas.rankNames = n == 0 ? null : new String[n];
				for (int i = 0; i < n; i++) {
					GameCanvas.rankNames[i] = in.readUTF();
				}
				for (int i = 0; i < GameCanvas.savedScores.length; i++) {
					GameCanvas.savedScores[i] = in.readInt();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		public static final void saveRanking() {
			try {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				DataOutputStream out = new DataOutputStream(bytes);
				out.writeInt(GameCanvas.savedCount);
				for (int i = 0; i < GameCanvas.rankScores.length; i++) {
					out.writeInt(GameCanvas.rankScores[i]);
				}
				String[] names = GameCanvas.rankNames;
				out.writeInt(names == null ? 0 : names.length);
				for (int i = 0; names != null && i < names.length; i++) {
					out.writeUTF(names[i]);
				}
				for (int i = 0; i < GameCanvas.savedScores.length; i++) {
					out.writeInt(GameCanvas.savedScores[i]);
				}
				write("rank", bytes.toByteArray());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		public static final void saveGame() {
			try {
				PlayerData p = GameCanvas.player;
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				DataOutputStream out = new DataOutputStream(bytes);
				// These are fourteen ints in a fixed order, and loadGame reads them back in the
				// same order, so both lists must change together.
				int values[] = { GameCanvas.chapter, GameCanvas.section,
					GameCanvas.unlockedChapters, GameCanvas.lives,
					GameCanvas.roleIndex, p.level, p.exp, p.maxExp, p.hp, p.maxHp,
					p.skill, p.power, p.score, p.gold };
				for (int i = 0; i < values.length; i++) {
					out.writeInt(values[i]);
				}
				for (int i = 0; i < GameCanvas.bagCounts.length; i++) {
					out.writeInt(GameCanvas.bagCounts[i]);
				}
				write("game", bytes.toByteArray());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * Restores what saveGame wrote. Returns false when there is no saved game.
		 */
		public static final boolean loadGame() {
			byte[] data = read("game");
			if (data == null) {
				return false;
			}
			try {
				PlayerData p = GameCanvas.player;
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
				GameCanvas.chapter = in.readInt();
				GameCanvas.section = in.readInt();
				GameCanvas.unlockedChapters = in.readInt();
				GameCanvas.lives = in.readInt();
				GameCanvas.roleIndex = in.readInt();
				// init and setRole run before the stats are read, so the saved level, hp and the
				// rest replace what they set. Fields not in the save keep what init and the role
				// give them.
				p.init();
				p.setRole(GameCanvas.roleIndex);
				p.level = in.readInt();
				p.exp = in.readInt();
				p.maxExp = in.readInt();
				p.hp = in.readInt();
				p.maxHp = in.readInt();
				p.skill = in.readInt();
				p.power = in.readInt();
				p.score = in.readInt();
				p.gold = in.readInt();
				for (int i = 0; i < GameCanvas.bagCounts.length; i++) {
					GameCanvas.bagCounts[i] = in.readInt();
				}
				return true;
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}
}
