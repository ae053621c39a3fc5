/*
 * MIDlet lifecycle handler: startApp builds the sound manager on first call and starts audio,
 * pauseApp pauses it, and destroyApp may open a stored URL before releasing sounds.
 */
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet
{

	private SoundManager sound;

	private static GameMidlet current;

	public static String moreGamesUrl;

	public static GameMidlet getCurrent(){
		return current;
	}

	private boolean started = false;

	public void initialize(){
		// Repeated startApp calls, such as after a resume, skip setup so the existing sound
		// manager is reused.
		if(started)
			return;
		started = true;
		
		current = this;

		sound = new SoundManager();
	}

	public GameMidlet(){
	}

	public void startApp(){
		initialize();
		sound.startAll();
	}


	public void pauseApp(){
		SoundManager.pauseAll();
	
	}

	public void destroyApp(boolean unconditional){

		if(moreGamesUrl != null && moreGamesUrl.length() > 2)
			try{
				platformRequest(moreGamesUrl);
			} catch(Exception ex) { } 	

		SoundManager.releaseAll();
		
		notifyDestroyed();
		
	}

}
