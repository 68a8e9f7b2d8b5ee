/*
 * Runs the MIDlet's start-up, exit and host pause paths end to end. The first test samples the
 * canvas's logo and loader fields in tight loops, because each is set only briefly. The others
 * drive the title menu with key presses, and call the host's pauseApp and startApp through
 * MIDletAccess to check the pause state, the sound and key handling.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** The start (logos, loading, title), exit, and the host's pause and resume. */
public class StartTest extends Host {

    @Test
    public void logosThenTitleThenTheLoadingScreenBeforeTheNextScreen() throws Exception {
        start();
        Set<Object> logos = new HashSet<Object>();
        // Polls every 5 ms until the first screen exists, collecting each distinct logo image
        // seen.
        while (canvas.currentScreen == null) {
            Object logo = get(canvas, "logoImage");
            if (logo != null) {
                logos.add(logo);
            }
            Thread.sleep(5);
        }
        // logo.png from startGame, then logo0.png and logo1.png, each held for the logo delay.
        assertEquals(3, logos.size());
        assertNotNull(get(canvas, "bannerImage"));
        screen(TitleScreen.class, 1);
        press(DOWN);
        // Pressed directly rather than through press, whose 250 ms sleep could miss the loading
        // phase.
        canvas.keyPressed(FIRE);
        canvas.keyReleased(FIRE);
        boolean loading = false;
        // Loading lasts only while the next screen loads: polled without a pause, read afresh each time.
        for (long end = System.currentTimeMillis() + 5000; !loading && System.currentTimeMillis() < end;) {
            AnimationPlayer loader = (AnimationPlayer) get(canvas, "loader");
            loading = loader != null && loader.sequenceCount > 0;
        }
        assertTrue(loading);
        screen(StageScreen.class, 8);
        // Once the briefing runs, the canvas drops its loader within 2 s.
        waitUntil("the loader is dropped", 2000, () -> canvas.loader == null);
    }

    @Test
    public void exitQuitsTheMidlet() throws Exception {
        title();
        // UP from the first entry wraps to the last one, the one that exits.
        press(UP);
        press(FIRE);
        waitUntil("the host takes the MIDlet down", 5000, () -> MIDletBridge.getCurrentMIDlet() != midlet);
        // After exit, pauseState reads 8 and the host runs a different MIDlet.
        assertEquals(8, canvas.pauseState);
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void theHostPausesAndResumesARunningScreen() throws Exception {
        TitleScreen title = title();
        MIDletAccess host = MIDletBridge.getMIDletAccess(midlet);
        assertTrue(canvas.sound.enabled);
        // pauseApp sets pauseState 2 and turns the sound off; a DOWN pressed while paused leaves
        // the selection at 0.
        host.pauseApp();
        assertEquals(2, canvas.pauseState);
        assertFalse(canvas.sound.enabled);
        Thread.sleep(300);
        press(DOWN);
        Thread.sleep(300);
        assertEquals(0, num(title, "selected"));
        // After startApp, pauseState is 1 and the sound is back on. The DOWN pressed during the
        // pause is applied then, moving the selection to 1.
        host.startApp();
        Thread.sleep(400);
        assertEquals(1, canvas.pauseState);
        assertTrue(canvas.sound.enabled);
        assertEquals(1, num(title, "selected"));
    }
}
