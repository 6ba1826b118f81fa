/*
 * Starts the game as a MIDlet and owns its sound. The constructor builds and initialises a Game
 * and makes it the current screen. Static tables hold three song and six effect resources, each
 * with one Player slot. loadSongs and loadEffects fill the slots, the play methods start a slot by
 * index, and the release methods close and empty the slots so a later load rebuilds them. Sound
 * failures are swallowed, so a resource that cannot be opened leaves its slot null and playing it
 * does nothing.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

import com.vlm.redstar.client.ui.Slot;

public class Mid extends MIDlet {
	public static Game game;
	public static Display display;
	static String[] songPaths = new String[3];
	static Player[] songPlayers = new Player[3];
	static String[] effectPaths;
	static Player[] effectPlayers;
	// 1 marks a WAV effect, anything else a MIDI one
	static byte[] effectFormats;
	public boolean isPaused = false;

	static {
		songPaths[0] = "/song2.mid";
		songPaths[1] = "/song1.mid";
		songPaths[2] = "/victory.mid";

		for (byte i = 0; i < 3; i++) {
			songPlayers[i] = null;
		}
		final byte j = 6;
		Mid.effectPaths = new String[j];
		Mid.effectPlayers = new Player[j];
		Mid.effectFormats = new byte[j];
		Mid.effectPaths[0] = "/jump sound effect.mid";
		Mid.effectPaths[1] = "/water spray sound effect.wav";
		Mid.effectPaths[2] = "/axe door sound effect.mid";
		Mid.effectPaths[3] = "/burn sound effect.mid";
		Mid.effectPaths[4] = "/death theme.mid";
		Mid.effectPaths[5] = "/in game success effect.mid";
		Mid.effectFormats[0] = 0;
		Mid.effectFormats[1] = 1;
		Mid.effectFormats[2] = 0;
		Mid.effectFormats[3] = 0;
		Mid.effectFormats[4] = 0;
		Mid.effectFormats[5] = 0;
		for (byte i = 0; i < j; i++) {
			Mid.effectPlayers[i] = null;
		}
	}

	public Mid() {
		game = new Game(this);
		game.init();
		display = Display.getDisplay(this);
		display.setCurrent(game);
	}

	public void startApp() {
	}

	public void pauseApp() {
	}

	/**
	 * Game.shutdown runs first; the static game reference is dropped only when destruction is
	 * unconditional.
	 */
	public void destroyApp(final boolean unconditional) {
		try {
			game.shutdown();
			if (unconditional) {
				releaseGame();
			}
			notifyDestroyed();
		} catch (Throwable t) {
		}
	}

	public static void releaseGame() {
		try {
			game = null;
			System.gc();
		} catch (Throwable t) {
		}
	}

	static Image loadImage(final String resName) {
		Image image = null;
		try {
			image = Image.createImage(resName);
		} catch (Exception e) {
		}
		return image;
	}

	/**
	 * Only one song plays at a time. All songs are stopped before the lookup, so asking for a
	 * track whose player failed to load still silences the music.
	 */
	static void playSong(final byte track, final int loopCount) {
		if (Slot.soundEnabled) {
			if (track < 3) {
				stopSongs();
				if (songPlayers[track] == null) {
					return;
				}
				Player player;
				player = songPlayers[track];

				try {
					player.setLoopCount(loopCount);
					player.start();
				} catch (Throwable t) {
				}
			}
		}
	}

	/**
	 * When nothing is playing, any effect starts. Otherwise only effects 3 to 5 cut in, by
	 * stopping all effects first. For example, effect 0 during effect 3 is dropped, while effect 4
	 * during effect 0 stops it and starts.
	 */
	static void playEffect(final byte effect) {
		if (Slot.soundEnabled) {
			if (effect < 6) {
				if (effectPlayers[effect] == null) {
					return;
				}
				final Player player = effectPlayers[effect];

				try {
					if (!anyPlaying(effectPlayers)) {
						player.setLoopCount(1);
						player.start();
						return;
					}
					if (isLongEffect(effect)) {
						stopEffects();
						player.setLoopCount(1);
						player.start();
					}
				} catch (Throwable t) {
				}
			}
		}
	}

	static boolean anyPlaying(final Player[] players) {
		for (int i = 0; i < players.length; i++) {
			if (players[i] != null && players[i].getState() == Player.STARTED) {
				return true;
			}
		}
		return false;
	}

	static boolean isLongEffect(final byte effect) {
		switch (effect) {
		case 3:
		case 4:
		case 5:
			return true;
		default:
			return false;
		}
	}

	/**
	 * Slot 0 serves as the loaded marker. If its creation failed it stays null, so the next call
	 * tries all three songs again.
	 */
	static void loadSongs() {
		try {
			if (songPlayers[0] != null) {
				return;
			}
			for (byte i = 0; i < 3; i++) {
				songPlayers[i] = createPlayer(songPaths[i], true);
			}
		} catch (Throwable t) {
		}
	}

	/**
	 * Only entry 1 has format 1, so it alone is created as WAV; the other five are created as
	 * MIDI.
	 */
	static void loadEffects() {
		try {
			if (effectPlayers[0] != null) {
				return;
			}
			for (byte i = 0; i < 6; i++) {
				effectPlayers[i] = createPlayer(
						effectPaths[i],
						effectFormats[i] != 1);
			}
		} catch (Throwable t) {
		}
	}

	public static void releaseSongs() {
		try {
			releasePlayers(songPlayers);
			System.gc();
		} catch (Throwable t) {
		}
	}

	public static void releaseEffects() {
		try {
			releasePlayers(effectPlayers);
			System.gc();
		} catch (Throwable t) {
		}
	}

	/**
	 * Each player is deallocated before it is closed, and each slot is set to null so the next
	 * load call creates fresh players.
	 */
	private static void releasePlayers(final Player[] players) {
		for (int i = 0; i < players.length; i++) {
			final Player player = players[i];
			if (player != null) {
				// A closed player is not released again, but its slot is still cleared.
				if (player.getState() != Player.CLOSED) {
					player.deallocate();
					player.close();
				}
				players[i] = null;
			}
		}
	}

	/**
	 * realize and prefetch run here so that a later start finds its resources already acquired.
	 * WAV players also get level 30 on the 0 to 100 VolumeControl scale.
	 */
	private static Player createPlayer(final String loc, final boolean isMIDI) {
		Player player = null;
		InputStream is;
		try {
			is = new Object().getClass().getResourceAsStream(loc);
			player = Manager.createPlayer(is, isMIDI ? "audio/midi"
					: "audio/x-wav");
			player.realize();
			player.prefetch();
			if (!isMIDI) {
				final VolumeControl vc = (VolumeControl) player
						.getControl("VolumeControl");
				vc.setLevel(30);
			}
		} catch (Throwable t) {
			// A partly built player is closed before null is returned, so it does not keep media
			// resources.
			if (player != null) {
				player.close();
			}
			player = null;
		}
		return player;
	}

	static void stopSongs() {
		stopPlayers(songPlayers);
	}

	static void stopEffects() {
		stopPlayers(effectPlayers);
	}

	private static void stopPlayers(final Player[] players) {
		for (int i = 0; i < players.length; i++) {
			stopPlayer(players[i]);
		}
	}

	/**
	 * Closed players are skipped because stop is not allowed on a player in the CLOSED state.
	 */
	private static void stopPlayer(final Player player) {
		if (player != null) {
			try {
				if (player.getState() != Player.CLOSED) {
					player.stop();
				}
			} catch (Throwable t) {
			}
		}
	}

	/**
	 * Uses the display set by the constructor, so it needs a constructed Mid; the Slot flag turns
	 * vibration off without the caller checking it.
	 */
	static void vibrate(final int duration) {
		if (!Slot.vibrationEnabled) {
			return;
		}
		display.vibrate(duration);
	}
}
