import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

final class AnimationPlayer {

    // === FIELDS ===

    // Sequences of Frames that compose the animation
    public SpriteLoader[] sequences;

    // Number of sequences in the animation
    public byte sequenceCount = 0;

    // Reference to the Resource loaded
    public ResourceTable resources;

    // === CONSTRUCTOR ===

    // Default constructor
    public AnimationPlayer() {
        sequences = null;
        resources = null;
    }

    // === METHODS ===

    // data: [0] sequence, [1] offset flag, [2] mode flags, [3] changed flag, [4] current group, [5] tick counter
    public final void paint(int posX, int posY, Graphics g, short[] data) {
        SpriteLoader curAnim = sequences[data[0]];
        int posY2 = posY; // Needs to copy because we modify it
        int posX2 = posX;

        // Adjust X,Y position
        if (data[1] != 0)
        {
            posX2 -= resources.offsetX;
            posY2 -= resources.offsetY;
        }

        // Draw
        FrameSet curSet = curAnim.groups[ data[4] ];
        // Passes the changed flag before it is cleared below.
        curSet.drawFrames( posX2, posY2, resources, g, data[3] != 0);

        // Clear the changed flag once drawn
        data[3] = 0;

        // One frame animation?
        if (curAnim.count <= 1) return;

        // Frozen mode: no advance
        if ((data[2] & 8) != 0) return;

        // Update the frame counter
        if (resources.owner.isRefreshing)
            data[5]++;

        // Has the current group been shown long enough?
        if (curSet.duration >= data[5]) return;
        // A group stays for duration+1 counted ticks; with duration 2, ticks 1 and 2 keep it and tick 3
        // advances.
        data[5] = 0; // Reset

        // Step backwards or forwards
        if ((data[2] & 2) != 0) data[4]--;
        else data[4]++;

        // Wrap around ?
        if ((data[2] & 4) != 0)
        {

            // Wrapping only checks -1 and count, so it relies on steps of exactly one.
            if (data[4] == -1) data[4] = (byte) (curAnim.count - 1);
            else if (data[4] == curAnim.count) data[4] = 0;

            data[3] = 1; // Flag updated
        } else // Clamp at both ends
        {
            // Clamping leaves the changed flag at 0 on an end group, which isDone relies on.
            if (data[4] < 0) data[4] = 0;
            else if (data[4] >= curAnim.count)
                data[4] = (byte) (curAnim.count - 1);
            else
                data[3] = 1; // Flag updated
        }
    }

    public final boolean isDone(short[] data) {
        SpriteLoader curAnim = sequences[data[0]];

        // Is the animation wrapping around ?
        if ((data[2] & 4) == 0) {
            // Forward: done on the last group once its time is up
            if ((data[2] & 1) != 0) {
                // Reaching the last group is not enough: the counter must equal duration, its final
                // tick before the clamp resets it to 0.
                if (data[4] == curAnim.count - 1 && data[3] == 0) {
                    if (curAnim.groups[ data[4] ].duration == data[5]) {
                        return true;
                    }
                }
            }
            // Backward: done on the first group
            else if ((data[2] & 2) != 0) {
                // Backward play ends on reaching group 0, without waiting out that group's time.
                if (data[4] == 0 && data[3] == 0) {
                    return true;
                }
            }
            // Frozen mode counts as done
            else if ((data[2] & 8) != 0) {
                return true;
            }
        }

        // No end occured
        return false;
    }

    public final void load(String filename, GameCanvas owner) {
        try {
            DataInputStream in = new DataInputStream( getClass().getResourceAsStream("/res" + filename));

            // Create, attach and load the external resource
            resources = new ResourceTable();
            // The resource table is read first, then the sequence count and sequences from the
            // same stream.
            resources.load(in);
            resources.owner = owner;

            // Sequence count
            sequenceCount = in.readByte(); // 1-byte

            // Create the sequence array
            if (sequenceCount > 0) {
                sequences = new SpriteLoader[sequenceCount];

                // Read each sequence
                for (short i = 0; i < sequenceCount; i++) {
                    sequences[i] = new SpriteLoader();
                    sequences[i].load(in);
                }
            }

            // Close
            in.close();

        } catch (Exception e) {
            // Load failures are ignored
        }
    }
}
