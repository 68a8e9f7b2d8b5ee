/*
 * Base class for modal screens. run makes the screen current, calls update once per game.baseSpeed
 * milliseconds and repaints until a subclass sets finished. It then restores the previous screen
 * and returns exitCode. While pauseState is 2 or phase is 1, the loop only sleeps. The input
 * helpers read the 21 entries of game.keyStates.
 */
import javax.microedition.lcdui.Graphics;

public abstract class Screen {
	
	public GameCanvas game;
	public int exitCode;
	public boolean attached;
	public boolean finished;
	private long lastTick;

	public Screen() {
		exitCode = 0;
	}

	public final void repaint( Rect rect ) {
		game.addDirtyRect( rect );
	}

	public final void repaintRegion( int i, int j, int k, int l ) {
		game.addDirtyArea( i, j, k, l );
	}

	public final void invalidate( Rect rect ) {
		game.addRedrawRect( rect );
	}

	public void onExit() {
	}

	public final void clearInputs() {
		for ( int i = 0; i < 21; i++ ) {
		    game.keyStates[i] = 0;
		}
	}

	public final boolean hasInput() {
		for ( int i = 0; i < 21; i++ ) {
			if ( game.keyStates[i] != 0 ) {
				return true;
			}
		}
		return false;
	}

	public final boolean isPressed( int btn ) {
		return game.takeKeyPress( btn );
	}

	public final boolean wasPressed( int btn ) {
		// The non-short-circuit | always calls takeKeyPress, even when bit 0 is already set.
		return (game.keyStates[btn] & 1) != 0 | game.takeKeyPress(btn);
	}

	public final void attach( GameCanvas owner ) {
		attached = false;
		game = owner;
	}

	public void onEnter() {
	}

	public void paint( Graphics g ) {
	}

	public void update() {
	}

	public final int run() {
		// Starting lastTick at minus baseSpeed lets the first update run without waiting.
		lastTick = -game.baseSpeed;
		onEnter();
		clearInputs();
		Screen parent = game.currentScreen;
		game.currentScreen = this;
		game.fullRedraw = true;
		attached = true;
		while ( true ) {
			if ( game.pauseState == 2 || game.phase == 1 ) {
				try {
					Thread.sleep( 1L );
				} catch ( Exception _e ) {
				}
				continue;
			}
			long tick = System.currentTimeMillis();
			// Until baseSpeed milliseconds have passed since the last update, it calls
			// repaintAndWait(false) and sleeps 1 ms per pass.
			while ( (tick - lastTick) < game.baseSpeed ) {
				game.repaintAndWait( false );
				try {
					Thread.sleep( 1L );
				} catch ( Exception _e ) {
				}
				tick = System.currentTimeMillis();
			}
			lastTick = tick;
			update();
			if ( !finished ) {
				game.repaintAndWait( true );
				continue;
			}
			break;
		}
		onExit();
		clearInputs();
		game.currentScreen = parent;
		game.fullRedraw = true;
		return exitCode;
	}
}
