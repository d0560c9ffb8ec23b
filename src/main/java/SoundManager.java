import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Plays preloaded sound resources on a single channel.  Each sound is
 * accessed by its index.
 */
public final class SoundManager
{
	private static final String[]	mimeTypes = { "audio/midi", "audio/x-wav" };

	private int channelCount;				// sound only on one channel
	private byte[] soundFlags;								// per-sound flags; bit 0 selects the channel

	private Player[] players;							// there is one player per sound resource
	private boolean enabled = true;

	private boolean loaded;									// have samples been loaded into memory yet

	private int[] volumes;
	private Player[] activePlayers;			// one active player per channel
	private int[] channelSounds;								// tells which sound is playing on each channel (or -1 if none)


	public SoundManager(int channelCount)
	{
		// The channelCount argument is ignored; there is always one channel.
		this.channelCount = 1;

		volumes = new int[this.channelCount];
		activePlayers = new Player[this.channelCount];
		channelSounds = new int[this.channelCount];
		
		int i = 0;
		while(i < this.channelCount)
		{
			volumes[i] = 100;
			channelSounds[i] = -1;
		    i++;
		}
	}
	
	private Player createPlayer(Player p, String resourcePath, int mimeIndex)
	{
		try
		{		
			p = Manager.createPlayer(this.getClass().getResourceAsStream(resourcePath), mimeTypes[mimeIndex]);
        	p.realize();
		}
		catch (Throwable e) 
    	{
			if (p != null)
				p.close();
			
			return null;
		}
		
		return p;
		
	}

	/**
	 * Loads the sound resources into players, releasing previously loaded ones first.
	 * @param resourcePaths the resource names
	 * @param mimeTypeIndexes index into the mime types per resource
	 * @param soundFlags per-sound flags
	 */
	public final boolean load(String[] resourcePaths, byte[] mimeTypeIndexes,byte[] soundFlags)
	{
		if (loaded) {
			for (int i = 0; i < this.soundFlags.length; i++) {
				// Bit 0 of a sound's flags picks its channel among those that exist.
				int channel = (this.soundFlags[i] & 1) % channelCount;
					if (channelSounds[channel] == i) {
					channelSounds[channel] = -1;
					stopChannel(channel);
				}
				// A player that failed to load is null, because createPlayer returns null on failure.
				if (players[i] != null) {
					players[i].close();
				}
				players[i] = null;
			}
			this.soundFlags = null;
			loaded = false;
		}

		this.soundFlags = soundFlags;
		players = new Player[resourcePaths.length];

		for (int i = 0; i < resourcePaths.length; i++) {
			players[i] = createPlayer(players[i], resourcePaths[i], mimeTypeIndexes[i]);
		}

		loaded = true;

		return true;
	}

	public final boolean play(int soundIndex, int loops)
	{
		if (enabled && loaded)
		{
			// Returns at once if anything is playing on channel 0, so a second sound never
			// interrupts the first.
			if (activePlayers[0] != null)
			{
				if (activePlayers[0].getState() == Player.STARTED)
				{
					return true;
				}
			}
			
			int channel = (soundFlags[soundIndex] & 1) % channelCount;
		
			// A volume of zero counts as success without playing anything.
			if (volumes[channel] == 0) 
			{
				return true;
			}
			
			if(channelSounds[channel] != soundIndex)
			{
				stopChannel(channel); // stop sound currently playing on this channel and use this one
			    activePlayers[channel] = players[soundIndex]; // use this preloaded player to play this sound
			}
			else
			{
				try
				{
					activePlayers[channel].stop();
					// Rewinding the same sound with setMediaTime restarts it rather than creating
					// a new player.
					activePlayers[channel].setMediaTime(-1);
				}
				catch (Throwable error) {}
			}

			if (activePlayers[channel] == null) 
			{
				return false;
			}

			activePlayers[channel].setLoopCount(loops);

			try 
			{
				activePlayers[channel].prefetch();
				VolumeControl vc = (VolumeControl) activePlayers[channel].getControl("VolumeControl");
				if (vc != null) 
				{
					vc.setLevel(volumes[channel]);
				}
				
				activePlayers[channel].start();
			} 
			catch (Throwable error) 
			{
				// When prefetch or start fails, the channel is marked idle and false is returned.
				channelSounds[channel] = -1;
				return false;
			}

			channelSounds[channel] = soundIndex;
			
			return true;
		}

		// Returns true even when sound is disabled or not yet loaded.
		return true;
	}

	/**
	 * Stops all sounds.
	 */
	public final void stopAll()
	{
		for (int channel = 0; channel < channelCount; channel++)
			stopChannel(channel);
	}

	
	private void stopChannel(int channel)
	{
		if (activePlayers[channel] == null) 
		{
			return;
		}      

		try
		{
			int state;
			// Only a prefetched or started player is stopped; the player is not closed, so it can
			// be used again.
			if ((state = activePlayers[channel].getState()) == Player.PREFETCHED || state == Player.STARTED)
				activePlayers[channel].stop();
		}
	        	catch (Throwable error) {}

        	activePlayers[channel] = null;
        	channelSounds[channel] = -1;		
	}

	public final void setEnabled(boolean enabled)
	{
	    this.enabled = enabled;
	    if (!enabled) 
	    {
	    	stopAll();
	    }
	}

	public final boolean isEnabled()
	{
	    return enabled;
	}

	// always applies to the single channel 0
	public final void setVolume(int channel, int level)
	{
        if (level < 0) 
        {
        	level = 0;
        } 
        else if (level > 100) 
        {
        	level = 100;
        }
        // Clamps the level to 0..100; a level of 0 stops the sound that is playing.
        volumes[0] = level;

        Player p = activePlayers[0];
       
        if (p != null && p.getState() == Player.STARTED) 
        {
        	if (level != 0) 
        	{
        		VolumeControl vc = (VolumeControl) p.getControl("VolumeControl");
        		if (vc != null)
        		{
        			vc.setLevel(volumes[0]);
        		}
        	} 
        	else 
        	{
          		stopChannel(0);
        	}
        }
	}
}
