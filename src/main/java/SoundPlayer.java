/*
 * Plays looping MIDI tracks from the jar, with one Player per entry of tracks. init creates,
 * realizes and prefetches each player ahead of play. play and stop index players and playing by
 * track number, and they skip any player whose creation failed. volume is kept so that play can
 * apply it again after each start.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * One looping player per track. Failures of the device are printed.
 */
public final class SoundPlayer {

		private static final String tracks[] = { "/sound/0.mid" };

		private Player players[] = new Player[tracks.length];

		public boolean playing[] = new boolean[tracks.length];

		private int volume = 100;

		public final void init() {
			for (int i = 0; i < tracks.length; i++) {
				try {
					players[i] = Manager.createPlayer(getClass()
						.getResourceAsStream(tracks[i]), "audio/midi");
					players[i].realize();
					players[i].prefetch();
				} catch (Exception e) {
					System.out.println(new StringBuffer("sound init: ").append(e).toString());
				}
			}
		}

		public final void play(int i) {
			playing[i] = true;
			try {
				if (players[i] != null) {
					// -1 repeats the track until stop is called.
					players[i].setLoopCount(-1);
					players[i].start();
					setVolume(volume);
				}
			} catch (Exception e) {
				System.out.println(new StringBuffer("sound play: ").append(e).toString());
			}
		}

		/**
		 * clear drops the playing flag; hideNotify keeps it so that showNotify can resume.
		 */
		public final void stop(int i, boolean clear) {
			if (clear) {
				playing[i] = false;
			}
			try {
				if (players[i] != null) {
					players[i].stop();
				}
			} catch (Exception e) {
				System.out.println(new StringBuffer("sound stop: ").append(e).toString());
			}
		}

		public final void setVolume(int v) {
			// The level is stored even when no player exists, so a later play still applies it.
			// VolumeControl takes levels 0 to 100.
			volume = v;
			for (int i = 0; i < players.length; i++) {
				try {
					if (players[i] != null) {
						VolumeControl vc = (VolumeControl) players[i].getControl("VolumeControl");
						if (vc != null) {
							vc.setLevel(v);
						}
					}
				} catch (Exception e) {
					System.out.println(new StringBuffer("sound volume: ").append(e).toString());
				}
			}
		}
}
