/*
 * Reads one message from /res plus the file name: first a short count, then UTF strings read in
 * order up to msgIndex. It splits the chosen string at each newline and drops text after the last
 * newline, so "A\nB\n" gives two lines and "A\nB" gives one. An index at or past the count, or any
 * read failure, returns null.
 */
import java.io.DataInputStream;

public final class MessageLoader {

    public String title;

    public MessageLoader() {
        title = "TigerFight";
    }

    public final String[] loadMessages( String filename, int msgIndex ) {
        String line = "";
        String lines[] = null;
        DataInputStream dis = null;
        try {
            java.io.InputStream is = getClass().getResourceAsStream( "/res" + filename );
            dis = new DataInputStream( is );
            int i = dis.readShort();
            if ( msgIndex >= i ) {
                dis.close();
                return null;
            }
            for ( i = 0; i <= msgIndex; ++i ) {
                line = dis.readUTF();
            }
            dis.close();
            int s = 0;
            for ( i = 0; (s = line.indexOf( '\n', s )) != -1; ++i ) {
                s++;
            }
            lines = new String[i];
            i = s = 0;
            int k = 0;
            while ( (s = line.indexOf( '\n', s )) != -1 ) {
                lines[k] = line.substring( i, s );
                i = ++s;
                k++;
            }
        } catch ( Exception exception ) {
            try {
                dis.close();
            } catch ( Exception e ) {
            }
            return null;
        }
        return lines;
    }
}
