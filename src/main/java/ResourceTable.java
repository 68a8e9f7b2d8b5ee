/*
 * Holds image names read by load and caches the images lazily. loadImage creates each image from
 * /res/ plus its name on first use and returns true while it is cached. clearImages drops the
 * cache so later calls reload. load also reads offsetX and offsetY after the names.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

final class ResourceTable {

    Image[] images = null;
    private byte count = 0;
    private String[] names = null;
    public short offsetX = 0;
    public short offsetY = 0;
    GameCanvas owner = null;

    public ResourceTable() {
    }

    public final void clearImages() {
        for ( int i = 0; i < count; ++i ) {
            images[i] = null;
        }
    }

    public final void load( DataInputStream dis ) {
        byte[] name = new byte[24];
        try {
            count = dis.readByte();
            names = new String[count];
            images = new Image[count];
            for ( int i = 0; i < count; ++i ) {
                // Each name sits in a 24-byte slot ended by a zero: bytes are read up to the first
                // zero and the rest of the slot is skipped, so "a.png" reads 6 bytes and skips 18.
                for( int j = 0; j < 24; ++j ) {
                	name[j] = dis.readByte();
                	if( name[j] != 0 ) {
                		continue;
                	}
                    names[i] = new String( name, 0, j );
                    dis.skip( 23-j );
                    break;
                }
            }
            offsetX = dis.readShort();
            offsetY = dis.readShort();
        } catch ( Exception exception ) {
        }
    }

    public final boolean loadImage( int i ) {
        if ( i < 0 || i >= count ) {
            return false;
        }
        if ( images[i] != null ) {
            return true;
        }
        try {
            images[i] = Image.createImage("/res/" + names[i]);
        } catch ( Exception e ) {
        }

        if ( images[i] != null ) {
            return true;
        }
        return false;
    }
}
