import javax.microedition.lcdui.Graphics;

final class ShotActor extends Actor {

    private short[][] idleFrames;
    private short[][] attackFrames;
    private short[][] dieFrames;
    private boolean pending;

    /**
     * Mark 1 uses frames from 52, any other mark from 64. For mark 1, level 2 gets idle
     * 54, attack 58 and die 62.
     */
    public ShotActor( StageConfig config, int actorId, int direction ) {
        this.config = config;
        index = actorId;
        mark = direction;
        idleFrames = new short[4][];
        attackFrames = new short[4][];
        dieFrames = new short[4][];
        pending = false;
        int base = 64;
        if ( mark == 1 ) {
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
        if ( priority <= config.spawnX ) {
            move( 0, config.rank );
        }
    }

    @Override
    public final boolean collide( Vehicle vehicle ) {
        // Count 1 (dying) and count 3 (finished) ignore contact.
        if ( count == 1 || count == 3 ) {
            return false;
        }
        if ( priority < config.spawnX ) {
            return false;
        }
        // The vehicle's hp drops by frameCount and is clamped at 0. For example, 5 minus 8 gives
        // 0.
        if ( vehicle.hp > config.frameCount ) {
            vehicle.hp -= config.frameCount;
        } else {
            vehicle.hp = 0;
        }
        count = 3;
        pending = false;
        return true;
    }

    @Override
    public final boolean takeDamage( int damage, boolean hit ) {
        if ( count == 1 || count == 3 ) {
            return false;
        }
        // A hit latches pending. onStep then deals 1 damage every step until death, because
        // takeDamage(1, false) never clears it.
        pending |= hit;
        if ( energy <= damage ) {
            count = 1;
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
        AnimationPlayer player = config.animations;
        switch ( count ) {
            case 0:
                idleFrames[level][3] = 1;
                player.paint( tieBreak, priority, g, idleFrames[level] );
                if ( pending ) {
                    player.paint( tieBreak, priority, g, attackFrames[level] );
                }
                break;

            case 1:
                dieFrames[level][3] = 1;
                player.paint( tieBreak, priority, g, dieFrames[level] );
                // Once the death animation ends, the actor becomes count 3 and the frame is
                // rewound for reuse.
                if ( player.isDone( dieFrames[level] ) ) {
                    count = 3;
                    SpriteLoader.resetFrame( dieFrames[level] );
                }
                break;

            default:
                break;
        }

    }
}
