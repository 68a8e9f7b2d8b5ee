final class Enemy extends Actor {
    int facing;
    short[][] moveFrames;
    short[][] dieFrames;

    public Enemy(StageConfig config) {
        this.config = config;
        this.kind = 4;
        this.facing = 0;
        this.moveFrames = new short[2][];
        this.dieFrames = new short[2][];
        for (int i = 0; i < 2; i++) {
            this.moveFrames[i] = SpriteLoader.createFrame(i + 84, 1, 4);
            this.dieFrames[i] = SpriteLoader.createFrame(i + 86, 1, 1);
        }
    }

    public final void steer(Vehicle vehicle) {
        int dx = 0;
        // Move away from the vehicle, unless that would run into the edge.
        if (vehicle.x >= this.x) {
            int dist = vehicle.x - this.x;
            dx = -1;
            // Within 5 of the vehicle and under 15 from an edge, it turns back toward the vehicle
            // instead.
            if (dist < 5 && this.x < 15) {
                dx = 1;
            }
        } else {
            int dist = this.x - vehicle.x;
            dx = 1;
            if (dist < 5 && this.config.owner.screenWidth - this.x < 15) {
                dx = -1;
            }
        }
        if (dx == -1) {
            this.facing = 0;
        } else {
            this.facing = 1;
        }
        move(dx, 0);
    }

    /**
     * Returns true only on the call that exhausts energy, and energy equal to amount counts as
     * exhausted; later calls return false while state is 1.
     */
    public final boolean consumeEnergy(int amount) {
        if (this.state == 1 || this.state == 3) {
            return false;
        }
        if (this.energy <= amount) {
            this.state = 1;
            return true;
        }
        this.energy -= amount;
        return false;
    }
}
