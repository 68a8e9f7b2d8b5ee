/**
 * A kind-3 actor that drifts down until the line just above TreeNode.rowYs[1], where a random
 * check may switch it to state 2. takeDamage lowers its energy until a hit that reaches the energy
 * sets state 1. The hurt flag collects the disabled argument of each hit and is cleared on death.
 */
final class EnemyActor extends Actor {

    short[][] walkFrames;
    short[] attackFrame;
    short[] shotFrame;
    short[][] hurtFrames;
    short[][] dieFrames;
    boolean hurt;
    int shotX;
    boolean shooting;

    /**
     * Kind is always 3. Each row's two frame sets come from frames 76 to 83.
     */
    public EnemyActor( StageConfig config, int actorId ) {
        this.config = config;
        index = actorId;
        kind = 3;
        walkFrames = new short[2][];
        hurtFrames = new short[2][];
        dieFrames = new short[2][];
        hurt = false;
        attackFrame = SpriteLoader.createFrame( 80, 1, 1 );
        shotFrame = SpriteLoader.createDefaultFrame( 83 );
        for ( int i = 0; i < 2; ++i ) {
            walkFrames[i] = SpriteLoader.createFrame( 76 + i, 1, 4 );
            hurtFrames[i] = SpriteLoader.createFrame( 78 + i, 1, 4 );
            dieFrames[i] = SpriteLoader.createFrame( 81 + i, 1, 1 );
        }

        shotX = 0;
        shooting = false;
    }

    @Override
    public final void steer( Vehicle vehicle ) {
        // On the last row before rowYs[1], a random check against 30 of 100 switches to state
        // 2, unless shooting.
        if ( y == TreeNode.rowYs[1] - 1 && !shooting
                && 30 > config.owner.nextRandomAbs( 100 ) ) {
            state = 2;
            return;
        }
        // Above that line it keeps calling move with a nextRandom(2) value and 1; on the line it
        // only waits for the random check.
        if ( y < TreeNode.rowYs[1] - 1 ) {
            move( config.owner.nextRandom( 2 ), 1 );
        }
    }

    @Override
    public final boolean takeDamage( int damage, boolean disabled ) {
        if ( state == 1 || state == 3 ) {
            return false;
        }
        hurt |= disabled;
        // A killing hit leaves energy untouched: energy 3 and damage 5 set state 1 with energy
        // still 3.
        if ( energy <= damage ) {
            state = 1;
            hurt = false;
            return true;
        } else {
            energy -= damage;
            return false;
        }
    }
}
