import java.io.DataInputStream;

final class StageConfig {

    int[] hitWidths;
    int health;
    int step;
    int steerDelay;
    int maxY;
    int spawnChance;
    int damage;
    int reward;
    GameCanvas owner;
    AnimationPlayer animations;

    /**
     * dis supplies health as a short, step and damage as bytes, reward and maxY as shorts, then
     * four hit widths as bytes. nis supplies steerDelay and spawnChance bytes. Values read before a
     * failure stay set, and the rest keep their defaults.
     */
    public StageConfig( GameCanvas game, AnimationPlayer animationplayer, DataInputStream dis, DataInputStream nis ) {
        owner = game;
        animations = animationplayer;
        hitWidths = new int[4];
        hitWidths[0] = 1;
        hitWidths[1] = 1;
        hitWidths[2] = 1;
        hitWidths[3] = 1;
        health = 100;
        step = 1;
        steerDelay = 10;
        maxY = owner.screenHeight - 20;
        spawnChance = 10;
        damage = 1;
        reward = 20;
        try {
            health = dis.readShort();
            step = dis.readByte();
            damage = dis.readByte();
            reward = dis.readShort();
            maxY = dis.readShort();
            for ( int i = 0; i < 4; i++ ) {
                hitWidths[i] = dis.readByte();
            }
            steerDelay = nis.readByte();
            spawnChance = nis.readByte();
        } catch ( Exception exception ) {
        }
    }
}
