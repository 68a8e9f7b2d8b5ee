/*
 * MIDlet entry point that creates and starts one GameCanvas on the first startApp and toggles its
 * pause on pauseApp. On later startApp calls it toggles again only when pauseState is 2. quit runs
 * destroyApp and then notifyDestroyed.
 */
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class Main extends MIDlet {

    private GameCanvas game = null;
    
    public Main() {
    }

    protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
    }
    
    /**
     * Exit application
     */
    final void quit() {
        try {
            destroyApp( false );
            notifyDestroyed();
        } catch ( MIDletStateChangeException e ) {
        }
    }
    
    protected void pauseApp() {
        game.togglePause();
    }

    protected void startApp() throws MIDletStateChangeException {
        if ( game == null ) {
            game = new GameCanvas( this );
            game.startGame();
        } else if ( game.pauseState == 2 ) {
            game.togglePause();
        }
    }
}
