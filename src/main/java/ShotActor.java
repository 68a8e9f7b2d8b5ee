import javax.microedition.lcdui.Graphics;

final class ShotActor extends Actor {

    private short[][] idleFrames;
    private short[][] attackFrames;
    private short[][] dieFrames;
    private boolean pending;

    /**
     * Variant 1 uses frames from 52, any other variant from 64. For variant 1, lane 2 gets idle
     * 54, attack 58 and die 62.
     */
    public ShotActor( StageConfig config, int actorId, int direction ) {
        this.config = config;
        kind = actorId;
        variant = direction;
        idleFrames = new short[4][];
        attackFrames = new short[4][];
        dieFrames = new short[4][];
        pending = false;
        int base = 64;
        if ( variant == 1 ) {
            base = 52;
        }
        for ( int i = 0; i < 4; ++i ) {
            idleFrames[i] = SpriteLoader.createFrame( base + i, 1, 4 );
            attackFrames[i] = SpriteLoader.createFrame( base + 4 + i, 1, 4 );
            dieFrames[i] = SpriteLoader.createFrame( base + 8 + i, 1, 1 );
        }

    }

    @Override
    public final void steer( Vehicle vehicle ) {
        if ( posY <= config.spawnX ) {
            move( 0, config.rank );
        }
    }

    @Override
    public final boolean collide( Vehicle vehicle ) {
        // Phase 1 (dying) and phase 3 (finished) ignore contact.
        if ( phase == 1 || phase == 3 ) {
            return false;
        }
        if ( posY < config.spawnX ) {
            return false;
        }
        // The vehicle's posX drops by frameCount and is clamped at 0. For example, 5 minus 8 gives
        // 0.
        if ( vehicle.posX > config.frameCount ) {
            vehicle.posX -= config.frameCount;
        } else {
            vehicle.posX = 0;
        }
        phase = 3;
        pending = false;
        return true;
    }

    @Override
    public final boolean takeDamage( int damage, boolean hit ) {
        if ( phase == 1 || phase == 3 ) {
            return false;
        }
        // A hit latches pending. onStep then deals 1 damage every step until death, because
        // takeDamage(1, false) never clears it.
        pending |= hit;
        if ( energy <= damage ) {
            phase = 1;
            pending = false;
            return true;
        } else {
            energy -= damage;
            return false;
        }
    }

    @Override
    public final void onStep() {
        if ( pending ) {
            takeDamage( 1, false );
        }
    }

    @Override
    public final void render( Graphics g ) {
        AnimationPlayer player = config.context;
        switch ( phase ) {
            case 0:
                idleFrames[lane][3] = 1;
                player.paint( posX, posY, g, idleFrames[lane] );
                if ( pending ) {
                    player.paint( posX, posY, g, attackFrames[lane] );
                }
                break;

            case 1:
                dieFrames[lane][3] = 1;
                player.paint( posX, posY, g, dieFrames[lane] );
                // Once the death animation ends, the actor becomes phase 3 and the frame is
                // rewound for reuse.
                if ( player.isDone( dieFrames[lane] ) ) {
                    phase = 3;
                    SpriteLoader.resetFrame( dieFrames[lane] );
                }
                break;

            default:
                break;
        }

    }
}
