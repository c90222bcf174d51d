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
        canvas.state = 2;
        // Blocks until pending paints finish, so the new state is drawn before the renderer stops.
        canvas.serviceRepaints();
        canvas.renderer.running = false;
        canvas.renderer.stop();
        try
        {
            Thread.sleep( 2000 );
        }
        catch( Exception ex )
        {
        }
    }
    
}
