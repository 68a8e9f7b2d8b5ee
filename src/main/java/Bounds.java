/*
 * Holds a source rectangle inside an image chosen by imageIndex (-1 until read) plus a draw
 * offset; readFrom fills it from seven shorts and toRect places it at a screen position.
 */
import java.io.DataInputStream;

final class Bounds {
    short imageIndex;
    short height;
    short offsetX = 0;
    short offsetY = 0;
    short srcX;
    short srcY;
    short width;

    public Bounds() {
        this.srcX = 0;
        this.srcY = 0;
        this.width = 0;
        this.height = 0;
        this.imageIndex = -1;
    }

    public final void readFrom(DataInputStream stream) {
        try {
            this.offsetX = stream.readShort();
            this.offsetY = stream.readShort();
            this.srcX = stream.readShort();
            this.srcY = stream.readShort();
            this.width = stream.readShort();
            this.height = stream.readShort();
            this.imageIndex = stream.readShort();
        } catch (Exception e) {
        }
    }

    /**
     * With offset (2,3) and size 10x4 at (100,50) this returns Rect(102, 53, 112, 57).
     */
    public final Rect toRect(int x, int y) {
        return new Rect(this.offsetX + x, this.offsetY + y, this.offsetX + this.width + x, this.offsetY + this.height + y);
    }
}
