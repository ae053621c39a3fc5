import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class GloftCHUK extends MIDlet
{
  public static final long _id = -1L;
  private GameCore game;
  static GloftCHUK instance;
  public static boolean demoRunning;
  public static String exitUrl;
  private SmsWrapperCanvas wrapper;
  
  public static GloftCHUK getInstance() {
	return instance;
  }

  public GloftCHUK() {
	  //Define object
	 instance = this;
  }

  public void startApp() throws MIDletStateChangeException {
    // The game is built or shown only while play is allowed (unlocked, or the demo is running);
    // otherwise the trial wrapper takes the display, on every start and resume.
    if (!SmsWrapperCanvas.isAppUnlocked()) {
      if (wrapper == null) wrapper = new SmsWrapperCanvas();
      wrapper.showOnDisplay();
    } else if (game == null) game = new GameCore();
    else game.showDisplay();
  }
  public void pauseApp(){}
  
  public void destroyApp(boolean paramBoolean) {
	// Only a URL longer than two characters is opened; any failure is ignored so shutdown and
	// notifyDestroyed still run.
	if ((exitUrl != null) && (exitUrl.length() > 2))
	{
	  try
	  {
		platformRequest(exitUrl);
	  }
	  catch (Exception localException) {}
	}
	GameCore.shutdownGame();
	notifyDestroyed();
  }
}
