/*
 * A polling worker plays sounds whose state lives in SoundManager: callers set pendingIndex, and
 * run, while state is 1 and no stop is requested, takes and clears that index and plays it,
 * otherwise sleeping 1 ms. playSound reuses a cached player or builds one from the stream and its
 * MIME type. It then plays it once at full volume and records which sound is active.
 */
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer implements Runnable{

	/* Play */
	private static void playSound(int aIndex)
	{
	    try
	    {
			if (SoundManager.players[aIndex] != null)
	        {
				
	        	((VolumeControl)((Controllable)SoundManager.players[aIndex]).getControl("VolumeControl")).setLevel(100);
	            SoundManager.players[aIndex].setLoopCount(1);
	            SoundManager.players[aIndex].start();
	        }
	        else {
	            // The stream is reset to its mark before a new player reads it.
	            SoundManager.streams[aIndex].reset();
	            SoundManager.players[aIndex] = Manager.createPlayer(SoundManager.streams[aIndex], SoundManager.mimeTypes[SoundManager.typeIndices[aIndex]]);
	            SoundManager.players[aIndex].realize();
	            SoundManager.players[aIndex].prefetch();

	            ((VolumeControl)((Controllable)SoundManager.players[aIndex]).getControl("VolumeControl")).setLevel(100);
	            SoundManager.players[aIndex].setLoopCount(1);
	            SoundManager.players[aIndex].start();
	        }

			// Looping sounds go in playingIndex; one-shot sounds record startedIndex and their
			// start time.
			if (SoundManager.isLooping(aIndex))
				SoundManager.playingIndex = aIndex;
			else
	        {
				SoundManager.startedIndex = aIndex;
				SoundManager.lastStartTime = System.currentTimeMillis();
	        }
	    } catch (Exception lEx)
	    {
			// On any failure both indices become -1, so no sound counts as active.
			SoundManager.playingIndex = SoundManager.startedIndex = -1;
	    }
	}

	public final void run() {
		while (!SoundManager.stopRequested && (SoundManager.state == 1)) 
	        {
			int lIndex = pendingIndex;
			if (lIndex >= 0)
			{
				pendingIndex = -1;
				playSound(lIndex);
				
			}
			else
				try {
		            Thread.sleep(1);
		        } catch (Exception lEx) { }
		}
	}

	public static int pendingIndex = -1;
	
}
