/*
 * Runs the game's display, input and main thread on a MIDP canvas. startGame() shows the canvas
 * and starts run(), which shows numbered logos and then loops over scenes chosen by screenId while
 * pauseState stays 1. Drawing into backBuffer through drawImageClipped and fillClippedRect is
 * clipped to dirtyRects, and regions for the following frame go to nextDirtyRects.
 * repaintAndWait() draws the current screen into the buffer, requests a repaint and blocks until
 * paint() has copied the dirty regions and made the next-frame list current. Key events set bits
 * in keyStates that takeKeyPress() consumes.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable, CommandListener {
    /**
     * Logical drawing size; the back buffer and the full-screen clips use these 240x320 values,
     * not the device's canvas size.
     */
    public short screenWidth;
    public short screenHeight;
    public short baseSpeed;
    private short offsetX;
    private short offsetY;
    /**
     * layoutWidth and layoutHeight size the phase-1 splash screens; both equal the screen size
     * here.
     */
    private short layoutWidth;
    private short layoutHeight;
    /**
     * Number of valid entries at the front of dirtyRects; entries past it are spare Rect objects
     * reused by later additions.
     */
    public byte dirtyCount;
    public byte maxDirtyRects;
    /**
     * dirtyRects holds dirty rectangles for the frame being painted and nextDirtyRects those
     * gathered for the next one; each holds at most maxDirtyRects (32).
     */
    public Rect[] dirtyRects;
    private Rect[] nextDirtyRects;
    private byte nextDirtyCount;
    public boolean fullRedrawNext;
    AnimationPlayer loader;
    /**
     * Picks the scene run() builds next: 1 title, 2 game, 12 game over, several ids from 3 to 13 a
     * StageScreen, and 0 ends the scene loop.
     */
    public byte screenId;
    /**
     * 0 draws the current screen through the back buffer; 1 draws one splash frame straight to the
     * screen, after which drawCurrentStage sets it back to 0.
     */
    public byte phase;
    public int trapKills;
    public int money;
    public int enemyKills;
    public int hitsTaken;
    public int spikeKills;
    public int earned;
    public int totalEarned;
    public int stageIndex;
    public int defenderKills;
    /**
     * Eight counters; resetStats starts slot 0 at 999 and the rest at 0, and saveProgress stores
     * all eight.
     */
    public int[] itemCounts;
    private int fillColor;
    /**
     * One entry per key slot (0-9 digits, 10 star, 12 fire, 13 up, 14 down, 15 left, 16 right, 17
     * and 18 soft keys): bit 0 means held, bit 1 means pressed and not yet taken.
     */
    public byte[] keyStates;
    /**
     * 1 keeps the scene loop running, 2 is paused and 8 makes run() release sound and quit; the
     * constructor starts at 4, which togglePause leaves alone.
     */
    public byte pauseState;
    public Image backBuffer;
    private Display display;
    private Main midlet;
    public Screen currentScreen;
    private Screen currentScene;
    /**
     * Handshake flag: repaintAndWait sets it and spins until paint() clears it.
     */
    public boolean needsRepaint;
    /**
     * While fullRedraw is true, paint() copies the whole back buffer and new dirty rectangles are
     * ignored; fullRedrawNext does the same for the next frame.
     */
    public boolean fullRedraw;
    public boolean isRefreshing;
    /**
     * Runs from 0 to 100; the loading bar fill is loadProgress / 2 pixels wide.
     */
    private byte loadProgress;
    /**
     * Records whether sound was on when the game paused, so resuming turns it back on only in that
     * case.
     */
    private boolean soundWasOn;
    private Random random;
    private Image logoImage;
    private Image bannerImage;
    public short[] loaderFrame;
    public SoundPlayer sound;
    /**
     * Raw key codes that keyPressed and keyReleased match for the two soft keys.
     */
    private int leftSoftKeyCode;
    private int rightSoftKeyCode;
    private boolean isBusy;
    private Font font;
    private Command okCommand;
    private Command helpCommand;

    public GameCanvas(Main main) {
        this.layoutHeight = 320;
        this.layoutWidth = 240;
        this.screenWidth = 240;
        this.screenHeight = 320;
        this.offsetX = 0;
        this.offsetY = 0;
        this.baseSpeed = 100;
        this.leftSoftKeyCode = -6;
        this.rightSoftKeyCode = -7;
        this.maxDirtyRects = 32;
        this.isBusy = false;
        this.fillColor = 0x222222;
        this.dirtyCount = 0;
        this.nextDirtyCount = 0;
        this.random = new Random();
        this.sound = new SoundPlayer(1);
        this.pauseState = 4;
        this.fullRedrawNext = false;
        this.fullRedraw = true;
        this.currentScene = null;
        this.currentScreen = null;
        this.isRefreshing = false;
        this.display = null;
        this.midlet = main;
        this.screenId = 0;
        this.phase = 0;
        this.needsRepaint = false;
        this.logoImage = null;
        this.loader = null;
        this.bannerImage = null;
        this.font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        // The back buffer has the fixed logical size, so paint() copies it at (0,0) without
        // scaling.
        this.backBuffer = Image.createImage(this.screenWidth, this.screenHeight);
        // With maxDirtyRects 0 no lists exist; every method checks for that and draws or copies the
        // full screen instead.
        if (this.maxDirtyRects != 0) {
            // Both lists are filled with Rect objects once; adding a region copies into an
            // existing Rect instead of allocating.
            this.dirtyRects = new Rect[this.maxDirtyRects];
            this.nextDirtyRects = new Rect[this.maxDirtyRects];
            for (int i = 0; i < this.maxDirtyRects; i++) {
                this.dirtyRects[i] = new Rect();
                this.nextDirtyRects[i] = new Rect();
            }
        } else {
            this.dirtyRects = null;
            this.nextDirtyRects = null;
        }
        // The 21 slots cover indices 0 to 18 used by the key handlers; all start cleared.
        this.keyStates = new byte[21];
        for (int i = 0; i < 21; i++) {
            this.keyStates[i] = 0;
        }
        this.okCommand = null;
        this.helpCommand = null;
        setFullScreenMode(true);
        // Stats and itemCounts must exist before any scene or saveProgress reads them.
        resetStats();
    }

    /**
     * Adds a region to the current frame's list, merging it into the first entry that accepts it;
     * ignored while fullRedraw is set, since the whole buffer is copied then anyway.
     */
    public final void addDirtyRect(Rect area) {
        if (area != null && !this.fullRedraw && this.maxDirtyRects != 0) {
            byte index;
            for (index = 0; index < this.dirtyCount; index++) {
                if (this.dirtyRects[index].unionIfIntersecting(area)) {
                    // Re-add the rectangles after the merged one so they can merge too.
                    byte oldCount = this.dirtyCount;
                    // Cutting the count to index + 1 makes the later entries re-enter through
                    // addDirtyArea; the append slot never passes k, so entries not yet re-added
                    // are not overwritten. With three entries and a merge into entry 0, the count
                    // drops to 1 and entries 1 and 2 are re-added.
                    this.dirtyCount = (byte) (index + 1);
                    for (byte k = this.dirtyCount; k < oldCount; k++) {
                        addDirtyArea(this.dirtyRects[k].left, this.dirtyRects[k].top, this.dirtyRects[k].right, this.dirtyRects[k].bottom);
                    }
                    return;
                }
            }
            if (index < this.maxDirtyRects) {
                this.dirtyCount++;
                this.dirtyRects[index].copyFrom(area);
                return;
            }
            // Out of slots: fall back to a full redraw.
            this.fullRedraw = true;
        }
    }

    /**
     * Same merging as addDirtyRect for a region given by its edges; the re-adding step of both
     * methods goes through here.
     */
    public final void addDirtyArea(int left, int top, int right, int bottom) {
        if (!this.fullRedraw && this.maxDirtyRects != 0) {
            byte index;
            for (index = 0; index < this.dirtyCount; index++) {
                if (this.dirtyRects[index].unionRegionIfOverlapping(left, top, right, bottom)) {
                    byte oldCount = this.dirtyCount;
                    this.dirtyCount = (byte) (index + 1);
                    for (byte k = this.dirtyCount; k < oldCount; k++) {
                        addDirtyArea(this.dirtyRects[k].left, this.dirtyRects[k].top, this.dirtyRects[k].right, this.dirtyRects[k].bottom);
                    }
                    return;
                }
            }
            if (index < this.maxDirtyRects) {
                this.dirtyCount++;
                this.dirtyRects[index].set(left, top, right, bottom);
                return;
            }
            this.fullRedraw = true;
        }
    }

    /**
     * Like addDirtyRect, but fills nextDirtyRects; overflow sets fullRedrawNext, which paint() turns
     * into a full copy on the next frame.
     */
    public final void addRedrawRect(Rect area) {
        if (area != null && !this.fullRedrawNext && this.maxDirtyRects != 0) {
            byte index;
            for (index = 0; index < this.nextDirtyCount; index++) {
                if (this.nextDirtyRects[index].unionIfIntersecting(area)) {
                    byte oldCount = this.nextDirtyCount;
                    this.nextDirtyCount = (byte) (index + 1);
                    for (byte k = this.nextDirtyCount; k < oldCount; k++) {
                        addRedrawArea(this.nextDirtyRects[k].left, this.nextDirtyRects[k].top, this.nextDirtyRects[k].right, this.nextDirtyRects[k].bottom);
                    }
                    return;
                }
            }
            if (index < this.maxDirtyRects) {
                this.nextDirtyCount++;
                this.nextDirtyRects[index].copyFrom(area);
                return;
            }
            this.fullRedrawNext = true;
        }
    }

    /**
     * Edge-based twin of addRedrawRect, used for its own re-adding and by drawShadowedText; it
     * adds nothing once fullRedrawNext is set.
     */
    public final void addRedrawArea(int left, int top, int right, int bottom) {
        if (!this.fullRedrawNext && this.maxDirtyRects != 0) {
            byte index;
            for (index = 0; index < this.nextDirtyCount; index++) {
                if (this.nextDirtyRects[index].unionRegionIfOverlapping(left, top, right, bottom)) {
                    byte oldCount = this.nextDirtyCount;
                    this.nextDirtyCount = (byte) (index + 1);
                    for (byte k = this.nextDirtyCount; k < oldCount; k++) {
                        addRedrawArea(this.nextDirtyRects[k].left, this.nextDirtyRects[k].top, this.nextDirtyRects[k].right, this.nextDirtyRects[k].bottom);
                    }
                    return;
                }
            }
            if (index < this.maxDirtyRects) {
                this.nextDirtyCount++;
                this.nextDirtyRects[index].set(left, top, right, bottom);
                return;
            }
            this.fullRedrawNext = true;
        }
    }

    /**
     * Fills area in the current color with the clip kept to the parts listed in dirtyRects, so
     * only regions paint() will copy are touched; with redraw set, area is also queued for the
     * next frame. Nothing is drawn when the screen test at the top fails.
     */
    public final void fillClippedRect(Graphics graphics, Rect area, boolean redraw) {
        boolean overlaps = false;
        Rect clip = new Rect(area);
        if (area.intersectIfOverlapping(new Rect(0, 0, this.screenWidth, this.screenHeight))) {
            if (redraw) {
                addRedrawRect(area);
            }
            // Without a usable list the area is filled in a single pass.
            if (this.fullRedraw || this.maxDirtyRects == 0) {
                graphics.setClip(clip.left, clip.top, clip.width(), clip.height());
                graphics.fillRect(clip.left, clip.top, clip.width(), clip.height());
                return;
            }
            for (short index = 0; index < this.dirtyCount; index++) {
                // clip is reset from area only after an iteration whose test returned true, so
                // each dirty rectangle is tested against the same area.
                if (overlaps) {
                    clip.copyFrom(area);
                }
                overlaps = clip.intersectIfOverlapping(this.dirtyRects[index]);
                if (overlaps) {
                    graphics.setClip(clip.left, clip.top, clip.width(), clip.height());
                    graphics.fillRect(clip.left, clip.top, clip.width(), clip.height());
                }
            }
        }
    }

    /**
     * Screen 1 makes run() start with TitleScreen, and pauseState 1 keeps run()'s scene loop going;
     * a missing logo is ignored.
     */
    public final void startGame() {
        this.screenId = 1;
        try {
            this.logoImage = Image.createImage("/res/logo.png");
        } catch (Exception e) {
        }
        this.needsRepaint = true;
        this.display = Display.getDisplay(this.midlet);
        this.display.setCurrent(this);
        this.pauseState = 1;
        // run() starts only after the display shows this canvas and pauseState is 1, since its
        // scene loop checks that state.
        new Thread(this).start();
    }

    /**
     * Allocates a fresh itemCounts array, so any reference kept to the old one no longer follows
     * these counts.
     */
    public final void resetStats() {
        this.stageIndex = 0;
        this.totalEarned = 0;
        this.money = 0;
        this.itemCounts = new int[8];
        this.earned = 0;
        this.enemyKills = 0;
        this.spikeKills = 0;
        this.trapKills = 0;
        this.defenderKills = 0;
        this.hitsTaken = 0;
        this.itemCounts[0] = 999;
        for (int i = 1; i < 8; i++) {
            this.itemCounts[i] = 0;
        }
    }

    /**
     * Returns whether the key in slot index was pressed since the last call and clears that
     * pressed bit, leaving the held bit; a second call without a new press returns false.
     */
    public final boolean takeKeyPress(int index) {
        boolean wasPressed = (this.keyStates[index] & 2) != 0;
        this.keyStates[index] &= -3;
        return wasPressed;
    }

    /**
     * Writes 11 ints (44 bytes) as record 1: stageIndex, totalEarned, money, then
     * itemCounts[0..7]. Record 1 is replaced if any record exists.
     */
    public final boolean saveProgress() {
        // stageIndex advances before writing, so the record holds the stage to play next; it
        // advances even when the store cannot be opened.
        this.stageIndex++;
        MessageLoader msgs = new MessageLoader();
        String recordName = msgs.title;
        RecordStore store = null;
        try {
            // The store is named by MessageLoader's title and created if absent.
            store = RecordStore.openRecordStore(recordName, true);
        } catch (Exception ex) {
            ex.printStackTrace();
            System.out.println("$$$$$$$$$");
        }
        if (store != null) {
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(byteStream);
            try {
                out.writeInt(this.stageIndex);
                out.writeInt(this.totalEarned);
                out.writeInt(this.money);
                for (int i = 0; i < 8; i++) {
                    out.writeInt(this.itemCounts[i]);
                }
                byte[] bytes = byteStream.toByteArray();
                byteStream.close();
                out.close();
                if (store.getNumRecords() != 0) {
                    store.setRecord(1, bytes, 0, bytes.length);
                } else {
                    store.addRecord(bytes, 0, bytes.length);
                }
                System.out.println("save_res = " + store.getNumRecords());
                store.closeRecordStore();
            } catch (Exception ex2) {
                ex2.printStackTrace();
                System.out.println("@@@@@@@@@@@");
                try {
                    store.closeRecordStore();
                } catch (Exception ex3) {
                }
            }
        }
        // Returns false once the advanced stageIndex reaches 10: saving at stageIndex 9 makes it
        // 10 and returns false, while at 8 it returns true.
        if (this.stageIndex >= 10) {
            return false;
        }
        return true;
    }

    /**
     * Draws lines[first] up to but not including lines[first + count], stopping early at the
     * array's end, each one lineStep below the last; with a 12-pixel font, spacing 2 and y 100 the
     * lines sit at 100, 114 and 128. No dirty region is recorded.
     */
    public final void drawLines(Graphics graphics, String[] lines, int first, int count, int spacing, int x, int y, int anchor) {
        Font font = graphics.getFont();
        int lineY = y;
        int lineStep = spacing + font.getHeight();
        int max = Math.min(lines.length, first + count);
        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        for (int line = first; line < max; line++) {
            graphics.drawString(lines[line], x, lineY, anchor);
            lineY += lineStep;
        }
    }

    public final void drawText(Graphics graphics, String text, int x, int y, int anchor) {
        // Earlier clipped drawing may leave a small clip set, so the full screen is restored
        // first.
        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        graphics.drawString(text, x, y, anchor);
    }

    /**
     * Draws a black copy one pixel down and right, then the text in the current color, centred on
     * x.
     */
    public final void drawShadowedText(Graphics graphics, String text, int x, int y, int spacingX, int spacingY, boolean bold) {
        int color = graphics.getColor();
        graphics.setColor(0, 0, 0);
        drawText(graphics, text, x + 1, y + 1, Graphics.TOP | Graphics.HCENTER);
        graphics.setColor(color);
        drawText(graphics, text, x, y, Graphics.TOP | Graphics.HCENTER);
        // Queues a full-width band from y to one pixel past the font height for the next frame,
        // covering the shadow's extra row; with a 12-pixel font at y 40 that is (0, 40, 240, 53).
        addRedrawArea(0, y, this.screenWidth, graphics.getFont().getHeight() + y + 1);
    }

    public final int nextRandomAbs(int bound) {
        int value = nextRandom(bound);
        if (value < 0) {
            return -value;
        }
        return value;
    }

    /**
     * With flush, the rectangle goes into both lists and the image is drawn once at its full
     * extent. A null image draws nothing.
     */
    public final void drawImageClipped(Graphics graphics, Image image, int x, int y, boolean flush) {
        if (image == null) {
            return;
        }
        Rect r1 = new Rect(x, y, x + image.getWidth(), y + image.getHeight());
        boolean overlaps = false;
        Rect clip = new Rect(r1);
        // Only an image that passes the on-screen test is drawn.
        if (r1.intersectIfOverlapping(new Rect(0, 0, this.screenWidth, this.screenHeight))) {
            // Flushing queues the image's rectangle for both this frame's copy and the next one,
            // and draws it in a single pass.
            if (flush) {
                addRedrawRect(r1);
                addDirtyRect(r1);
            }
            if (flush || this.fullRedraw || this.maxDirtyRects == 0) {
                graphics.setClip(clip.left, clip.top, clip.width(), clip.height());
                graphics.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
                return;
            }
            // Otherwise the image is drawn once for each dirty rectangle it overlaps, clipped to
            // that overlap, so pixels outside the listed regions keep their contents.
            for (short index = 0; index < this.dirtyCount; index++) {
                if (overlaps) {
                    clip.copyFrom(r1);
                }
                overlaps = clip.intersectIfOverlapping(this.dirtyRects[index]);
                if (overlaps) {
                    graphics.setClip(clip.left, clip.top, clip.width(), clip.height());
                    graphics.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }

    /**
     * Waits at least duration milliseconds from the call: each pass sleeps the full duration again
     * and an interrupted sleep is retried. Zero or negative durations return at once.
     */
    private static void sleepMillis(int duration) {
        long end = System.currentTimeMillis();
        while (System.currentTimeMillis() - end < duration) {
            try {
                Thread.sleep(duration);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Static access to the private currentScene for other classes.
     */
    static Screen getScene(GameCanvas canvas) {
        return canvas.currentScene;
    }

    public final void commandAction(Command command, Displayable displayable) {
    }

    /**
     * Switches between running (1) and paused (2); other pauseState values are left alone. Pausing
     * requests a full copy on the next frame and calls toggleSound only if sound was enabled, and
     * resuming calls it again only in that case.
     */
    public final void togglePause() {
        if (this.pauseState == 1) {
            this.pauseState = 2;
            this.fullRedrawNext = true;
            this.soundWasOn = this.sound.enabled;
            if (this.soundWasOn) {
                this.sound.toggleSound();
            }
        } else if (this.pauseState == 2) {
            this.pauseState = 1;
            if (this.soundWasOn) {
                this.sound.toggleSound();
            }
        }
    }

    /**
     * showNotify sets fullRedraw again, so the first paint after the canvas returns copies the
     * whole back buffer.
     */
    protected final void hideNotify() {
        this.fullRedraw = false;
        this.sound.stop("/main.MID");
    }

    /**
     * Does nothing until a scene exists. A key that is also a game action sets both slots.
     */
    public final void keyPressed(int keyCode) {
        if (this.currentScene == null) {
            return;
        }
        if (keyCode == -10) {
            return;
        }
        if (keyCode == this.leftSoftKeyCode) {
            // Value 3 sets both the held and the pressed bit; soft keys return before the
            // game-action lookup.
            this.keyStates[17] = 3;
            return;
        }
        if (keyCode == this.rightSoftKeyCode) {
            this.keyStates[18] = 3;
            return;
        }
        switch (keyCode) {
            case KEY_STAR:
                this.keyStates[10] = 3;
                break;
            case KEY_NUM0:
                this.keyStates[0] = 3;
                break;
            case KEY_NUM1:
                this.keyStates[1] = 3;
                break;
            case KEY_NUM2:
                this.keyStates[2] = 3;
                break;
            case KEY_NUM3:
                this.keyStates[3] = 3;
                break;
            case KEY_NUM4:
                this.keyStates[4] = 3;
                break;
            case KEY_NUM5:
                this.keyStates[5] = 3;
                break;
            case KEY_NUM6:
                this.keyStates[6] = 3;
                break;
            case KEY_NUM7:
                this.keyStates[7] = 3;
                break;
            case KEY_NUM8:
                this.keyStates[8] = 3;
                break;
            case KEY_NUM9:
                this.keyStates[9] = 3;
                break;
        }
        switch (getGameAction(keyCode)) {
            case UP:
                this.keyStates[13] = 3;
                return;
            case LEFT:
                this.keyStates[15] = 3;
                return;
            case RIGHT:
                this.keyStates[16] = 3;
                break;
            case DOWN:
                this.keyStates[14] = 3;
                return;
            case FIRE:
                this.keyStates[12] = 3;
                return;
        }
    }

    /**
     * Clears only the held bit, so a press that takeKeyPress has not consumed is still reported
     * after release. Unlike keyPressed, code -10 is not filtered here.
     */
    public final void keyReleased(int keyCode) {
        if (this.currentScene == null) {
            return;
        }
        if (keyCode == this.leftSoftKeyCode) {
            this.keyStates[17] &= -2;
            return;
        }
        if (keyCode == this.rightSoftKeyCode) {
            this.keyStates[18] &= -2;
            return;
        }
        switch (keyCode) {
            case KEY_STAR:
                this.keyStates[10] &= -2;
                break;
            case KEY_NUM0:
                this.keyStates[0] &= -2;
                break;
            case KEY_NUM1:
                this.keyStates[1] &= -2;
                break;
            case KEY_NUM2:
                this.keyStates[2] &= -2;
                break;
            case KEY_NUM3:
                this.keyStates[3] &= -2;
                break;
            case KEY_NUM4:
                this.keyStates[4] &= -2;
                break;
            case KEY_NUM5:
                this.keyStates[5] &= -2;
                break;
            case KEY_NUM6:
                this.keyStates[6] &= -2;
                break;
            case KEY_NUM7:
                this.keyStates[7] &= -2;
                break;
            case KEY_NUM8:
                this.keyStates[8] &= -2;
                break;
            case KEY_NUM9:
                this.keyStates[9] &= -2;
                break;
        }
        switch (getGameAction(keyCode)) {
            case UP:
                this.keyStates[13] &= -2;
                return;
            case LEFT:
                this.keyStates[15] &= -2;
                return;
            case RIGHT:
                this.keyStates[16] &= -2;
                break;
            case DOWN:
                this.keyStates[14] &= -2;
                return;
            case FIRE:
                this.keyStates[12] &= -2;
                return;
        }
    }

    /**
     * Copies the prepared frame to the screen, then makes the regions gathered for the next frame
     * current; clearing needsRepaint at the end releases repaintAndWait.
     */
    protected final void paint(Graphics graphics) {
        graphics.translate(0, 0);
        graphics.setFont(this.font);
        // During splash phases, or without a back buffer, the screen is drawn straight to the
        // screen.
        if (this.backBuffer == null || this.phase != 0) {
            drawCurrentStage(graphics);
        } else if (this.fullRedraw) {
            graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
            graphics.drawImage(this.backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(0, 0, 1, 1);
            graphics.drawImage(this.backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        } else {
            // Only copy the dirty regions from the back buffer.
            for (int i = 0; i < this.dirtyCount; i++) {
                Rect r = this.dirtyRects[i];
                graphics.setClip(r.left, r.top, r.width(), r.height());
                graphics.drawImage(this.backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
            }
            graphics.setClip(0, 0, 1, 1);
            graphics.drawImage(this.backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        // The regions collected for the next frame become the current ones.
        this.fullRedraw = this.fullRedrawNext;
        this.fullRedrawNext = false;
        this.dirtyCount = this.nextDirtyCount;
        this.nextDirtyCount = 0;
        // Entries are copied into dirtyRects rather than swapped, so each list keeps its own Rect
        // objects for reuse.
        for (int i = 0; i < this.dirtyCount; i++) {
            this.dirtyRects[i].copyFrom(this.nextDirtyRects[i]);
        }
        this.needsRepaint = false;
    }

    /**
     * Phase 0 paints the current screen only when it is attached; phase 1 paints one splash frame
     * and drops back to phase 0, so each splash needs its own repaint request.
     */
    private void drawCurrentStage(Graphics graphics) {
        graphics.setFont(this.font);
        switch (this.phase) {
            case 0:
                if (this.currentScreen != null && this.currentScreen.attached) {
                    graphics.translate(0, 0);
                    this.currentScreen.paint(graphics);
                    return;
                }
                break;
            case 1:
                // The splash shows the logo when one is loaded, else the loader animation with its
                // progress bar, else text lines.
                if (this.logoImage != null) {
                    graphics.setColor(0xFFFFFF);
                    graphics.setClip(0, 0, this.layoutWidth, this.layoutHeight);
                    graphics.fillRect(0, 0, this.layoutWidth, this.layoutHeight);
                    if (this.bannerImage != null) {
                        graphics.drawImage(this.bannerImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                    }
                    // This centres the logo at (120, 160) on a 240x320 screen.
                    graphics.drawImage(this.logoImage, this.layoutWidth >> 1, this.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                } else if (this.loader != null) {
                    int centerX = this.layoutWidth >> 1;
                    int centerY = this.layoutHeight >> 1;
                    graphics.setColor(0);
                    graphics.setClip(0, 0, this.layoutWidth, this.layoutHeight);
                    graphics.fillRect(0, 0, this.layoutWidth, this.layoutHeight);
                    // On the 240x320 layout the animation is placed at (80, 150) and the bar
                    // outline starts at (99, 159).
                    this.loader.paint(centerX - 40, centerY - 10, graphics, this.loaderFrame);
                    centerX -= 20;
                    graphics.setColor(0xFFFFFF);
                    graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                    graphics.drawRect(centerX - 1, centerY - 1, 51, 5);
                    graphics.setColor(0xFF0000);
                    // The outline drawn one pixel outside leaves a 50x4 interior, so loadProgress
                    // 100 fills the bar and 60 fills 30 pixels.
                    graphics.fillRect(centerX, centerY, this.loadProgress >> 1, 4);
                } else {
                    graphics.setClip(0, 0, this.layoutWidth, this.layoutHeight);
                    graphics.setColor(0x690000);
                    graphics.fillRect(0, 0, this.layoutWidth, this.layoutHeight);
                    graphics.setColor(0xFFFF00);
                    MessageLoader msgs = new MessageLoader();
                    // Lines from /game.msg are drawn from mid-screen down, centred horizontally.
                    String[] lines = msgs.loadMessages("/game.msg", 21);
                    drawLines(graphics, lines, 0, lines.length, 0, this.layoutWidth >> 1, this.screenHeight >> 1, Graphics.TOP | Graphics.HCENTER);
                }
                this.phase = 0;
                break;
        }
    }

    /**
     * Draws the current screen into the back buffer (phase 0 only; phase 1 is drawn directly by
     * paint()), requests a repaint and polls every 5 ms until paint() has run. Because it blocks
     * until then, it has to be called from a thread other than the one that calls paint();
     * isRefreshing is true during the wait.
     */
    public final void repaintAndWait(boolean refreshing) {
        this.isRefreshing = refreshing;
        if (this.backBuffer != null && this.phase == 0) {
            drawCurrentStage(this.backBuffer.getGraphics());
        }
        this.needsRepaint = true;
        repaint();
        // paint() clears the flag once the frame is shown.
        while (this.needsRepaint) {
            try {
                Thread.sleep(5L);
            } catch (Exception e) {
            }
        }
        this.isRefreshing = false;
    }

    public final void run() {
        DataInputStream dataInputStream;
        // The logo delay in milliseconds is the short at byte offset 8 of /res/sys.jdat; 2000 is
        // kept if the file is missing or too short.
        short delay = 2000;
        try {
            dataInputStream = new DataInputStream(getClass().getResourceAsStream("/res/sys.jdat"));
            dataInputStream.skip(8);
            delay = dataInputStream.readShort();
            dataInputStream.close();
        } catch (Exception e) {
        }
        byte logoIndex = 0;
        // Show numbered logos until one is missing, then run the game.
        while (true) {
            // Each pass waits the delay, then tries /res/logo0.png, logo1.png and so on; a loaded
            // logo is shown through a phase-1 repaint, and at logo1 the banner is also loaded and
            // drawn under it and the logos after it.
            sleepMillis(delay);
            try {
                this.logoImage = Image.createImage("/res/logo" + logoIndex + ".png");
                if (logoIndex == 1) {
                    this.bannerImage = Image.createImage("/res/bbx.png");
                }
            } catch (Exception e2) {
                // The scene loop runs only while pauseState is 1.
                while (this.pauseState == 1) {
                    // logoImage still holds the last logo that loaded, so the loader is skipped on
                    // the first pass unless no logo image was ever loaded; the end of every pass
                    // clears it, so later passes show the loader.
                    if (this.logoImage == null) {
                        this.loadProgress = 0;
                        this.loader = new AnimationPlayer();
                        this.loader.load("/Loading.prj", this);
                        this.loaderFrame = SpriteLoader.createFrame(0, 0, 4);
                        this.fullRedraw = true;
                        // Without any animation sequences the loader is dropped and the text
                        // splash is drawn once instead.
                        if (this.loader.sequenceCount > 0) {
                            new GameLoop(this).start();
                        } else {
                            this.loader = null;
                            this.phase = 1;
                            repaintAndWait(true);
                        }
                    }
                    // Ids not listed keep the previous scene object.
                    switch (this.screenId) {
                        case 1:
                            this.currentScene = new TitleScreen(this);
                            break;
                        case 2:
                            this.currentScene = new GameScreen(this);
                            break;
                        case 3:
                        case 4:
                        case 6:
                        case 7:
                        case 8:
                        case 9:
                        case 10:
                        case 11:
                        case 13:
                            this.currentScene = new StageScreen(this);
                            break;
                        case 12:
                            this.currentScene = new GameOverScreen(this);
                            break;
                        default:
                            break;
                    }
                    // Marks loading complete so any bar drawn now is full.
                    this.loadProgress = 100;
                    if (this.currentScene != null) {
                        // Blocks until the scene's run() returns; a scene not marked finished
                        // stays current and runs again on the next pass unless screenId now names
                        // another scene.
                        this.currentScene.run();
                        if (this.currentScene.finished) {
                            this.currentScene = null;
                        }
                    }
                    this.logoImage = null;
                    // Screen 0 ends the loop; state 8 then releases sound and quits the MIDlet.
                    if (this.screenId == 0) {
                        this.pauseState = 8;
                    }
                }
                // Only state 8 releases sound and ends the MIDlet; any other state just ends this
                // thread.
                if (this.pauseState == 8) {
                    this.sound.releaseAll();
                    this.midlet.quit();
                }
                return;
            }
            // Reaching here means logo number logoIndex loaded; the next index is tried after the
            // following delay.
            logoIndex++;
            this.phase = 1;
            repaintAndWait(true);
        }
    }

    /**
     * Random.nextInt() % bound keeps nextInt's sign, giving -(bound-1) to bound-1: 1234567 % 100
     * is 67 and -257 % 100 is -57. A bound of 0 throws ArithmeticException.
     */
    public final int nextRandom(int bound) {
        return this.random.nextInt() % bound;
    }

    protected final void showNotify() {
        this.fullRedraw = true;
    }
}
