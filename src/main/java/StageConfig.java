import java.io.DataInputStream;

final class StageConfig {

    int[] stats;
    int health;
    int rank;
    int speed;
    int spawnX;
    int ammo;
    int frameCount;
    int reward;
    GameCanvas owner;
    AnimationPlayer animations;

    /**
     * dis supplies health as a short, rank and frameCount as bytes, reward and spawnX as shorts,
     * then four stat bytes. nis supplies speed and ammo bytes. Values read before a failure stay
     * set, and the rest keep their defaults.
     */
    public StageConfig( GameCanvas game, AnimationPlayer animationplayer, DataInputStream dis, DataInputStream nis ) {
        owner = game;
        animations = animationplayer;
        stats = new int[4];
        stats[0] = 1;
        stats[1] = 1;
        stats[2] = 1;
        stats[3] = 1;
        health = 100;
        rank = 1;
        speed = 10;
        spawnX = owner.screenHeight - 20;
        ammo = 10;
        frameCount = 1;
        reward = 20;
        try {
            health = dis.readShort();
            rank = dis.readByte();
            frameCount = dis.readByte();
            reward = dis.readShort();
            spawnX = dis.readShort();
            for ( int i = 0; i < 4; i++ ) {
                stats[i] = dis.readByte();
            }
            speed = nis.readByte();
            ammo = nis.readByte();
        } catch ( Exception exception ) {
        }
    }
}
