/**
 * A kind-0 actor with four walk rows and two rows each for throwing, dying and landing, all built
 * from frames 42 to 51. steer either switches it to state 2 by chance or moves it. takeDamage
 * lowers energy until the hit that reaches it sets state 1, and states 1 and 3 ignore damage.
 */
final class PlayerActor extends Actor {

    short[][] walkFrames;
    short[][] throwFrames;
    short[][] landFrames;
    short[][] dieFrames;
    int landX;
    int landRow;

    public PlayerActor(StageConfig config, int index) {
        this.walkFrames = new short[4][];
        this.throwFrames = new short[2][];
        this.dieFrames = new short[2][];
        this.landFrames = new short[2][];
        this.config = config;
        this.index = index;
        this.kind = 0;
        for ( int i = 0; i < 4; ++i ) {
            walkFrames[i] = SpriteLoader.createFrame( 42 + i, 1, 4 );
        }
        for ( int j = 0; j < 2; ++j ) {
            throwFrames[j] = SpriteLoader.createFrame( 46 + j, 1, 1 );
            dieFrames[j] = SpriteLoader.createFrame( 48 + j, 1, 1 );
            landFrames[j]= SpriteLoader.createDefaultFrame( 50 + j );
        }
        landX = 0;
        landRow = -1;
    }

    public final void steer( Vehicle vehicle ) {
        // In row 0 or 1 with no landing due, a random check against 30 of 100 switches to state 2.
        if ( row <= 1 && landRow == -1 && 30 > config.owner.nextRandomAbs( 100 ) ) {
            state = 2;
            return;
        }
        // Row 0 never moves here. Row 1 moves only when the random check fails or a landing is
        // due, and rows past 1 always move.
        if ( row != 0 ) {
            move( config.owner.nextRandom( 2 ), 1 );
        }
    }

    /**
     * Damage equal to energy kills. With energy 5 and damage 5, state becomes 1 and energy stays
     * 5.
     */
    public final boolean takeDamage( int damage ) {
        if ( state == 1 || state == 3 ) {
            return false;
        }
        if ( energy <= damage ) {
            state = 1;
            return true;
        } else {
            energy -= damage;
            return false;
        }
    }
}
