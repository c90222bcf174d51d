import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class MainMidlet extends MIDlet
{
    
    public static MainMidlet instance = null;

    public static Display display = null;

    public static GameCanvas canvas = null;

    /**
     * Setup runs here, not in startApp, which may run again after pauseApp, so only one render
     * thread is ever started.
     */
    public MainMidlet()
    {
        instance = this;
        // Game-Server, a JAD attribute, points the first server at another host[:port].
        String host = getAppProperty( "Game-Server" );
        if( host != null )
        {
            GameCanvas.serverHosts[0] = host;
        }
        // Game-Proxy points the proxy of the 使用代理 box (useProxy) at another host:port.
        String proxy = getAppProperty( "Game-Proxy" );
        if( proxy != null )
        {
            Downloader.proxyHost = proxy;
        }
        display = Display.getDisplay( this );
        canvas = new GameCanvas( 3, 0 );
        Thread renderThread = new Thread( canvas );
        renderThread.start();
        display.setCurrent( canvas );
    }
    
    protected final void startApp() throws MIDletStateChangeException
    {
    }
    
    protected final void pauseApp()
    {
    }
    
    protected final void destroyApp( boolean unconditional ) throws MIDletStateChangeException
    {
        canvas.currentState = 2;
        // Blocks until pending paints finish, so the new state is drawn before the downloader stops.
        canvas.serviceRepaints();
        canvas.network.running = false;
        canvas.network.wakeUp();
        try
        {
            Thread.sleep( 2000 );
        }
        catch( Exception ex )
        {
        }
    }
    
}
