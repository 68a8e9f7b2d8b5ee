/*
 * Title menu. onEnter reads the sound setting from the "sound" record store, writing a record when
 * that read fails, then loads the title art and starts the looping main tune unless sound is off.
 * Keys 13 and 14 move through six entries with wrap-around, repainting the old and new highlight
 * areas. Key 12 sets the next screenId and usually finishes the screen. Entry 1 first loads saved
 * progress from another record store. Entry 3 keeps this screen running in the sound view, where
 * select applies the choice and saves it.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Main menu with six entries, plus the sound setting view shown while game.screenId is 14.
 */
public final class TitleScreen extends Screen {
    /**
     * Sequence 0 holds one highlight group per menu entry, drawn over the title image.
     */
    private AnimationPlayer sprites = new AnimationPlayer();
    private Image titleImage;
    private byte selected;
    /**
     * Index 0 is the on icon and index 1 the off icon, so soundOff picks the icon directly.
     */
    private Image[] soundIcons = new Image[2];
    /**
     * 0 means sound on and 1 means off. It is stored as an int in record 1 of the "sound" store.
     */
    private int soundOff = 0;

    public TitleScreen(GameCanvas game) {
        this.attach(game);
    }

    public final void onEnter() {
        try {
            RecordStore rs = RecordStore.openRecordStore("sound", false);
            ByteArrayInputStream bais = new ByteArrayInputStream(rs.getRecord(1));
            DataInputStream dis = new DataInputStream(bais);
            this.soundOff = dis.readInt();
            dis.close();
            bais.close();
            rs.closeRecordStore();
            System.gc();
        } catch (Exception e) {
            // Any failure here, such as no store yet, writes the current value (0 unless the read
            // set it) through saveSound.
            this.saveSound();
        }

        this.sprites.load("/title.prj", this.game);

        try {
            this.titleImage = Image.createImage("/res/title.png");
            this.soundIcons[0] = Image.createImage("/res/soundOn.png");
            this.soundIcons[1] = Image.createImage("/res/soundOff.png");
        } catch (Exception e) {
        }

        this.selected = 0;
        // Sounds already held are released before the menu tune is requested.
        this.game.sound.releaseAll();
        if (this.soundOff == 0) {
            this.game.sound.play("/main.MID", -1);
        }

    }

    public final void paint(Graphics g) {
        if (this.soundOff == 0) {
            // The play request is repeated on every paint while sound is on.
            this.game.sound.play("/main.MID", -1);
        }

        this.game.drawImageClipped(g, this.titleImage, 0, 0, true);
        // The highlight for the selected entry is drawn over the full title image.
        this.sprites.sequences[0].groups[this.selected].drawFrames(0, 0, this.sprites.resources, g, false);
        if (this.game.screenId == 14) {
            this.game.drawImageClipped(g, this.soundIcons[this.soundOff], 70, 180, false);
        }

    }

    public final void update() {
        if (this.game.screenId == 14) {
            // Left chooses on and right chooses off. Select applies the choice, stores it and
            // returns to screen 1.
            if (this.isPressed(15)) {
                this.soundOff = 0;
            } else if (this.isPressed(16)) {
                this.soundOff = 1;
            }

            if (this.isPressed(12)) {
                if (this.soundOff == 1) {
                    this.game.sound.stop("/main.MID");
                } else if (this.soundOff == 0) {
                    this.game.sound.play("/main.MID", -1);
                }

                this.game.screenId = 1;
                this.saveSound();
                this.finished = true;
            }

        } else {
            if (this.isPressed(13)) {
                // The old entry's highlight area is queued before the change and the new one after
                // it, so both get redrawn.
                this.repaint(this.sprites.sequences[0].groups[this.selected].getBounds(0, 0));
                --this.selected;
                // selected is a byte, so going below 0 is caught here and wraps to the last entry,
                // 5.
                if (this.selected < 0) {
                    this.selected = 5;
                }

                this.repaint(this.sprites.sequences[0].groups[this.selected].getBounds(0, 0));
            }

            if (this.isPressed(14)) {
                this.repaint(this.sprites.sequences[0].groups[this.selected].getBounds(0, 0));
                ++this.selected;
                if (this.selected > 5) {
                    this.selected = 0;
                }

                this.repaint(this.sprites.sequences[0].groups[this.selected].getBounds(0, 0));
            }

            if (this.isPressed(12)) {
                switch(this.selected) {
                case 0:
                    // Entry 0 starts a new game at screen 4 with the stats cleared.
                    this.game.screenId = 4;
                    this.game.resetStats();
                    if (this.soundOff == 0) {
                        this.game.sound.stop("/main.MID");
                    }

                    this.finished = true;
                    break;
                case 1:
                    MessageLoader loader = new MessageLoader();

                    try {
                        // Record 1 holds stageIndex, totalEarned, money and then eight
                        // itemCounts, all as ints: 44 bytes in total.
                        RecordStore rs = RecordStore.openRecordStore(loader.title, false);
                        ByteArrayInputStream bais = new ByteArrayInputStream(rs.getRecord(1));
                        DataInputStream dis = new DataInputStream(bais);
                        System.out.println("res = " + rs.getNumRecords());
                        game.stageIndex = dis.readInt();
                        System.out.println("game.d_Stage" + game.stageIndex);
                        game.totalEarned = dis.readInt();
                        game.money = dis.readInt();
                        System.out.println("game.d_Money" + game.money);

                        for(int i = 0; i < 8; ++i) {
                            game.itemCounts[i] = dis.readInt();
                        }

                        dis.close();
                        bais.close();
                        rs.closeRecordStore();
                    } catch (Exception e) {
                        e.printStackTrace();
                        System.out.println("@@@@@@@@@@@@@@");
                    }

                    // Screen 8 is entered even if loading fails. Fields read before the failure
                    // keep their new values.
                    this.game.screenId = 8;

                    if (this.soundOff == 0) {
                        this.game.sound.stop("/main.MID");
                    }

                    this.finished = true;
                    break;
                case 2:
                    this.game.screenId = 3;
                    if (this.soundOff == 0) {
                        this.game.sound.stop("/main.MID");
                    }

                    this.finished = true;
                    break;
                case 3:
                    // Entry 3 switches to the sound view on this same screen, so finished stays
                    // false and paint shows the icon.
                    this.game.screenId = 14;
                    this.finished = false;
                    break;
                case 4:
                    this.game.screenId = 13;
                    if (this.soundOff == 0) {
                        this.game.sound.stop("/main.MID");
                    }

                    this.finished = true;
                    break;
                case 5:
                    // Entry 5 sets screen 0 and finishes.
                    this.game.screenId = 0;
                    this.finished = true;
                }
            }
        }

    }
    /**
     * Writes soundOff as a four-byte int. It replaces record 1 if the store has any records and
     * adds a record otherwise. On any failure it only tries to close the store.
     */
    private void saveSound() {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("sound", true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeInt(this.soundOff);
            byte[] data = baos.toByteArray();
            baos.close();
            dos.close();
            if (rs.getNumRecords() != 0) {
                rs.setRecord(1, data, 0, data.length);
            } else {
                rs.addRecord(data, 0, data.length);
            }

            rs.closeRecordStore();
        } catch (Exception e) {
            try {
                rs.closeRecordStore();
            } catch (Exception e2) {
            }
        }

    }
}
