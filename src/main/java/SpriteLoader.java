import java.io.DataInputStream;

final class SpriteLoader {

    public FrameSet[] groups = null;
    public byte count;

    public SpriteLoader() {
        count = 0;
    }

    /**
     * A signed count byte, then per group a layer byte, a frame count byte and that many Bounds. A
     * failure inside one group is swallowed and reading continues from the current stream
     * position.
     */
    public final void load( DataInputStream dis ) {
        try {
            count = dis.readByte();
            groups = new FrameSet[count];
            for ( short i = 0; i < count; ++i ) {
                groups[i] = new FrameSet();
                FrameSet group = groups[i];
                DataInputStream din = dis;
                try {
                    FrameSet f = group;
                    f.layer = din.readByte();
                    f.count = din.readByte();
                    f.frames = new Bounds[f.count];
                    for ( short j = 0; j < f.count; ++j ) {
                        f.frames[j] = new Bounds();
                        f.frames[j].readFrom(din);
                    }
                } catch ( Exception e ) {
                }
            }

        } catch ( Exception exception ) {
            return;
        }
    }

    /**
     * Layout: [0..2] the arguments, [3] 1, [4] and [5] 0. resetFrame restores [3] and [4].
     * createDefaultFrame(n) equals createFrame(n, 0, 1).
     */
    static short[] createFrame( int first, int second, int third ) {
        short[] idx = new short[6];
        idx[0] = (short) first;
        idx[1] = (short) second;
        idx[2] = (short) third;
        idx[3] = 1;
        idx[4] = 0;
        idx[5] = 0;
        return idx;
    }

    static short[] createDefaultFrame( int first ) {
        short[] idx = new short[6];
        idx[0] = (short) first;
        idx[1] = 0;
        idx[2] = 1;
        idx[3] = 1;
        idx[4] = 0;
        idx[5] = 0;
        return idx;
    }

    static void resetFrame( short[] f ) {
        f[4] = 0;
        f[3] = 1;
    }
}
