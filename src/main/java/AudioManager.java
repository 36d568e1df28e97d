/*
 * Plays the game's music and sound effects through the mobile media API, keeping one Player per
 * track in static arrays. Constructing the object records the instance used to open resource
 * streams and runs a one-time setup. loadSet then creates and prefetches the players for one set,
 * and the play methods start one of them, gated by the sound setting. playingIndex marks the one
 * track currently treated as playing, and one volume formula feeds each VolumeControl. release
 * tears everything down so that a later construction can set up again.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class AudioManager
{
	private static AudioManager instance;
	/**
	 * The four track arrays run in parallel by index and must have equal length, which initialize
	 * checks. trackSets gives each track its load set: sets 0 to 4 hold one music file each, and
	 * set 5 holds all five effects. trackGroups picks both the MIME type and the trackEnabled flag
	 * for a track.
	 */
	private static final String[] trackNames = { "title.mid", "inGame01.mid", "inGame02.mid", "inGame03.mid", "inGame04.mid", "pickup02.amr", "Explosion01.amr", "highBeep02.amr", "lowBeep01.amr", "missleShoot05.amr" };
	private static final int[] trackGroups = { 0, 0, 0, 0, 0, 2, 2, 2, 2, 2 };
	private static final int[] trackSets = new int[] { 0, 1, 2, 3, 4, 5, 5, 5, 5, 5 };
	private static final boolean[] trackLoops = new boolean[] { true, true, true, true, true, false, true, false, false, false };
	
	private static final String[] mimeTypes = new String[] { "audio/midi", "audio/x-wav", "audio/amr" };
	
	private static final boolean[] trackEnabled = new boolean[] { true, true, true };
	
	private static boolean initialized = false;
	/**
	 * volume is the user level on a 0 to 256 scale, set by setVolume, and mediaLevel is the level
	 * last passed to startPlayer. Both feed the device level (99 * volume * mediaLevel) >> 16, so
	 * 256 and 256 give 99.
	 */
	private static int volume = 256;
	private static int mediaLevel = 256;
	private static boolean loaded = false;
	/**
	 * Holds -1 when no set is loaded, so isLoaded(-1) answers true in that state.
	 */
	private static int loadedSet;
	private static int playingIndex;
	private static Player[] players = null;
	
	
	
	/**
	 * Volume control of the most recently started player, kept so setVolume can apply a change at
	 * once; stopCurrent clears it.
	 */
	private static VolumeControl vc;
	
	
	/**
	 * Runs once until release; the test player's failure is printed and does not stop
	 * initialization.
	 */
	private static void initialize() throws Exception
	{
		if( initialized )
			return;
		loadedSet = -1;
		
		if( (trackNames.length != trackGroups.length) || 
				(trackNames.length != trackSets.length) || 
				(trackNames.length != trackLoops.length) )	
			throw new Exception( "Incosistant audio resource arrays" );
		
		playingIndex = -1;
		initialized = true;
		loaded = false;
		
		players = new Player[trackNames.length];
		
		Player test = null;
		try
		{
			// Opens and releases a device MIDI player once; it is closed whenever it was created,
			// even if prefetch failed.
			test = Manager.createPlayer("device://midi");
			test.prefetch();
			test.deallocate();
		}
		catch( Exception e )
		{
			System.out.println("exception!");
		}
		if( test != null )
			test.close();
	}
	
	
	
	
	
	public static final void release() 
	{
		// Stopping, then unloading, then dropping the array lets each player be deallocated and
		// closed while the array still exists.
		stopCurrent();
		unloadSet();
		players = null;
		initialized = false;
	}
	
	
	
	public static final void loadSet( int set ) throws Exception
	{
		if( !initialized )
			throw new Exception( "KAudio not initialized" );
		
		System.out.println("load set: " + set);
		
		// Asking again for the set already loaded only stops the current track and keeps its
		// players.
		if( loaded ) 
		{
			if( loadedSet != set )
				unloadSet();
			else
			{
				stopCurrent();
				return;
			}
		}
		
		// Only tracks whose group is enabled count, so a set whose tracks are all disabled throws
		// below, as does an unknown set number.
		int found = 0;
		for( int i = 0; i < trackSets.length; ++i ) 
			if( trackSets[i] == set && trackEnabled[trackGroups[i]] )
				++found;
		
		if( found > 0 )
		{		
			loadedSet = set;
			
			for( int i = 0; i < trackNames.length; ++i ) 
			{
				if( (trackSets[i] == set) && trackEnabled[trackGroups[i]] )
				{
					System.out.println("load: " + trackNames[i]);
					
					Dialog.dismissIf( 128, true );
					
					// Resources are opened relative to the class of the constructed instance, so
					// the constructor must have run first.
					InputStream stream = instance.getClass().getResourceAsStream( trackNames[i] );
					
					System.out.println("created input stream to: " + trackNames[i]);
					Dialog.dismissIf( 256, true );
										
					
					players[i] = Manager.createPlayer(stream, mimeTypes[trackGroups[i]] );
					System.out.println("created player to: " + trackNames[i]);
					
					// Realizing and prefetching here moves the loading cost out of the moment a
					// track is started.
					players[i].realize();
					players[i].prefetch();
					
					Dialog.tick();
					
				}
			}
			loaded = true;
		}
		else
			throw new Exception( "Set " + set + " is empty" ); 
	}
	
	
	public static final void unloadSet() 
	{ 
		stopCurrent();
		
		// With no set loaded the loop is skipped, so calls after release do not read the cleared
		// array.
		if( loadedSet == -1 )
			return;
		
		for( int i = 0; i < players.length; ++i ) 
		{
			if( players[i] != null )
			{
				players[i].deallocate();
				players[i].close();
				players[i] = null;
			}
		}
		loadedSet = -1;	
		loaded = false;
	}
	
	
	/**
	 * Counts every track assigned to the set, enabled or not: set 5 gives 5 and set 0 gives 1.
	 */
	public static final int countTracks( int set )
	{
		int s = 0;
		for( int i = 0; i < trackSets.length; ++i ) 
			if( trackSets[i] == set )
				++s;
		return s;
	}
	
	
	public static final boolean isLoaded( int set )
	{
		System.out.println("isloaded?");
		
		if( loadedSet == set )
		{
			System.out.println("yep!");
			return true;
		}
		System.out.println("nope!");
		return false;
	}
	
	
	
	/**
	 * Returns true whether or not the track started.
	 */
	public static final boolean playTrack( int index, int level, boolean loop )
	{
		// flag 13 is the sound setting
		if( SaveData.flags[13] ) 
			startPlayer(index, level, loop);
		return true;
	}
	
	
	public static final void playTrackNow( int index, boolean loop )
	{
		playTrackIfEnabled(index, loop);
	}
	
	
	public static final void playTrackIfEnabled( int index, boolean loop )
	{
		if( SaveData.flags[13] )
			startPlayer(index, 256, loop);
	}
	
	
	
	public static final boolean startPlayer( int index, int vol, boolean loop )
	{
		System.out.println("KManager.isPaused: " + GameView.hiddenFlag);
		
		if( GameView.hiddenFlag )
			return false;
		
		if( !initialized || !loaded || index >= players.length || players[index] == null ) 
		{
			System.out.println("won't play!");
			return false;
		}
				
		// A looping track requested at or above the last level replaces whatever is playing. Any
		// other request leaves a track that is still STARTED alone and reports true without
		// starting.
		if( trackLoops[index] && vol >= mediaLevel ) 
			stopCurrent();
		else
		{			
			if( playingIndex != -1 )
				if( players[playingIndex].getState() == Player.STARTED )
					return true;
		}
		
		
		System.out.println("play!");
			
		
		if( players[index] != null )
		{
			try
			{

				mediaLevel = vol;

				// At volume 0 the product is 0, so nothing starts and no track is marked as
				// playing.
				if( (int) ((99L * volume * mediaLevel) >> 16) > 0 )
				{
					// A player that is neither realized nor prefetched is rebuilt from its
					// resource before use.
					if( players[index].getState() != Player.REALIZED && 
							players[index].getState() != Player.PREFETCHED )
					{					
						System.out.println("realized reload res");
						
						InputStream stream = instance.getClass().getResourceAsStream( trackNames[index] );
						players[index].close();
						players[index] = Manager.createPlayer(stream, mimeTypes[trackGroups[index]] );
						players[index].realize();
						players[index].prefetch();

						mediaLevel = vol;
						vc = (VolumeControl) players[index].getControl("VolumeControl");
						if( vc != null )
							vc.setLevel( (99 * volume * mediaLevel) >> 16 );
					}
					else
					{					
						mediaLevel = vol;
						vc = (VolumeControl) players[index].getControl("VolumeControl");
						if( vc != null )
							vc.setLevel( (99 * volume * mediaLevel) >> 16 );
					}
					// Rewinding first makes each start play from the beginning.
					players[index].setMediaTime(0);
					// loop repeats forever (-1); otherwise the track plays once.
					players[index].setLoopCount( loop?-1:1 );
					players[index].start();
					playingIndex = index;
				}
				else 
					playingIndex = -1;

			}
			catch (Exception e) {}
		}
		else
			playingIndex = -1;
		return true;
	}
	
	
	
	public static final void stopCurrent()
	{		
		if( playingIndex != -1 && players != null )
		{
			try 
			{
				System.out.println("stop current!");				
				if( players[playingIndex] != null )
					if( players[playingIndex].getState() == Player.STARTED )
					{
						players[playingIndex].stop();
						// Yields until the player has left the STARTED state, so callers that
						// unload or switch next find it stopped.
						while( players[playingIndex].getState() == Player.STARTED )
							Thread.yield();
					}
				playingIndex = -1;			
				vc = null;

			} 
			catch (Exception e) {}
		}
	}
	

	public static final void setVolume( int vol )
	{
		// Maps a 0 to 5 user scale onto 0 to 256 with clamping. For example 3 gives 768 / 5 = 153,
		// which is a device level of 59 at full mediaLevel, and 6 clamps to 256.
		int temp = (vol * 256 / 5);
		if( temp > 256 )
			volume = 256;
		else if( temp < 0 )
			volume = 0;
		else
			volume = temp;

		if( vc != null )
			vc.setLevel( (99 * volume * mediaLevel) >> 16 );
		
	}

	
	
	public AudioManager() throws Exception
	{
		// initialize runs only once until release clears the flag, so a second construction just
		// replaces instance.
		instance = this;
		initialize();
	}

	
	
}
