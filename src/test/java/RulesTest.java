/*
 * Tests the game's building blocks directly, away from the screen flow: the ordered node list,
 * rectangle intersection and union, clamped moves, energy and damage, trap hits on the car, and
 * key latching. Most tests call title() first because StageConfig and Vehicle take the running
 * canvas. config() builds a StageConfig from empty streams and sets step 4 and maxY 250 by hand,
 * so every move below is traced against those two numbers.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

/** The rules the jobs rest on: the actors' ordered list, moves, damage, rectangles and keys. */
public class RulesTest extends Host {

    private static TreeNode node(int y, int x) {
        // y is the sort key; x only labels nodes with equal y so their order can be told apart.
        TreeNode n = new TreeNode();
        n.y = y;
        n.x = x;
        return n;
    }

    private static String order(TreeNode any) {
        StringBuilder s = new StringBuilder();
        // Walks from root along next and checks that every node points at the same root. It prints
        // "y.x" for each node, e.g. "1.7 5.0".
        for (TreeNode n = any.root; n != null; n = n.next) {
            assertSame(any.root, n.root);
            s.append(n.y).append('.').append(n.x).append(' ');
        }
        return s.toString().trim();
    }

    @Test
    public void insertKeepsTheListInOrderAndRootsItAtTheHead() {
        TreeNode head = node(5, 0);
        // The first node must be its own root before anything is inserted.
        head.root = head;
        TreeNode equal = node(5, 0);
        // After these inserts the smallest node, 1.7, has become root, and the two 5.0 nodes sit
        // together ahead of 5.3.
        head.insert(node(9, 1));
        head.insert(node(1, 7));
        head.insert(node(5, 3));
        head.insert(equal);
        assertEquals("1.7 5.0 5.0 5.3 9.1", order(head));
        // Equal keys do not move: the later node stays right after the node it was inserted at.
        assertSame(equal, head.next);
        // rebalance moves a node whose y has changed: 20 goes to the tail; 0 goes to the head and
        // becomes every node's root.
        equal.y = 20;
        equal.rebalance();
        assertEquals("1.7 5.0 5.3 9.1 20.0", order(head));
        equal.y = 0;
        equal.rebalance();
        assertSame(equal, head.root);
        assertEquals("0.0 1.7 5.0 5.3 9.1", order(head));
    }

    @Test
    public void rectanglesIntersectAndUnionOnlyWhenTheyTouch() {
        Rect r = new Rect(0, 0, 10, 10);
        // The overlap of (0,0,10,10) and (5,5,20,20) leaves r at 5 5 10 10. A rectangle starting
        // at x 11 does not touch it, so r keeps width 5.
        assertTrue(r.intersectIfOverlapping(new Rect(5, 5, 20, 20)));
        assertEquals("5 5 10 10", r.left + " " + r.top + " " + r.right + " " + r.bottom);
        assertFalse(r.intersectIfOverlapping(new Rect(11, 0, 20, 5)));
        assertEquals(5, r.width());
        Rect u = new Rect(0, 0, 10, 10);
        // Touching edges count: right 10 meets left 10, so the union grows to 0 0 20 10. A corner
        // touch at (0,10) then gives -5 0 20 30. A rectangle at x 21 leaves a gap of 1, so the
        // width stays 25.
        assertTrue(u.unionRegionIfOverlapping(10, 0, 20, 5));
        assertEquals("0 0 20 10", u.left + " " + u.top + " " + u.right + " " + u.bottom);
        assertTrue(u.unionIfIntersecting(new Rect(-5, 10, 0, 30)));
        assertEquals("-5 0 20 30", u.left + " " + u.top + " " + u.right + " " + u.bottom);
        assertFalse(u.unionIfIntersecting(new Rect(21, 0, 30, 5)));
        assertEquals(25, u.width());
    }

    private StageConfig config() {
        // Empty streams give the config nothing to read, which is why step and maxY are set by
        // hand.
        DataInputStream none = new DataInputStream(new ByteArrayInputStream(new byte[0]));
        StageConfig config = new StageConfig(canvas, null, none, none);
        config.step = 4;
        config.maxY = 250;
        return config;
    }

    @Test
    public void moveGoesByTheStepClampsToTheScreenAndLargestYAndDropsOneRow() throws Exception {
        title();
        PlayerActor a = new PlayerActor(config(), 0);
        a.x = 2;
        // 2 minus one step of 4 gives -2, clamped to 0; screenWidth-1 plus 4 clamps to screenWidth
        // itself.
        a.move(-1, 0);
        assertEquals(0, a.x);
        a.x = canvas.screenWidth - 1;
        a.move(1, 0);
        assertEquals(canvas.screenWidth, a.x);
        a.row = 3;
        // From rowYs[2]-2, one step of 4 lands at rowYs[2]+2, past the row line, so row 3 drops to
        // 2.
        a.y = TreeNode.rowYs[2] - 2;
        a.move(0, 1);
        assertEquals(TreeNode.rowYs[2] + 2, a.y);
        assertEquals(2, a.row);
        // Past two row lines at once, it still drops a single row; a sideways move drops none.
        a.y = TreeNode.rowYs[0] - 1;
        a.move(0, 1);
        assertEquals(1, a.row);
        a.move(1, 0);
        assertEquals(1, a.row);
        // 248 plus 4 is 252, which clamps to maxY 250.
        a.y = 248;
        a.move(0, 1);
        assertEquals(250, a.y);
    }

    @Test
    public void damageKillsAtExactEnergyAndDeadOrWaitingActorsTakeNone() throws Exception {
        title();
        StageConfig config = config();
        Enemy gate = new Enemy(config);
        // Before spawn the gate takes no damage. With 20 energy, the first 10 leaves 10 and
        // returns false. The second 10 reaches exactly 0, returns true and leaves state 1, after
        // which further damage returns false.
        assertFalse(gate.consumeEnergy(10));
        gate.spawn();
        gate.energy = 20;
        assertFalse(gate.consumeEnergy(10));
        assertTrue(gate.consumeEnergy(10));
        assertEquals(1, gate.state);
        assertFalse(gate.consumeEnergy(10));
        // A hit with the latch set keeps costing one energy a step until death.
        ShotActor trap = new ShotActor(config, 0, 1);
        trap.spawn();
        trap.energy = 5;
        // 5 minus 2 leaves 3; each tick then takes one more, 2 and 1, and the third tick reaches 0
        // and state 1.
        assertFalse(trap.takeDamage(2, true));
        trap.tick(null);
        trap.tick(null);
        assertEquals(1, trap.energy);
        trap.tick(null);
        assertEquals(1, trap.state);
    }

    @Test
    public void aTrapHitsTheCarOnlyAtItsLargestYAndHitPointsStopAtZero() throws Exception {
        title();
        StageConfig config = config();
        config.damage = 8;
        Vehicle car = new Vehicle(canvas, new AnimationPlayer());
        ShotActor trap = new ShotActor(config, 0, 1);
        trap.spawn();
        // At y 249, one short of maxY, there is no hit. At 250 the hit costs 8 (10 to 2) and sets
        // the trap to state 3. After resetting it to 0, a second hit takes 2 minus 8, which stops
        // at 0.
        trap.y = 249;
        assertFalse(trap.collide(car));
        trap.y = 250;
        car.hp = 10;
        assertTrue(trap.collide(car));
        assertEquals(2, car.hp);
        assertEquals(3, trap.state);
        trap.state = 0;
        assertTrue(trap.collide(car));
        assertEquals(0, car.hp);
    }

    @Test
    public void aTapShorterThanAFrameIsSeenOnceAndHeldKeysKeepCounting() throws Exception {
        title();
        // Pauses the screen loop so the test alone reads the keys.
        canvas.pauseState = 2;
        Thread.sleep(300);
        // A press and release before any frame reads is still seen by takeKeyPress(12), but only
        // once.
        canvas.keyPressed(FIRE);
        canvas.keyReleased(FIRE);
        assertTrue(canvas.takeKeyPress(12));
        assertFalse(canvas.takeKeyPress(12));
        canvas.keyPressed(LEFT);
        Screen s = canvas.currentScreen;
        // A held key reads true on every wasPressed call until it is released.
        assertTrue(s.wasPressed(15));
        assertTrue(s.wasPressed(15));
        canvas.keyReleased(LEFT);
        assertFalse(s.wasPressed(15));
    }
}
