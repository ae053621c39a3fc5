import javax.microedition.midlet.MIDlet;

public class GloftCHUK extends MIDlet
{
  public static final long _id = -1L;
  private GameMain game;
  private static GloftCHUK instance;
  public static String exitUrl;
  
  public static GloftCHUK getInstance() {
	return instance;
  }

  public GloftCHUK() {
	  //Define object
	 instance = this;
     game = new GameMain();    
  }

  public void startApp() {
    game.start();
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
	GameMain.shutdown();
	notifyDestroyed();
  }
}
