/*
 * Plays MIDI music through the Mobile Media API, with all state held in static fields. The
 * constructor gives each track name a ".mid" suffix when that resource exists and ".unknown"
 * otherwise, so it must run before play. play maps the requested number through
 * PacmanCanvas.trackConfig. A higher-volume track that is still playing is left running; otherwise
 * the player is replaced when the track changes.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

final class MusicPlayer {
	public static boolean enabled = true;
	private static boolean muted = false;
	private static Player player;
	private static String[] tracks;
	private static int currentTrack = -1;
	private static int trackCount;
	private static int midiCount;
	private static int unknownCount;
	private static boolean singleTrack;
	public MusicPlayer(String[] tracks) {
		this.tracks = tracks;
		this.trackCount = tracks.length;
		this.midiCount = 0;
		this.unknownCount = 0;
		for (int i = 0; i < trackCount; i++) {
			if (ResourceLoader.exists(this.tracks[i] +".mid")) {
				this.tracks[i] = this.tracks[i] +".mid";
				++midiCount;
			} else
			{
				this.tracks[i] = this.tracks[i] +".unknown";
				++unknownCount;
			}
		}
        // Each track resolves to exactly one of the two suffixes, so this holds only when exactly
        // one track was found as ".mid".
        if (midiCount==1 && (trackCount-unknownCount)==1)
        {
			singleTrack=true;
		}
	}
	public static void clearUnused() {
		try {
			for (int i = 0; i < trackCount; i++) {
				// A slot is disabled with -1 only when its sound resource is missing and its
				// trackConfig entry still maps to itself.
				if ((ResourceLoader.exists(PacmanCanvas.sounds[i])) || (PacmanCanvas.trackConfig[i] != i))
					continue;
				PacmanCanvas.trackConfig[i] = -1;
			}
		}
		catch (Exception e)
        {
		}
	}
	public static void play(int track) {
		byte newTrack = PacmanCanvas.trackConfig[track];
		if ((!enabled) || (newTrack == -1))
			return;
		if (muted) {
			setVolume(0);
		}
		try {
			// A started track keeps playing when its volume entry is greater than the one for the
			// mapped new track, so a quieter request cannot interrupt it.
			if ((player != null) && (player.getState() == Player.STARTED) && (currentTrack != -1) &&
					(PacmanCanvas.volume[currentTrack] > PacmanCanvas.volume[PacmanCanvas.trackConfig[newTrack]]))
				return;
			if (newTrack != currentTrack) {
				if (player != null) {
					player.stop();
					player.deallocate();
				}
				InputStream tis;
				// When the "s.pk2" resource exists, track bytes come from
				// ResourceLoader.readBytes; otherwise they are read directly from the JAR root.
				if (ResourceLoader.exists("s.pk2")) {
					tis = new ByteArrayInputStream(ResourceLoader.readBytes(tracks[newTrack]));
				} else
				tis = new Object().getClass().getResourceAsStream("/" + tracks[newTrack]);
				player = Manager.createPlayer(tis, "audio/midi");
				player.realize();
				// A loop entry of 0 sets a loop count of -1, which in MMAPI repeats forever; any
				// other value plays the track once.
				player.setLoopCount(PacmanCanvas.loop[newTrack] == 0 ? -1 : 1);
 				setVolume(PacmanCanvas.musicVolume);
			}
			// start also runs when the track is unchanged, which resumes the existing player.
			player.start();
			currentTrack = newTrack;
		} catch (Exception e) {
        }
	}
	public static void stop(int unconditionally) {
		// With a single track, any non-zero argument leaves the music running, and only 0 stops
		// it.
		if (singleTrack && (unconditionally != 0))
			return;
		try {
			if ((player != null) && (player.getState() == Player.STARTED)) {
				player.stop();
				player.deallocate();
			}
			// Clearing currentTrack forces the next play to build a new player, even for the same
			// track.
			currentTrack = -1;
		} catch (Exception e) {
        }
	}
	private static void setVolume(int volume) {
		if (volume == 0)
			muted = true;
		else
			muted = false;
		try {
			if (player != null) {
				VolumeControl vc = (VolumeControl)player.getControl("javax.microedition.media.control.VolumeControl");
				// VolumeControl levels run from 0 to 100.
				vc.setLevel(volume);
			}
		} catch (Exception e) {
        }
	}
}
