/*
 * Plays one MIDI resource at a time through a single shared Player. play closes whatever is
 * loaded, records the new id and loop count, loads the file, reapplies the stored volume and
 * starts it. currentId is the shared flag that setVolume, pause, resume and release check before
 * touching player, and -1 means nothing is loaded.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class Controller {

	public static byte TRACK_0 = 0;
	public static byte TRACK_1 = 1;
	public static byte TRACK_2 = 2;
	public static byte TRACK_3 = 3;
	public static byte TRACK_4 = 4;
	public static byte TRACK_5 = 5;
	private static Player player;
	static int currentId = -1;
	private static int currentLoops = -1;
	static int volume = 60;

	/**
	 * Track 3 loads "/mid/3.mid". On failure the error is printed, player keeps its previous
	 * reference and currentId goes back to -1, so a later play of the track tries again.
	 */
	private static void loadTrack(int trackId, int loops) {
		String resourcePath = "/mid/" + trackId + ".mid";
		InputStream resourceStream = Controller.class.getResourceAsStream(
				resourcePath);

		try {
			player = Manager.createPlayer(resourceStream, "audio/midi");
			player.realize();
			player.prefetch();
			player.setLoopCount(loops);
		} catch (Exception e) {
			e.printStackTrace();
			currentId = -1;
		}

	}

	/**
	 * Clamps into 0 to 100, so 130 stores 100 and -5 stores 0; the level is kept even with nothing
	 * loaded, and play applies it to the next track.
	 */
	public static void setVolume(int vol) {
		volume = vol;
		volume = Math.max(0, volume);
		volume = Math.min(100, volume);
		if (currentId != -1) {
			VolumeControl vc = (VolumeControl) player
					.getControl("VolumeControl");
			vc.setLevel(volume);
		}
	}

	public static void play(int trackId, int loops) {

		// Asking for the track already playing leaves it running rather than restarting it.
		if (trackId == -1 || trackId == currentId) {
			return;
		}

		if (currentId != -1) {
			closeCurrent();
		}

		currentId = trackId;
		currentLoops = loops;

		loadTrack(trackId, loops);
		try {
			setVolume(volume);

			player.start();
		} catch (Exception exception) {
		}
	}

	private static void closeCurrent() {
		try {
			player.close();
		} catch (Exception exception) {
		}
	}

	public static void release() {
		if (currentId == -1) {
			return;
		}

		// currentId is cleared only when close returns normally.
		try {
			player.close();
			currentId = -1;
		} catch (Exception exception) {
		}
	}

	public static void pause() {
		if (currentId == -1) {
			return;
		}

		try {
			player.stop();
		} catch (Exception exception) {
		}
	}

	public static void resume() {
		if (currentId == -1) {
			return;
		}

		try {
			player.start();
		} catch (Exception exception) {
		}
	}
}
