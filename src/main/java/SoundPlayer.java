/*
 * Wraps one MIDP media Player that is built from a class-path resource and realized in the
 * constructor. play() starts it looping when sound is not muted, and stop() halts it and rewinds
 * it. If the player fails to load, player stays null, and both methods check for null before using
 * it.
 */
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer
{
	public Player player;

	public SoundPlayer( String resourceName, String type )
	{
		player = createPlayer( resourceName, type );
	}

	private Player createPlayer( String name, String type )
	{
		Player newPlayer = null;
		try
		{
			newPlayer = Manager.createPlayer(
					this.getClass().getResourceAsStream( name ), type );
			newPlayer.realize();
		}
		catch ( MediaException e )
		{
		}
		catch ( IOException e )
		{

		}
		// Null when createPlayer or realize threw; the exceptions are swallowed, so the caller
		// only sees a null player.
		return newPlayer;
	}

	public final void play()
	{
		// Starts only while muted is false and the player is not already started; loops
		// endlessly at full volume.
		if ( !CardGameCanvas.muted && player != null
				&& player.getState() != Player.STARTED )
		{
			setVolume( 100 );
			try
			{
				player.setLoopCount( -1 );
				player.start();
			}
			catch ( MediaException e )
			{

			}
		}
	}

	public final void stop()
	{
		// A player that is only prefetched is left alone; any other state gets stopped.
		if ( player != null && player.getState() != Player.PREFETCHED )
		{
			try
			{
				player.stop();
				// Rewinding means the next play() starts from the beginning rather than resuming.
				player.setMediaTime( 0 );
			}
			catch ( MediaException e )
			{

			}
		}
	}

	private void setVolume( int level )
	{
		VolumeControl volumeControl = (VolumeControl) player
				.getControl( "VolumeControl" );
		volumeControl.setLevel( level );
	}
}
