/*
 * Drives the title menu with Host's key presses and checks its selection and the screens its
 * entries open. Entries are picked by position through choose. The sound choice is checked both in
 * the "sound" RecordStore and in the state of the first Player held by the sound object.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The title menu, help and about pages, and the sound view. */
public class TitleTest extends Host {

    @Test
    public void upAndDownWrapOverTheSixEntries() throws Exception {
        TitleScreen title = title();
        // UP from 0 wraps to 5 and DOWN from 5 wraps to 0, while five DOWN presses from 0 reach 5:
        // six entries.
        press(UP);
        assertEquals(5, num(title, "selected"));
        press(DOWN);
        assertEquals(0, num(title, "selected"));
        for (int i = 0; i < 5; i++) {
            press(DOWN);
        }
        assertEquals(5, num(title, "selected"));
    }

    @Test
    public void entriesLeadWhereTheirCodeSays() throws Exception {
        title();
        // Entry 2 opens help (id 3, header 1), entry 4 about (id 13, header 6), and entry 3 the
        // sound view (TitleScreen id 14). Left soft, or FIRE in the sound view, returns to the
        // menu.
        choose(2);
        assertEquals(1, num(screen(StageScreen.class, 3), "headerIndex"));
        press(LEFT_SOFT);
        screen(TitleScreen.class, 1);
        choose(4);
        assertEquals(6, num(screen(StageScreen.class, 13), "headerIndex"));
        press(LEFT_SOFT);
        screen(TitleScreen.class, 1);
        choose(3);
        screen(TitleScreen.class, 14);
        press(FIRE);
        screen(TitleScreen.class, 1);
        // Continue with no saved record still opens the first stage's briefing.
        choose(1);
        assertEquals(0, num(screen(StageScreen.class, 8), "headerIndex"));
    }

    @Test
    public void helpAndAboutPageDownAndUpAndGoBack() throws Exception {
        title();
        choose(2);
        Screen help = screen(StageScreen.class, 3);
        // Help scrolls by 9 and stops at 9, so a second DOWN changes nothing; UP returns to 0.
        // About does not scroll at all.
        press(DOWN);
        assertEquals(9, num(help, "scroll"));
        press(DOWN);
        assertEquals(9, num(help, "scroll"));
        press(UP);
        assertEquals(0, num(help, "scroll"));
        press(LEFT_SOFT);
        screen(TitleScreen.class, 1);
        choose(4);
        Screen about = screen(StageScreen.class, 13);
        press(DOWN);
        assertEquals(0, num(about, "scroll"));
        press(LEFT_SOFT);
        screen(TitleScreen.class, 1);
    }

    private int music() throws Exception {
        Player player = ((Player[]) get(canvas.sound, "players"))[0];
        // -1 when the sound object holds no first player, otherwise that Player's state.
        return player == null ? -1 : player.getState();
    }

    private int storedSound() throws Exception {
        // With false the store is not created, so the sound choice must already have been saved;
        // byte 3 of record 1 is the stored value.
        RecordStore rs = RecordStore.openRecordStore("sound", false);
        byte[] b = rs.getRecord(1);
        rs.closeRecordStore();
        return b[3];
    }

    @Test
    public void theSoundChoiceIsStoredReadBackAndStartsOrStopsTheMusic() throws Exception {
        TitleScreen title = title();
        assertEquals(Player.STARTED, music());
        choose(3);
        screen(TitleScreen.class, 14);
        // RIGHT sets soundOff to 1 and FIRE stores it; back on the title, the first player is
        // gone. LEFT then FIRE stores 0 and starts the music again.
        press(RIGHT);
        assertEquals(1, num(title, "soundOff"));
        press(FIRE);
        assertEquals(1, storedSound());
        title = (TitleScreen) screen(TitleScreen.class, 1);
        assertEquals(1, num(title, "soundOff"));
        assertNull(((Player[]) get(canvas.sound, "players"))[0]);
        choose(3);
        screen(TitleScreen.class, 14);
        press(LEFT);
        press(FIRE);
        assertEquals(0, storedSound());
        title = (TitleScreen) screen(TitleScreen.class, 1);
        assertEquals(0, num(title, "soundOff"));
        assertEquals(Player.STARTED, music());
    }
}
