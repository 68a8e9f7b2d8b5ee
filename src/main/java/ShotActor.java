/*
 * An actor that moves down by config.step on each steer until it passes config.maxY. Once there,
 * collide takes config.damage off the vehicle and ends the actor. takeDamage with the hit flag set
 * makes it pending, and each onStep then deals one more point until it dies. render draws the idle
 * row, overlays hurt frames while pending, and plays the death row before switching to state 3.
 */
import javax.microedition.lcdui.Graphics;

final class ShotActor extends Actor {

    private short[][] idleFrames;
    private short[][] hurtFrames;
    private short[][] dieFrames;
    private boolean pending;

    /**
     * Kind 1 uses frames from 52, any other kind from 64. For kind 1, row 2 gets idle
     * 54, hurt 58 and die 62.
     */
    public ShotActor( StageConfig config, int actorId, int kind ) {
        this.config = config;
        index = actorId;
        this.kind = kind;
        idleFrames = new short[4][];
        hurtFrames = new short[4][];
        dieFrames = new short[4][];
        pending = false;
        int base = 64;
        if ( kind == 1 ) {
            base = 52;
        }
        for ( int i = 0; i < 4; ++i ) {
            idleFrames[i] = SpriteLoader.createFrame( base + i, 1, 4 );
            hurtFrames[i] = SpriteLoader.createFrame( base + 4 + i, 1, 4 );
            dieFrames[i] = SpriteLoader.createFrame( base + 8 + i, 1, 1 );
        }

    }

    @Override
    public final void steer( Vehicle vehicle ) {
        // It still moves when y equals maxY, so with maxY 300 and step 4 it goes from 300 to 304
        // and then stops.
        if ( y <= config.maxY ) {
            move( 0, config.step );
        }
    }

    @Override
    public final boolean collide( Vehicle vehicle ) {
        // State 1 (dying) and state 3 (finished) ignore contact.
        if ( state == 1 || state == 3 ) {
            return false;
        }
        if ( y < config.maxY ) {
            return false;
        }
        // The vehicle's hp drops by damage and is clamped at 0. For example, 5 minus 8 gives
        // 0.
        if ( vehicle.hp > config.damage ) {
            vehicle.hp -= config.damage;
        } else {
            vehicle.hp = 0;
        }
        state = 3;
        pending = false;
        return true;
    }

    @Override
    public final boolean takeDamage( int damage, boolean hit ) {
        if ( state == 1 || state == 3 ) {
            return false;
        }
        // The flag only turns on here; it is cleared only by death or by a collision.
        pending |= hit;
        if ( energy <= damage ) {
            state = 1;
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
            // Passing false leaves pending set. With energy 3 the actor dies on the third step,
            // when a hit at energy 1 sets state 1.
            takeDamage( 1, false );
        }
    }

    @Override
    public final void render( Graphics g ) {
        AnimationPlayer player = config.animations;
        switch ( state ) {
            case 0:
                // Index 3 of the frame is set back to 1 before painting, the value createFrame and
                // resetFrame give it.
                idleFrames[row][3] = 1;
                player.paint( x, y, g, idleFrames[row] );
                if ( pending ) {
                    player.paint( x, y, g, hurtFrames[row] );
                }
                break;

            case 1:
                dieFrames[row][3] = 1;
                player.paint( x, y, g, dieFrames[row] );
                // Once the death animation ends, the actor becomes state 3 and the frame is
                // rewound for reuse.
                if ( player.isDone( dieFrames[row] ) ) {
                    state = 3;
                    SpriteLoader.resetFrame( dieFrames[row] );
                }
                break;

            default:
                break;
        }

    }
}
