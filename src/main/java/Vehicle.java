/*
 * Holds the player vehicle: hp, an x clamped to the screen, a state that moveX sets from 0 to 1
 * and tryFire sets to 2, and a ring of shot slots. A slot with slotRow -1 is free. When cooldown
 * is 0 and that slot is free, tryFire fills nextSlot with the current row, column and x, then
 * advances nextSlot round the ring. Frame records exist per column, row and slot, so each shot
 * animates on its own.
 */
import java.io.DataInputStream;

final class Vehicle {

    private GameCanvas game;
    AnimationPlayer animations;
    int hp;
    int state;
    int x;
    int currentRow;
    int currentCol;
    short[][] idleFrames;
    short[][] hitFrames;
    short[][][] aimFrames;
    int[] slotRow;
    int[] slotType;
    int[] slotX;
    int cooldown;
    byte fireDelay;
    byte slotCount;
    private int nextSlot;
    short[][][][] shotFrames;
    short[][][][] impactFrames;
    int y;
    static short defaultHp = 100;
    static byte hitRange = 15;
    byte defaultFireDelay = 5;

    /**
     * Reads car.jdat after skipping 8 bytes: short hp, then hit range, fire delay and slot count as
     * bytes. Values read before a failure stay set. Static defaults are shared by all instances.
     */
    public Vehicle( GameCanvas game, AnimationPlayer animations ) {
        // These defaults stay if car.jdat cannot be read that far.
        fireDelay = 5;
        slotCount = 8;
        // y sits 71 pixels above the bottom, which is 249 on a 320-pixel screen.
        y = game.screenHeight - 71;
        DataInputStream dis = null;
        try {
            java.io.InputStream is = getClass().getResourceAsStream("/res/car.jdat");
            dis = new DataInputStream(is);
            dis.skip(8);
            defaultHp = dis.readShort();
            hitRange = dis.readByte();
            defaultFireDelay = dis.readByte();
            slotCount = dis.readByte();
        } catch ( Exception exception ) {
        }
        try {
            dis.close();
        } catch ( Exception exception ) {
        }
        fireDelay = defaultFireDelay;
        // hp starts at defaultHp and is reduced by ShotActor.collide.
        hp = defaultHp;
        state = 0;
        currentRow = 0;
        this.game = game;
        this.animations = animations;
        // x is clamped to 0..screenWidth by moveX and starts at the centre, 120 for width 240.
        x = game.screenWidth >> 1;
        // The slot arrays take their size from the file's slot count, 8 by default.
        slotRow = new int[slotCount];
        slotType = new int[slotCount];
        slotX = new int[slotCount];
        shotFrames = new short[3][4][slotCount][];
        impactFrames = new short[3][4][slotCount][];
        currentCol = 0;
        nextSlot = 0;
        cooldown = 0;
        for ( int i = 0; i < 4; i++ ) {
            for ( int j = 0; j < slotCount; j++ ) {
                slotRow[j] = -1;
                slotX[j] = x;
                shotFrames[0][i][j] = SpriteLoader.createDefaultFrame( 13 + i );
                impactFrames[0][i][j] = SpriteLoader.createDefaultFrame( 17 + i );
                shotFrames[1][i][j] = SpriteLoader.createDefaultFrame( 25 + i );
                impactFrames[1][i][j] = SpriteLoader.createDefaultFrame( 29 + i );
                shotFrames[2][i][j] = SpriteLoader.createDefaultFrame( 37 + i );
                // Column 0 shots use frames 13 to 16 with impacts 17 to 20, and column 1 uses 25
                // to 28 and 29 to 32. Column 2 uses 37 to 40, with impact frame 41 for every row.
                impactFrames[2][i][j] = SpriteLoader.createFrame( 41, 1, 1 );
            }
        }
        idleFrames = new short[4][];
        hitFrames = new short[4][];
        aimFrames = new short[3][4][];
        for ( int k = 0; k < 4; k++ ) {
            idleFrames[k] = SpriteLoader.createFrame( k, 1, 8 );
            hitFrames[k] = SpriteLoader.createFrame( 4 + k, 1, 1 );
            aimFrames[0][k] = SpriteLoader.createFrame( 9 + k, 1, 8 );
            aimFrames[1][k] = SpriteLoader.createFrame( 21 + k, 1, 8 );
            aimFrames[2][k] = SpriteLoader.createFrame( 33 + k, 1, 8 );
        }

    }

    public final void setState( int newState ) {
        state = newState;
        // Every state change restarts the idle animation of the current row.
        SpriteLoader.resetFrame( idleFrames[currentRow] );
    }

    public final void moveX( int dx ) {
        x += dx;
        if ( x < 0 ) {
            x = 0;
        } else if ( x > game.screenWidth ) {
            // For width 240, an x of 235 moved by 10 becomes 240.
            x = game.screenWidth;
        }
        // Only state 0 changes here, so moving while firing keeps state 2.
        if ( state == 0 )
            setState( 1 );
    }

    public final boolean tryFire() {
        if ( cooldown > 0 ) return false;
        // Only nextSlot is checked, so firing fails while that slot is busy even if other slots
        // are free.
        if ( slotRow[nextSlot] != -1 ) return false;
        cooldown = fireDelay;
        SpriteLoader.resetFrame( shotFrames[currentCol][currentRow][nextSlot] );
        SpriteLoader.resetFrame( impactFrames[currentCol][currentRow][nextSlot] );
        slotRow[nextSlot] = currentRow;
        slotType[nextSlot] = currentCol;
        // Offset by offsetX of the resource table reached through animations.resources.
        slotX[nextSlot] = (x - animations.resources.offsetX);
        ++nextSlot;
        if ( nextSlot >= slotCount ) {
            // With 8 slots, firing from slot 7 wraps nextSlot to 0.
            nextSlot = 0;
        }
        setState( 2 );
        return true;
    }
}
