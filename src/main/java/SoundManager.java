/*
 * Loads MIDI music and WAV effects into realized, prefetched Players cached per file, and plays
 * music through one shared currentPlayer. Sound ids go through trackIndex: values below
 * midiFiles.length select a music slot, and larger values select an effect slot after subtracting
 * that length. initPlayers has to run before any load, unload or play, and ensurePlaying restarts
 * the track last recorded in GameState.currentMusicIndex.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class SoundManager implements PlayerListener {

	private static Player currentPlayer;
	
	private static boolean isStarted()
	{
		return currentPlayer != null && currentPlayer.getState() == Player.STARTED;
	}
	
	private static String midiFiles[] =
	{
		"title.mid",		//TITLE
		"london.mid",
		"cairo.mid",		//GAME
		"paris.mid",
		"sanfrancisco.mid",
		"shanghai.mid",
		"win.mid",
	};

	private static Player midiPlayers[];
	
	public static String sfxFiles[] =
	{
		"sfx_select.wav",			// 0
		"sfx_back.wav",				// 1
		"sfx_crash1.wav",			// 2
		"sfx_kudos.wav",			// 3
		"sfx_kudos_tick.wav",		// 4
		"sfx_countdown.wav"			// 5
	};
	
	private static boolean loopFlags[] = 
	{
		true,					// 0 - SOUND_TITLE
		true,					// 1 - SOUND_LONDON
		true,					// 2 - SOUND_CAIRO
		true,					// 3 - SOUND_PARIS
		true,					// 4 - SOUND_SANFRANCISCO
		true,					// 5 - SOUND_SHANGHAI
	 	true					// 6 - SOUND_WIN
	};
	
	/**
	 * Ids 6 and 7 share win.mid; id 10 maps to 7+2 = 9, which loadSound turns into effect slot 2,
	 * sfx_crash1.wav.
	 */
	private static int trackIndex[] =
	{
		0, 													// SOUND_TITLE 			0
		1, 													// SOUND_LONDON			1
		2, 													// SOUND_CAIRO			2
		3, 													// SOUND_PARIS			3
		4, 													// SOUND_SANFRANCISCO	4
		5, 													// SOUND_SHANGHAI		5
		6, 													// SOUND_WIN			6
		6, 													// SOUND_LOSE			7
		midiFiles.length + 0, 								// SOUND_SELECT			8
		midiFiles.length + 1, 								// SOUND_BACK			9
		midiFiles.length + 2, 								// SOUND_CRASH1			10
		midiFiles.length + 3, 								// SOUND_KUDOS			11
		midiFiles.length + 4, 								// SOUND_KUDOS_TICK		12
		midiFiles.length + 5								// SOUND_COUNTDOWN		13
	};
	
	private static Player sfxPlayers[];
	
	public static void initPlayers() 
	{
		midiPlayers = new Player[midiFiles.length];
		sfxPlayers = new Player[sfxFiles.length];
	}

	public static void loadSound(int i_sound) 
	{
		int i = trackIndex[i_sound];
		Player player = null;
		
		try
		{
			if(i < midiFiles.length)
			{
				// A cached Player is reused, so repeated loads return at once.
				if (midiPlayers[i] != null)
					return;
				player = Manager.createPlayer(new ByteArrayInputStream(ResourceLoader.readBytes(midiFiles[i])), "audio/midi");
				player.realize();
				player.prefetch();
				midiPlayers[i] = player;
			}
			else
			{
				// load wav sfx
				i -= midiFiles.length;
				if (sfxPlayers[i] != null)
					return;
				player = Manager.createPlayer(new ByteArrayInputStream(ResourceLoader.readBytes(sfxFiles[i])), "audio/x-wav");
				player.realize();
				player.prefetch();
				sfxPlayers[i] = player;
			}
		}
		catch(Exception ex)
		{
			// On failure the partly built Player is closed and the slot stays null.
			if (player != null)
				player.close();
		}
	}

	public static void unloadSound(int i_sound) 
	{
		int i = trackIndex[i_sound];
		
		try
		{
			if(i < midiFiles.length)
			{
				if (midiPlayers[i] != null)
				{
					midiPlayers[i].close();
					midiPlayers[i] = null;
				}
			}
			else
			{
				// unload wav sfx
				i -= midiFiles.length;
				if (sfxPlayers[i] == null)
					return;
				sfxPlayers[i].close();
				sfxPlayers[i] = null;
			}
		}
		catch(Exception ex) {}
	}

	public final void playerUpdate(Player player, String event, Object eventData) {}

	public final void playSound(int i_sound)
	{
		int i = trackIndex[i_sound];
		// Effect ids return here, so this method plays only music.
		if (i >= midiFiles.length) 
			return;

		if (midiPlayers[i] == null)
			return;

		// save current music index
		GameState.currentMusicIndex = loopFlags[i] ? i : -1;

		if (!GameState.musicEnabled || GameState.suspended)
			return;

		try
		{
			// stop previous player
			stopSound();

			// set up and start the new player
			currentPlayer = midiPlayers[i];
			// A loop count of -1 loops without end; since players are cached, the media time is
			// rewound so each play starts from the beginning.
			currentPlayer.setLoopCount(loopFlags[i] ? -1 : 1);
			currentPlayer.setMediaTime(0);
			
			VolumeControl v;
			// The control may be absent; the level is on the 0 to 100 scale.
			if ( (v = (VolumeControl)currentPlayer.getControl("VolumeControl")) != null)
				v.setLevel(60);

			currentPlayer.start();
		}
		catch(Exception ex) {}
	}

	public static void stopSound()
	{
		try
		{
			if (currentPlayer != null)
			{
				// The Player is only stopped, not closed, so it stays cached and prefetched for
				// reuse.
				currentPlayer.stop();
				currentPlayer = null;
			}
		}
		catch(Exception ex) {}
	}
	
	public final boolean ensurePlaying()
	{
		int i = GameState.currentMusicIndex;

		if (!GameState.musicEnabled || i == -1)
			return true;

		// Returns false only when a start was attempted and the Player is still not running, for
		// example while GameState.suspended makes playSound return early.
		if (!isStarted())
		{
			playSound(i);
			return isStarted();
		}
		return true;
	}
}
