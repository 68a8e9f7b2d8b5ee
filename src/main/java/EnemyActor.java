final class EnemyActor extends Actor {

    short[][] idleFrames;
    short[] spawnFrame;
    short[] deadFrame;
    short[][] moveFrames;
    short[][] fireFrames;
    boolean hurt;
    int cooldown;
    boolean dying;

    /**
     * Variant is always 3. Each lane's two frame sets come from frames 76 to 83.
     */
    public EnemyActor( StageConfig config, int actorId ) {
        this.config = config;
        kind = actorId;
        variant = 3;
        idleFrames = new short[2][];
        moveFrames = new short[2][];
        fireFrames = new short[2][];
        hurt = false;
        spawnFrame = SpriteLoader.createFrame( 80, 1, 1 );
        deadFrame = SpriteLoader.createDefaultFrame( 83 );
        for ( int i = 0; i < 2; ++i ) {
            idleFrames[i] = SpriteLoader.createFrame( 76 + i, 1, 4 );
            moveFrames[i] = SpriteLoader.createFrame( 78 + i, 1, 4 );
            fireFrames[i] = SpriteLoader.createFrame( 81 + i, 1, 1 );
        }

        cooldown = 0;
        dying = false;
    }

    @Override
    public final void steer( Vehicle vehicle ) {
        // On the last row before rowLimits[1], a random check against 30 of 100 switches to phase
        // 2, unless dying.
        if ( posY == TreeNode.rowLimits[1] - 1 && !dying
                && 30 > config.owner.nextRandomAbs( 100 ) ) {
            phase = 2;
            return;
        }
        if ( posY < TreeNode.rowLimits[1] - 1 ) {
            move( config.owner.nextRandom( 2 ), 1 );
        }
    }

    @Override
    public final boolean takeDamage( int damage, boolean disabled ) {
        if ( phase == 1 || phase == 3 ) {
            return false;
        }
        // hurt latches like ShotActor.pending and is cleared on death.
        hurt |= disabled;
        if ( energy <= damage ) {
            phase = 1;
            hurt = false;
            return true;
        } else {
            energy -= damage;
            return false;
        }
    }
}
