/*
 * Caches media Players by resource path and plays them in a loop. play looks up or loads /res plus
 * the name, marks it as looping and starts it with an endless loop count unless some player is
 * already started. stop and stopAll halt playback and clear loop marks. toggleSound mutes by
 * stopping everything and, on unmute, restarts the first marked player found. releaseAll closes
 * and forgets all players. The arrays hold one slot whatever maxCount is.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundPlayer {

    private Player[] players;
    private boolean[] loopFlags;
    private String[] sourceNames;
    boolean enabled;
    private boolean ready;

    public SoundPlayer( int maxCount ) {
        enabled = true;
        players = new Player[1];
        sourceNames = new String[1];
        loopFlags = new boolean[1];
        int count = maxCount;
        while ( count-- > 0 ) {
            loopFlags[0] = false;
        }
        ready = true;
    }

    private int loadPlayer( String sourcePath ) {
        int index = players.length;
        // A path already cached is never loaded a second time; play calls findPlayer before this.
        if ( findPlayer( sourcePath ) >= 0 ) return -1;
        // search a free slot from the end
        do {
            if ( index-- <= 0 ) return -1;
        } while ( sourceNames[index] != null || players[index] != null );
        InputStream inputStream = null;
        try {
            inputStream = getClass()
                    .getResourceAsStream( sourcePath );
            if ( inputStream == null ) return -1;
            // The last four characters, in lower case, pick the media type. A path shorter than
            // four characters throws. Any other extension leaves the player null, so realize
            // throws. Both cases end in -1.
            String ext = sourcePath.substring( sourcePath.length() - 4,
                    sourcePath.length() );
            ext = ext.toLowerCase();
            if ( ext.compareTo( ".mid" ) == 0 )
                players[index] = Manager.createPlayer(
                        inputStream, "audio/midi" );
            else if ( ext.compareTo( ".wav" ) == 0 )
                players[index] = Manager.createPlayer(
                        inputStream, "audio/x-wav" );
            players[index].realize();
            players[index].prefetch();
        } catch ( Exception e ) {
            try {
                inputStream.close();
            } catch ( Exception e2 ) {
            }
            players[index] = null;
            sourceNames[index] = null;
            return -1;
        }
        // The name is recorded only after realize and prefetch succeed.
        sourceNames[index] = sourcePath;
        return index;
    }

    public final void releaseAll() {
        int index = 0;
        // stopAll(true) clears the loop marks before the players are closed.
        stopAll( true );
        for ( index = players.length; index-- > 0; ) {
            if ( players[index] != null ) {
                players[index].close();
                players[index] = null;
            }
            if ( sourceNames[index] != null )
                sourceNames[index] = null;
        }
    }

    public final boolean play( String filename, int repeats ) {
        int index = findPlayer( "/res" + filename );
        if ( index == -1 ) {
            index = loadPlayer( "/res" + filename );
            if ( index == -1 ) return false;
        }
        // The loop mark is set even while sound is off, so toggleSound starts this player when
        // sound comes back.
        loopFlags[index] = true;
        if ( !enabled ) return false;
        // ready is never cleared in this class. Any STARTED player blocks a new start.
        if ( ready ) {
            int j = 0;
            for ( j = players.length; j-- > 0; ) {
                if ( players[j] != null && sourceNames[j] != null
                        && players[j].getState() == Player.STARTED ) {
                    return false;
                }
            }
        }
        if ( players[index].getState() == Player.STARTED ) return false;
        try {
            // A loop count of -1 repeats without end.
            players[index].setLoopCount( -1 );
            players[index].start();
            return true;
        } catch ( Exception e ) {
            return false;
        }
    }

    private int findPlayer( String filename ) {
        int index = 0;
        // Names match only by exact string equality.
        for ( index = players.length; index-- > 0; )
            if ( sourceNames[index] != null
                    && sourceNames[index].compareTo( filename ) == 0 )
                return index;

        return -1;
    }

    public final boolean stop( String filename ) {
        int index = findPlayer( "/res" + filename );
        if ( index < 0 ) return false;
        if ( players[index] == null ) return false;
        // Only a player that is not PREFETCHED is stopped.
        if ( players[index].getState() != Player.PREFETCHED ) {
            try {
                players[index].stop();
            } catch ( Exception e ) {
                return false;
            }
        }
        // A failed stop returns before this line, keeping the loop mark, so unmuting would restart
        // that player.
        loopFlags[index] = false;
        return true;
    }

    /**
     * When clearLoops is true, loop flags are cleared so toggleSound will not restart them. Muting
     * passes false to keep them.
     */
    private void stopAll( boolean clearLoops ) {
        int index = 0;
        for ( index = players.length; index-- > 0; ) {
            if ( players[index] == null ) continue;
            try {
                players[index].stop();
            } catch ( Exception e ) {
            }
            if ( clearLoops ) loopFlags[index] = false;
        }
    }

    public final boolean toggleSound() {
        int i = 0;
        enabled = !enabled;
        if ( enabled ) {
            for ( i = players.length; i-- > 0; ) {
                if ( players[i] != null && loopFlags[i] ) {
                    try {
                        players[i].setLoopCount( -1 );
                        players[i].prefetch();
                        players[i].start();
                    } catch ( Exception e ) {
                    }
                    // Because ready is true, the method returns after the first marked player, so
                    // at most one player restarts.
                    if ( ready ) return enabled;
                }
            }

        } else {
            stopAll( false );
        }
        return enabled;
    }
}
