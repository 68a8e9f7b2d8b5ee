/*
 * Builds the six-short frame records that the actors and Vehicle animate. createFrame stores its
 * three arguments in indices 0 to 2, sets index 3 to 1 and sets indices 4 and 5 to 0. resetFrame
 * restores indices 3 and 4 to those starting values. load reads frame groups into groups from a
 * stream.
 */
import java.io.DataInputStream;

final class SpriteLoader {

    public FrameSet[] groups = null;
    public byte count;

    public SpriteLoader() {
        count = 0;
    }

    /**
     * A signed count byte, then per group a duration byte, a frame count byte and that many Bounds.
     * A failure inside one group is swallowed and reading continues from the current stream
     * position.
     */
    public final void load( DataInputStream dis ) {
        try {
            count = dis.readByte();
            // A negative count makes this allocation throw, so load returns with count set and
            // groups unchanged.
            groups = new FrameSet[count];
            for ( short i = 0; i < count; ++i ) {
                groups[i] = new FrameSet();
                FrameSet group = groups[i];
                try {
                    group.duration = dis.readByte();
                    group.count = dis.readByte();
                    group.frames = new Bounds[group.count];
                    for ( short j = 0; j < group.count; ++j ) {
                        group.frames[j] = new Bounds();
                        group.frames[j].readFrom(dis);
                    }
                } catch ( Exception e ) {
                }
            }

        } catch ( Exception exception ) {
            return;
        }
    }

    static short[] createFrame( int sequence, int offsetFlag, int mode ) {
        short[] frame = new short[6];
        frame[0] = (short) sequence;
        frame[1] = (short) offsetFlag;
        frame[2] = (short) mode;
        frame[3] = 1;
        frame[4] = 0;
        frame[5] = 0;
        return frame;
    }

    /**
     * Same result as createFrame(sequence, 0, 1).
     */
    static short[] createDefaultFrame( int sequence ) {
        short[] frame = new short[6];
        frame[0] = (short) sequence;
        frame[1] = 0;
        frame[2] = 1;
        frame[3] = 1;
        frame[4] = 0;
        frame[5] = 0;
        return frame;
    }

    /**
     * Indices 0 to 2 and 5 keep their values.
     */
    static void resetFrame( short[] f ) {
        f[4] = 0;
        f[3] = 1;
    }
}
