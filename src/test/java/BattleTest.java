/*
 * Drives the running game through Host's helpers: each test starts the MIDlet, presses emulator
 * key codes on the canvas with fixed pauses, and reads or writes private fields on the screens by
 * reflection to check the result. The tests cover a new game's path into battle, the car's moves,
 * rows and shots, damage dealt and taken, items one to seven and their picker, the storm's own
 * kill path, the quit dialog and game over. The game runs on its own threads, so waits are bounded
 * by deadlines rather than exact timings. Some checks use lower bounds where one tick can add
 * more.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** New game, the battle's controls, hits and kills, items, the item picker, the quit dialog, game over. */
public class BattleTest extends Host {

    @Test
    public void newGameShowsTheStoryThenTheBriefingThenTheBattle() throws Exception {
        // FIRE on the title's first entry starts a new game, which opens on screen id 4 before any
        // other key is pressed.
        title();
        press(FIRE);
        Screen story = screen(StageScreen.class, 4);
        // Header 0 and stageIndex 0 show that a new game starts on the first stage.
        assertEquals(0, num(story, "headerIndex"));
        assertEquals(0, canvas.stageIndex);
        // Each left soft key moves one step on: story to briefing (id 8, opened at scroll 0), then
        // briefing to battle.
        press(LEFT_SOFT);
        assertEquals(0, num(screen(StageScreen.class, 8), "scroll"));
        press(LEFT_SOFT);
        GameScreen game = (GameScreen) screen(GameScreen.class, 2);
        assertEquals(Vehicle.defaultHp, ((Vehicle) get(game, "vehicle")).hp);
    }

    @Test
    public void theCarDrivesChangesRowAndFiresOntoItsRow() throws Exception {
        GameScreen game = battle();
        Vehicle car = (Vehicle) get(game, "vehicle");
        int x = car.x;
        // hold keeps the key down for the given time, so the car moves over many frames; only the
        // direction of change is checked, not the distance.
        hold(RIGHT, 500);
        assertTrue(car.x > x);
        x = car.x;
        hold(LEFT, 1000);
        assertTrue(car.x < x);
        // DOWN on row 0 leaves the car on row 0, so the bottom row clamps; four UP presses from
        // row 0 end on row 3, so the top clamps as well.
        press(DOWN);
        assertEquals(0, car.currentRow);
        for (int i = 0; i < 4; i++) {
            press(UP);
        }
        assertEquals(3, car.currentRow);
        press(DOWN);
        // After one DOWN the car is on row 2, and the shot fills slot 0 with that row and type 0.
        press(FIRE);
        assertEquals(2, car.slotRow[0]);
        assertEquals(0, car.slotType[0]);
    }

    @Test
    public void shotsWearDownASoldierAndItsKillPaysItsReward() throws Exception {
        GameScreen game = battle();
        Vehicle car = (Vehicle) get(game, "vehicle");
        PlayerActor[] soldiers = (PlayerActor[]) get(game, "defenders");
        PlayerActor target = null;
        // A soldier stops on row 0, the row the car starts on.
        for (long end = System.currentTimeMillis() + 40000; target == null; Thread.sleep(50)) {
            assertTrue(System.currentTimeMillis() < end);
            for (PlayerActor s : soldiers) {
                if (s.state != 3 && s.state != 1 && s.row == 0) {
                    target = s;
                }
            }
        }
        int full = target.config.health;
        int reward = target.config.reward;
        // One shot's damage is read from itemParams[0][0] so the expected energy follows from the
        // stage data.
        int damage = ((int[][]) get(game, "itemParams"))[0][0];
        // Drives in bursts of 40 ms per pixel of distance until the car is within 4 pixels,
        // re-measuring each time because the soldier can still move.
        while (Math.abs(target.x - car.x) > 4) {
            hold(target.x > car.x ? RIGHT : LEFT, 40 * Math.abs(target.x - car.x));
        }
        // Fires until the energy first drops, so exactly one shot's damage must be gone at that
        // point.
        while (target.energy == full) {
            press(FIRE);
        }
        assertEquals(full - damage, target.energy);
        // Money and kill count are sampled after the first hit, so the later check counts only the
        // finishing kill.
        int money = num(game, "earned");
        int kills = num(game, "defenderKills");
        while (target.state != 1 && target.state != 3) {
            press(FIRE);
        }
        assertEquals(kills + 1, num(game, "defenderKills"));
        // At least the reward and not exactly it, because other kills during the extra shots can
        // pay as well.
        assertTrue(num(game, "earned") >= money + reward);
    }

    @Test
    public void trapsAndSpikesThatReachTheCarLowerItsHitPoints() throws Exception {
        GameScreen game = battle();
        Vehicle car = (Vehicle) get(game, "vehicle");
        // The smaller of the two damages is the least a single trap or spike hit can cost.
        int[] damage = {((StageConfig) get(game, "trapConfig")).damage, ((StageConfig) get(game, "spikeConfig")).damage};
        int hits = 0;
        int hp = car.hp;
        // Polls every 2 ms and keeps hp from the last poll where hitsTaken was still 0, which is
        // the hit points just before the first hit.
        for (long end = System.currentTimeMillis() + 40000; hits == 0; Thread.sleep(2)) {
            assertTrue(System.currentTimeMillis() < end);
            hits = num(game, "hitsTaken");
            if (hits == 0) {
                hp = car.hp;
            }
        }
        // Gives the tick that counted the hit time to apply its hp change before hp is compared.
        Thread.sleep(20);
        // A rock, a bolt or a second trap may land in the same tick.
        assertTrue(hp - car.hp >= Math.min(damage[0], damage[1]));
    }

    @Test
    public void itemsOneToSevenSpendStockAndStartTheirEffect() throws Exception {
        GameScreen game = battle();
        Vehicle car = (Vehicle) get(game, "vehicle");
        // itemCounts is the canvas's own array, so the stock written here is the stock the game
        // spends and the asserts read.
        int[] stock = canvas.itemCounts;
        for (int i = 1; i < 8; i++) {
            stock[i] = 3;
        }
        // Key '3' moves the selection one item forward; from the start it lands on item 1.
        press('3');
        assertEquals(1, num(game, "selectedItem"));
        press(FIRE);
        assertTrue((Boolean) get(game, "rapidFire"));
        // Rapid fire does not spend its stock on the key press, so the test waits up to 2 s for
        // item 1 to drop below 3.
        waitUntil("rapid fire spends item 1", 2000, () -> stock[1] < 3);
        for (int item = 2; item <= 3; item++) {
            press('3');
            Thread.sleep(400);
            // Read before firing: it is the slot the shot will fill. For item 3 that slot must get
            // type 2, always item minus one.
            int slot = num(car, "nextSlot");
            press(FIRE);
            assertEquals(2, stock[item]);
            assertEquals(item - 1, car.slotType[slot]);
        }
        press('3');
        press(FIRE);
        assertEquals(2, stock[4]);
        assertTrue(num(game, "shieldTimer") > 0);
        StageConfig soldiers = (StageConfig) get(game, "defenderConfig");
        // Read before the freeze so the check below can show that the freeze raised the soldiers'
        // steerDelay.
        int speed = soldiers.steerDelay;
        press('3');
        press(FIRE);
        assertEquals(2, stock[5]);
        assertTrue(num(game, "freezeTimer") > 0);
        assertTrue(soldiers.steerDelay > speed);
        press('3');
        press(FIRE);
        assertEquals(2, stock[6]);
        assertTrue((Boolean) get(game, "stormActive"));
        press('3');
        int hp = car.hp;
        press(FIRE);
        assertEquals(2, stock[7]);
        assertTrue(car.hp > hp);
        // Key '1' moves the selection back: from item 7 to item 6.
        press('1');
        assertEquals(6, num(game, "selectedItem"));
        // The right soft key opens the picker (screen id 11) on the battle's selection; RIGHT then
        // FIRE picks item 7 and returns to the same battle.
        press(RIGHT_SOFT);
        Screen picker = screen(StageScreen.class, 11);
        assertEquals(6, num(picker, "selected"));
        press(RIGHT);
        press(FIRE);
        screen(GameScreen.class, 2);
        assertEquals(7, num(game, "selectedItem"));
    }

    @Test
    public void theStormStrikesWithItsOwnDamageAndPaysEachKillInAStageWithNoSoldiers() throws Exception {
        GameScreen game = battle();
        // One storm in stock; six '3' presses from the start move the selection to item 6.
        canvas.itemCounts[6] = 1;
        for (int i = 0; i < 6; i++) {
            press('3');
        }
        press(FIRE);
        assertTrue((Boolean) get(game, "stormActive"));
        // pauseState 2 stops the game loop so that only the test's own update() call below runs;
        // the 300 ms sleep lets the loop reach its pause.
        canvas.pauseState = 2;
        Thread.sleep(300);
        // As loadStage leaves a stage whose record has no soldiers.
        set(game, "defenderCount", 0);
        set(game, "defenderConfig", null);
        // The first trap and first raider are respawned at full health, and every other trap,
        // spike and raider is set to state 3, so the storm can hit only these two.
        ShotActor trap = ((ShotActor[]) get(game, "traps"))[0];
        EnemyActor raider = ((EnemyActor[]) get(game, "enemies"))[0];
        for (Actor a : new Actor[] {trap, raider}) {
            a.state = 3;
            a.spawn();
            a.energy = a.config.health;
        }
        for (Actor[] kind : new Actor[][] {(Actor[]) get(game, "traps"), (Actor[]) get(game, "spikes"), (Actor[]) get(game, "enemies")}) {
            for (Actor a : kind) {
                if (a != trap && a != raider) {
                    a.state = 3;
                }
            }
        }
        short[] storm = (short[]) get(game, "stormFx");
        // Sets the storm's frame to two short of the length of the sequence named by storm[0], so
        // that the single update() below reaches the frame the asserts rely on.
        storm[4] = (short) (((AnimationPlayer) get(game, "gameSprites")).sequences[storm[0]].count - 2);
        int money = num(game, "earned");
        game.update();
        // The raider loses exactly itemParams[5][0], the storm's own damage, not a shot's. The
        // trap reaches state 1 and its reward is paid, even with defenderConfig null.
        assertEquals(raider.config.health - ((int[][]) get(game, "itemParams"))[5][0], raider.energy);
        assertEquals(1, trap.state);
        assertEquals(money + trap.config.reward, num(game, "earned"));
    }

    @Test
    public void theQuitDialogCancelsShowsItsPageSaysNoOrYes() throws Exception {
        GameScreen game = battle();
        // Left soft opens the dialog, which also runs as screen id 2; a second left soft cancels
        // back to the same GameScreen instance.
        press(LEFT_SOFT);
        screen(DialogScreen.class, 2);
        press(LEFT_SOFT);
        assertEquals(game, screen(GameScreen.class, 2));
        press(LEFT_SOFT);
        Screen dialog = screen(DialogScreen.class, 2);
        // FIRE on the first choice shows a page: intro turns false and the first line reads
        // "Controls". FIRE again closes it and returns to the battle.
        press(FIRE);
        assertFalse((Boolean) get(dialog, "intro"));
        assertEquals("Controls", ((String[]) get(dialog, "lines"))[0]);
        press(FIRE);
        assertEquals(game, screen(GameScreen.class, 2));
        dialog = question();
        // In the question, RIGHT sets exitCode 0 and FIRE resumes the battle; LEFT sets 1 and FIRE
        // leaves for the title.
        press(RIGHT);
        assertEquals(0, dialog.exitCode);
        press(FIRE);
        assertEquals(game, screen(GameScreen.class, 2));
        dialog = question();
        press(LEFT);
        assertEquals(1, dialog.exitCode);
        press(FIRE);
        screen(TitleScreen.class, 1);
    }

    /** Opens the quit dialog and takes its second choice, the question. */
    private Screen question() throws Exception {
        press(LEFT_SOFT);
        Screen dialog = screen(DialogScreen.class, 2);
        // DOWN moves from the first choice to the second before FIRE.
        press(DOWN);
        press(FIRE);
        return dialog;
    }

    @Test
    public void noHitPointsLeftIsGameOverAndAnyKeyGoesBackToTheTitle() throws Exception {
        GameScreen game = battle();
        ((Vehicle) get(game, "vehicle")).hp = 1;
        waitUntil("the next hit", 60000, () -> canvas.screenId == 12);
        screen(GameOverScreen.class, 12);
        // Any key works here; '5' is not one of the keys the battle uses in these tests.
        press('5');
        screen(TitleScreen.class, 1);
    }
}
