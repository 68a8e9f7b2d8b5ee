import javax.microedition.lcdui.Graphics;

/**
 * state 3 means waiting to spawn and 0 means active; any other value, such as the 1 that Enemy
 * sets, only runs onStep.
 */
class Actor extends TreeNode {
    private int countdown;
    int energy = 0;
    private static int spawnCount = 0;

    public Actor() {
        this.countdown = 0;
        this.state = 3;
    }

    public void steer(Vehicle vehicle) {
    }

    public final void tick(Vehicle vehicle) {
        // Inactive actors only get a random chance to spawn.
        if (this.state == 3) {
            // nextRandomAbs(100) gives 0 to 99, so spawnChance works as a percent: 0 never spawns
            // and 100 always does.
            if (this.config.owner.nextRandomAbs(100) < this.config.spawnChance) {
                spawn();
            }
            return;
        }
        onStep();
        if (this.state != 0) {
            return;
        }
        // Steering runs every steerDelay + 1 ticks; with steerDelay 2 it runs on ticks 1, 4 and
        // 7.
        this.countdown--;
        if (this.countdown < 0) {
            steer(vehicle);
            this.countdown = this.config.steerDelay;
        }
    }

    public void onStep() {
    }

    public boolean takeDamage(int damage, boolean hit) {
        return false;
    }

    public boolean collide(Vehicle vehicle) {
        return false;
    }

    public void render(Graphics g) {
    }

    public final void move(int dx, int dy) {
        int stepX = this.config.step * dx;
        int stepY = this.config.step * dy;
        this.x += stepX;
        this.y += stepY;
        if (this.x < 0) {
            this.x = 0;
        } else if (this.x > this.config.owner.screenWidth) {
            this.x = this.config.owner.screenWidth;
        }
        if (this.y < 0) {
            this.y = 0;
        } else if (this.y > this.config.maxY) {
            this.y = this.config.maxY;
        }
        // At most one row is dropped per vertical move.
        if (stepY != 0 && this.row != 0 && this.y >= TreeNode.rowYs[this.row - 1]) {
            this.row--;
        }
        rebalance();
    }

    public final void spawn() {
        if (this.state != 3) {
            return;
        }
        this.energy = this.config.health;
        this.row = 3;
        this.x = this.config.owner.nextRandomAbs(this.config.owner.screenWidth);
        this.y = TreeNode.rowYs[this.row];
        this.state = 0;
        spawnCount++;
        rebalance();
    }
}
