/*
 * Plays stages through to a win with Host's breakGate and follows the screens after it, checking
 * the canvas's money, item counts and stage index, and the record saved to the RecordStore. The
 * later tests seed a record through saveProgress and then use the title's continue entry to start
 * from it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** A won stage: results, stats, shop, save and the next briefing; continue; the ending. */
public class WinTest extends Host {

    @Test
    public void aWinLeadsToResultsStatsShopSaveAndTheNextBriefing() throws Exception {
        GameScreen game = battle();
        breakGate(game);
        // Read once the battle has ended; the results screen (id 9, header 10) must carry the same
        // amount on the canvas.
        int earned = num(game, "earned");
        assertEquals(10, num(screen(StageScreen.class, 9), "headerIndex"));
        assertEquals(earned, canvas.earned);
        press(LEFT_SOFT);
        Screen stats = screen(StageScreen.class, 7);
        int bonus = Integer.parseInt(((String[]) get(stats, "stats"))[5]);
        assertTrue(bonus > 0);
        // Money is earned plus the stats bonus, e.g. 300 earned and 50 bonus give 350, and both
        // money and totalEarned must hold it.
        int money = earned + bonus;
        assertEquals(money, canvas.money);
        assertEquals(money, canvas.totalEarned);
        press(LEFT_SOFT);
        Screen shop = screen(StageScreen.class, 10);
        // Each offer row holds a price at [0] and a count at [1]. RIGHT moves to the first offer,
        // and the two FIRE presses buy it once.
        int[][] prices = (int[][]) get(shop, "offers");
        press(RIGHT);
        press(FIRE);
        press(FIRE);
        assertEquals(money - prices[0][0], canvas.money);
        assertEquals(prices[0][1], canvas.itemCounts[1]);
        // LEFT from the first offer wraps to entry 7, whose price is more than the money left.
        // FIRE then shows a message and adds no stock, and DOWN dismisses it.
        press(LEFT);
        assertEquals(7, num(shop, "selected"));
        assertTrue(prices[6][0] > canvas.money);
        press(FIRE);
        assertTrue((Boolean) get(shop, "showingMessage"));
        assertEquals(0, canvas.itemCounts[7]);
        press(DOWN);
        assertFalse((Boolean) get(shop, "showingMessage"));
        // Two left soft presses leave the shop and end on the next briefing, opened at scroll 3.
        press(LEFT_SOFT);
        press(LEFT_SOFT);
        assertEquals(3, num(screen(StageScreen.class, 8), "scroll"));
        RecordStore rs = RecordStore.openRecordStore(new MessageLoader().title, false);
        DataInputStream record = new DataInputStream(new java.io.ByteArrayInputStream(rs.getRecord(1)));
        rs.closeRecordStore();
        // The record reads as ints in order: 1, the total earned, the money after the purchase,
        // 999, then item 1's count.
        assertEquals(1, record.readInt());
        assertEquals(money, record.readInt());
        assertEquals(money - prices[0][0], record.readInt());
        assertEquals(999, record.readInt());
        assertEquals(prices[0][1], record.readInt());
    }

    @Test
    public void continueLoadsTheSavedRecordAndOpensItsBriefing() throws Exception {
        title();
        canvas.stageIndex = 2;
        canvas.money = 77;
        canvas.itemCounts[2] = 4;
        // resetStats clears the values in memory, so the checks below can only pass if continue
        // read them back from the record.
        canvas.saveProgress();
        canvas.resetStats();
        choose(1);
        // Continue opens the briefing at stageIndex 3, one past the saved 2, with the saved money
        // and stock.
        assertEquals(9, num(screen(StageScreen.class, 8), "scroll"));
        assertEquals(3, canvas.stageIndex);
        assertEquals(77, canvas.money);
        assertEquals(4, canvas.itemCounts[2]);
    }

    @Test
    public void theTenthWinLeadsToTheEndingThenTheTitle() throws Exception {
        title();
        // Saved at 8, so continue starts on stageIndex 9. Winning it leads from results to the
        // ending (id 6, header 4), then to the title with stageIndex back at 0.
        canvas.stageIndex = 8;
        canvas.saveProgress();
        choose(1);
        screen(StageScreen.class, 8);
        press(LEFT_SOFT);
        breakGate((GameScreen) screen(GameScreen.class, 2));
        screen(StageScreen.class, 9);
        press(LEFT_SOFT);
        assertEquals(4, num(screen(StageScreen.class, 6), "headerIndex"));
        press(LEFT_SOFT);
        screen(TitleScreen.class, 1);
        assertEquals(0, canvas.stageIndex);
    }
}
