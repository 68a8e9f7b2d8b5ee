/*
 * onEnter loads message groups and layout values for the current screenId, and some screens also
 * read numbers from bundled data files. paint draws a header band, then the current page of labels
 * with extras for that screen, then the grid cells on grid screens. update reads keys and moves
 * the selection or page or buys items. On key 17 it sets the next screenId and finishes. The flags
 * needsHeaderRedraw, needsRedraw and dirty select what paint draws, and repaint, repaintRegion and
 * showLabels queue the areas that changed. Each entry to screen 7 adds the stage's earnings to the
 * game's counters.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Screen whose layout depends on game.screenId at onEnter: a paged text screen, a fixed page chosen
 * by stageIndex, a shop grid of eight cells with an item sub-menu, or a cell picker that reports
 * the chosen cell through exitCode.
 */
public final class StageScreen extends Screen {
    /**
     * Animation data from /title.prj; groups 0 and 1 of sequence 1 make up the header band.
     */
    private AnimationPlayer titleSprites;
    /**
     * Animation data from /share.prj. Sequence 0 has one picture group per stageIndex. In sequence
     * 1, group 0 is the selection frame and groups 1 to 8 are the images of cells 0 to 7.
     */
    private AnimationPlayer shareSprites;
    /**
     * Picked cell, written to exitCode when screen 11 ends.
     */
    private int cell;
    /**
     * Three lines per cell, so cell n uses hints n*3 to n*3+2.
     */
    private String[] hints;
    /**
     * When set, paint draws the grid, or only the selected item while in the sub-menu.
     */
    private boolean dirty;
    private int cellHeight;
    private String[] itemNames;
    /**
     * Grid cell 0 to 7. The value -1 means there is no grid, and update then pages through labels
     * instead.
     */
    private int selected;
    private int cellWidth;
    private int gridX;
    private int gridY;
    private int linesPerPage;
    /**
     * Index of the first label drawn. In screen 11 it also follows the selected cell.
     */
    private int scroll;
    private Image noCashImage;
    /**
     * Seven rows of {price, amount bought}. Row n - 1 belongs to grid cell n.
     */
    private int[][] offers;
    /**
     * While set, the no-cash image is shown and the next input only dismisses it.
     */
    private boolean showingMessage;
    /**
     * Screen 7 values, drawn as a right-aligned column beside the labels with the same scroll.
     */
    private String[] stats;
    private boolean needsHeaderRedraw;
    private boolean allowScroll;
    /**
     * Screen 10 item view, entered by selecting a cell from 1 to 7. Here left and right cycle
     * through those cells and select buys.
     */
    private boolean inSubMenu;
    private boolean needsRedraw;
    private String[] labels;
    private String[] altLabels;
    /**
     * 0 draws labels; any other value draws altLabels, the item-view text of screen 10.
     */
    private int labelIndex;
    private int textLeft;
    private int textTop;
    private String[] headers;
    /**
     * Index into headers of the line drawn centred at the top.
     */
    private int headerIndex;

    /**
     * cell becomes the first selection and scroll when the screen runs as screen 11. The
     * other constructor leaves cell at 0.
     */
    public StageScreen(GameCanvas game, int cell) {
        this.titleSprites = new AnimationPlayer();
        this.shareSprites = new AnimationPlayer();
        this.needsHeaderRedraw = true;
        this.dirty = false;
        this.allowScroll = true;
        this.scroll = 0;
        this.linesPerPage = 9;
        this.needsRedraw = true;
        this.textLeft = 8;
        this.textTop = 32;
        this.inSubMenu = false;
        this.gridX = 69;
        this.gridY = 32;
        this.cellWidth = 26;
        this.cellHeight = 26;
        this.selected = -1;
        this.showingMessage = false;
        this.attach(game);
        this.cell = cell;
    }

    public StageScreen(GameCanvas game) {
        this.titleSprites = new AnimationPlayer();
        this.shareSprites = new AnimationPlayer();
        this.needsHeaderRedraw = true;
        this.dirty = false;
        this.allowScroll = true;
        this.scroll = 0;
        this.linesPerPage = 9;
        this.needsRedraw = true;
        this.textLeft = 8;
        this.textTop = 32;
        this.inSubMenu = false;
        this.gridX = 69;
        this.gridY = 32;
        this.cellWidth = 26;
        this.cellHeight = 26;
        this.selected = -1;
        this.showingMessage = false;
        this.attach(game);
    }

    public final void onEnter() {
        // Both sprite files are loaded on every entry, before the layout switch, because paint
        // uses them on all screens.
        this.titleSprites.load("/title.prj", this.game);
        this.shareSprites.load("/share.prj", this.game);
        this.labelIndex = 0;
        MessageLoader loader = new MessageLoader();

        // Each case picks the message groups for header and labels and the text origin. A screenId
        // with no case leaves headers and labels as they were.
        switch(this.game.screenId) {
        case 3:
            this.headers = loader.loadMessages("/game.msg", 2);
            this.labels = loader.loadMessages("/game.msg", 1);
            this.headerIndex = 1;
            this.textLeft = 8;
            this.textTop = 32;
            break;
        case 4:
            this.headers = loader.loadMessages("/game.msg", 2);
            this.labels = loader.loadMessages("/game.msg", 0);
            this.headerIndex = 0;
            this.textLeft = 8;
            this.textTop = 32;
            break;
        case 6:
            this.headers = loader.loadMessages("/game.msg", 2);
            this.labels = loader.loadMessages("/game.msg", 7);
            this.headerIndex = 4;
            this.textLeft = 8;
            this.textTop = 32;
            break;
        case 7:
            this.headers = loader.loadMessages("/game.msg", 2);
            this.labels = loader.loadMessages("/game.msg", 12);
            this.headerIndex = 5;
            this.textLeft = 8;
            this.textTop = 32;
            this.stats = new String[8];
            this.stats[0] = String.valueOf(this.game.hitsTaken);
            this.stats[1] = String.valueOf(this.game.defenderKills);
            this.stats[2] = String.valueOf(this.game.trapKills);
            this.stats[3] = String.valueOf(this.game.spikeKills);
            this.stats[4] = String.valueOf(this.game.enemyKills);
            // If reading fails before the first int is read, v stays 0 and the totals below gain
            // only the existing earned value.
            int v = 0;
            DataInputStream d = null;

            try {
                d = new DataInputStream(this.getClass().getResourceAsStream("/res/stage2.jdat"));
                // The first int times stageIndex sets how far to skip. With a first int of 4 and
                // stageIndex 3, v is 12, so 14 bytes are skipped after the two ints and the
                // short is read at byte 22.
                v = d.readInt() * this.game.stageIndex;
                d.readInt();
                d.skip(v + 2);
                v = d.readShort();
            } catch (Exception e) {
            }
            try {
                // d is still null if the stream was never created; the catch absorbs that case as
                // well.
                d.close();
            } catch (Exception e) {
            }

            this.stats[5] = String.valueOf(v);
            // Order matters here: earned takes v first, and the new earned total is then added to
            // both totalEarned and money. With earned 5 and v 3, earned becomes 8, totalEarned 10
            // becomes 18 and money 20 becomes 28.
            this.game.earned += v;
            this.stats[6] = String.valueOf(this.game.earned);
            this.game.totalEarned += this.game.earned;
            this.stats[7] = String.valueOf(this.game.totalEarned);
            this.game.money += this.game.earned;
            break;
        case 8:
            this.headers = loader.loadMessages("/game.msg", 3);
            this.labels = loader.loadMessages("/game.msg", 16);
            this.headerIndex = this.game.stageIndex;
            this.textLeft = 8;
            this.textTop = 68;
            this.linesPerPage = 3;
            // This shows one fixed page of three lines per stageIndex value. For example,
            // stageIndex 2 shows labels 6 to 8. Scrolling is off, so the page never changes.
            this.scroll = this.game.stageIndex * this.linesPerPage;
            this.allowScroll = false;
            break;
        case 9:
            this.headers = loader.loadMessages("/game.msg", 3);
            this.labels = loader.loadMessages("/game.msg", 6);
            this.headerIndex = 10;
            this.textLeft = 8;
            this.textTop = 68;
            this.linesPerPage = 3;
            this.scroll = this.game.stageIndex * this.linesPerPage;
            this.allowScroll = false;
            break;
        case 10:
            this.headers = loader.loadMessages("/game.msg", 2);
            this.labels = loader.loadMessages("/game.msg", 14);
            // altLabels are the lines shown in the item view once a cell is chosen.
            this.altLabels = loader.loadMessages("/game.msg", 13);
            this.itemNames = loader.loadMessages("/game.msg", 10);
            this.hints = loader.loadMessages("/game.msg", 11);
            this.headerIndex = 3;
            this.textLeft = 14;
            this.textTop = 85;
            this.scroll = 0;
            this.linesPerPage = 1;
            this.allowScroll = false;
            // Setting dirty and selected 0 turns the grid on with cell 0 highlighted on the first
            // paint.
            this.dirty = true;
            this.selected = 0;
            this.offers = new int[7][2];
            DataInputStream in = null;

            try {
                this.noCashImage = Image.createImage("/res/nocash.png");
                in = new DataInputStream(this.getClass().getResourceAsStream("/res/item.jdat"));
                // The first 8 bytes are skipped. Each record is then 4 skipped bytes, a price
                // short and an amount short, 8 bytes in all, so record i starts at byte 8 + 8i.
                in.skip(8L);

                for(int i = 0; i < 7; ++i) {
                    in.skip(4L);
                    this.offers[i][0] = in.readShort();
                    this.offers[i][1] = in.readShort();
                }
            } catch (Exception e) {
            }
            try {
                in.close();
            } catch (Exception e) {
            }
            break;
        case 11:
            this.headers = loader.loadMessages("/game.msg", 2);
            this.labels = loader.loadMessages("/game.msg", 10);
            this.hints = loader.loadMessages("/game.msg", 11);
            this.headerIndex = 2;
            this.textLeft = 14;
            this.textTop = 85;
            // The cell given to the constructor seeds both scroll and selection, so its label and
            // item count show first.
            this.scroll = this.cell;
            this.linesPerPage = 1;
            this.allowScroll = false;
            this.dirty = true;
            this.selected = this.scroll;
            break;
        case 13:
            this.headers = loader.loadMessages("/game.msg", 2);
            this.labels = loader.loadMessages("/game.msg", 22);
            this.headerIndex = 6;
            this.textLeft = 8;
            this.textTop = 32;
            break;
        }

    }

    public final void paint(Graphics g) {
        // Line height of the current font; it places the item counts and hints below the first
        // label line.
        int fh = g.getFont().getHeight();
        g.setColor(128, 0, 0);
        // The full screen is filled first, so every later layer draws over a plain background.
        this.game.fillClippedRect(g, new Rect(0, 0, this.game.screenWidth, this.game.screenHeight), false);
        // Nothing in paint clears this flag, so once set the header is drawn on every paint.
        if (this.needsHeaderRedraw) {
            this.titleSprites.sequences[1].groups[0].drawFrames(0, 0, this.titleSprites.resources, g, false);

            // Group 1 is repeated every 3 pixels for x from 0 to 60, giving 21 copies across the
            // band.
            for(int x = 0; x < 63; x += 3) {
                this.titleSprites.sequences[1].groups[1].drawFrames(x, 0, this.titleSprites.resources, g, false);
            }

            g.setColor(224, 224, 128);
            this.game.drawText(g, this.headers[this.headerIndex], this.game.screenWidth >> 1, 4, Graphics.TOP | Graphics.HCENTER);
            // Screens 8 and 9 draw the sprite group chosen by stageIndex and then fall through to
            // default.
            switch(this.game.screenId) {
            case 8:
            case 9:
                this.shareSprites.sequences[0].groups[this.game.stageIndex].drawFrames((this.game.screenWidth >> 1) - 16, 32, this.shareSprites.resources, g, false);
            default:
                this.needsHeaderRedraw = true;
            }
        }

        String[] linesToDraw;
        // Like the header flag, this one is left set after drawing.
        if (this.needsRedraw) {
            g.setColor(224, 224, 0);
            if (this.labelIndex == 0) {
                linesToDraw = this.labels;
            } else {
                linesToDraw = this.altLabels;
            }

            // Draws linesPerPage lines starting at index scroll from (textLeft, textTop).
            this.game.drawLines(g, linesToDraw, this.scroll, this.linesPerPage, 0, this.textLeft, this.textTop, Graphics.TOP | Graphics.LEFT);
            this.needsRedraw = true;
            switch(this.game.screenId) {
            case 7:
                // Values at textLeft + 212 form a right-aligned column beside the labels.
                this.game.drawLines(g, this.stats, this.scroll, this.linesPerPage, 0, this.textLeft + 212, this.textTop, Graphics.TOP | Graphics.RIGHT);
                break;
            case 10:
                if (!this.inSubMenu) {
                    g.setColor(255, 255, 255);
                    // Cell 0 has no price. Cell n shows offers[n - 1][0].
                    if (this.selected > 0) {
                        this.game.drawText(g, String.valueOf(this.offers[this.selected - 1][0]), this.textLeft + 212, this.textTop, Graphics.TOP | Graphics.RIGHT);
                    }

                    // Three hint lines for the selected cell, one line below the price: cell 2
                    // uses hints 6 to 8.
                    this.game.drawLines(g, this.hints, this.selected * 3, 3, 0, this.textLeft, this.textTop + fh, Graphics.TOP | Graphics.LEFT);
                    break;
                }

                // Item view: the item name in green at (40, 32), then money and this cell's stock
                // right-aligned on the first two label lines.
                g.setColor(0, 224, 0);
                this.game.drawText(g, this.itemNames[this.selected], 40, 32, Graphics.TOP | Graphics.LEFT);
                g.setColor(255, 255, 255);
                this.game.drawText(g, String.valueOf(this.game.money), this.textLeft + 212, this.textTop, Graphics.TOP | Graphics.RIGHT);
                // itemCounts is indexed by the cell number (1 to 7), one higher than the offers
                // index.
                this.game.drawText(g, String.valueOf(this.game.itemCounts[this.selected]), this.textLeft + 212, this.textTop + fh, Graphics.TOP | Graphics.RIGHT);
                // Hints start below all of the item-view labels: with three altLabels they begin
                // three line heights under textTop.
                this.game.drawLines(g, this.hints, this.selected * 3, 3, 0, this.textLeft, this.textTop + fh * linesToDraw.length, Graphics.TOP | Graphics.LEFT);
                if (this.showingMessage) {
                    // Drawn last, so the no-cash notice covers the text under it.
                    this.game.drawImageClipped(g, this.noCashImage, 60, 57, false);
                }
                break;
            case 11:
                g.setColor(255, 255, 255);
                // Screen 11 shows the stock of the selected cell beside its label, with the cell's
                // hints below.
                this.game.drawText(g, String.valueOf(this.game.itemCounts[this.selected]), this.textLeft + 212, this.textTop, Graphics.TOP | Graphics.RIGHT);
                this.game.drawLines(g, this.hints, this.selected * 3, 3, 0, this.textLeft, this.textTop + fh, Graphics.TOP | Graphics.LEFT);
            }
        }

        if (this.dirty) {
            if (!this.inSubMenu) {
                // The grid has 4 columns and 2 rows. Cell idx sits at column idx % 4 and row idx
                // >> 2, so cell 6 is drawn at (69 + 52, 32 + 26) = (121, 58).
                for(int idx = 0; idx < 8; ++idx) {
                    int x = this.gridX + this.cellWidth * (idx % 4);
                    int y = this.gridY + this.cellHeight * (idx >> 2);
                    this.shareSprites.sequences[1].groups[idx + 1].drawFrames(x, y, this.shareSprites.resources, g, false);
                    if (this.selected == idx) {
                        // The selection frame, group 0, is drawn over the selected cell's image.
                        this.shareSprites.sequences[1].groups[0].drawFrames(x, y, this.shareSprites.resources, g, false);
                    }
                }
            } else {
                // In the item view only the selected item's image is drawn, at (10, 32).
                this.shareSprites.sequences[1].groups[this.selected + 1].drawFrames(10, 32, this.shareSprites.resources, g, false);
            }

            this.dirty = true;
        }

    }

    public final void update() {
        int change;
        // A shown no-cash notice takes the next input: the notice is cleared and the text area
        // repainted, and nothing else happens.
        if (this.showingMessage) {
            if (this.hasInput()) {
                this.showingMessage = false;
                this.clearInputs();
                this.showLabels(this.textLeft, this.gridY, true, true);
            }
        } else if (this.isPressed(17)) {
            if (!this.inSubMenu) {
                // Chooses the next screen. Every path through this switch, including screens with
                // no case, reaches finished = true.
                switch(this.game.screenId) {
                case 3:
                    this.game.screenId = 1;
                    break;
                case 4:
                    this.game.screenId = 8;
                    break;
                case 6:
                    this.game.screenId = 1;
                    // Screen 6 also clears the game's stats before returning to screen 1.
                    this.game.resetStats();
                    break;
                case 7:
                    this.game.screenId = 10;
                    break;
                case 8:
                    this.game.screenId = 2;
                    break;
                case 9:
                    // A stageIndex below 9 leads to screen 7. Otherwise the game goes to screen
                    // 6.
                    if (this.game.stageIndex < 9) {
                        this.game.screenId = 7;
                    } else {
                        this.game.screenId = 6;
                    }
                    break;
                case 10:
                    // The game goes to screen 8 when saveProgress reports success and to screen 6
                    // otherwise.
                    if (this.game.saveProgress()) {
                        this.game.screenId = 8;
                    } else {
                        this.game.screenId = 6;
                    }
                    break;
                case 11:
                    this.cell = (byte)this.selected;
                    this.game.screenId = 2;
                    this.exitCode = this.cell;
                    break;
                default:
                    break;
                case 13:
                    this.game.screenId = 1;
                }

                this.finished = true;
            } else {
                // This restores the grid text layout that onEnter sets up for screen 10.
                this.inSubMenu = !this.inSubMenu;
                this.textLeft = 14;
                this.textTop = 85;
                this.labelIndex = 0;
                this.scroll = 0;
                this.linesPerPage = 1;
                // resetView forces a full redraw, so the item view is replaced by the grid.
                this.resetView();
            }
        } else if (this.selected == -1) {
            if (this.allowScroll) {
                if (this.isPressed(13)) {
                    // Paging back stops at the first page: with 9 lines per page, scroll 9 goes to
                    // 0, but scroll 0 stays.
                    if (this.scroll - this.linesPerPage >= 0) {
                        this.scroll -= this.linesPerPage;
                        this.showLabels(this.textLeft, this.textTop, true, false);
                    }
                } else if (this.isPressed(14) && this.scroll + this.linesPerPage < this.labels.length) {
                    this.scroll += this.linesPerPage;
                    this.showLabels(this.textLeft, this.textTop, true, false);
                }
            }

        } else {
            // change keeps the previous cell so its frame can be repainted after the move.
            change = this.selected;
            if (!this.inSubMenu) {
                // Keys 13 and 14 both switch rows in the branch below, 15 and 16 move left and
                // right, and 12 selects.
                if (!this.isPressed(13) && !this.isPressed(14)) {
                    if (this.isPressed(15)) {
                        // Moving left wraps within the row: 0 goes to 3 and 4 goes to 7.
                        --this.selected;
                        if (this.selected == -1) {
                            this.selected = 3;
                        } else if (this.selected == 3) {
                            this.selected = 7;
                        }

                        this.dirty = true;
                        this.needsRedraw = true;
                    } else if (this.isPressed(16)) {
                        // Moving right wraps within the row: 3 goes to 0 and 7 goes to 4.
                        ++this.selected;
                        if (this.selected == 4) {
                            this.selected = 0;
                        } else if (this.selected == 8) {
                            this.selected = 4;
                        }

                        this.dirty = true;
                        this.needsRedraw = true;
                    } else if (this.isPressed(12)) {
                        // In screen 11, select picks the cell and ends the screen. In screen 10 it
                        // opens the sub-menu, but only for cells 1 to 7.
                        if (this.game.screenId == 11) {
                            this.cell = (byte)this.selected;
                            this.game.screenId = 2;
                            this.exitCode = this.cell;
                            this.finished = true;
                        } else if (this.selected != 0) {
                            this.inSubMenu = true;
                            this.scroll = 0;
                            this.linesPerPage = 3;
                            this.labelIndex = 1;
                            this.textLeft = 12;
                            this.textTop = 60;
                            this.resetView();
                        }
                    }
                } else {
                    // Rows are four cells apart, so cell 2 goes to 6 and cell 6 back to 2.
                    if (this.selected >= 4) {
                        this.selected -= 4;
                    } else if (this.selected < 4) {
                        this.selected += 4;
                    }

                    this.dirty = true;
                    this.needsRedraw = true;
                }

                // Screen 11 repaints its text area because scroll follows the selection. Screen 10
                // repaints only the two cells whose frame changed.
                if (this.dirty) {
                    if (this.game.screenId == 11) {
                        this.scroll = this.selected;
                        this.showLabels(this.textLeft, this.gridY, true, true);
                    } else {
                        // repaint the previously selected cell and the newly selected one
                        int x = this.gridX + this.cellWidth * (change % 4);
                        // change is reused to hold the old cell's y position.
                        change = this.gridY + this.cellHeight * (change >> 2);
                        // getBounds of the selection frame group gives the area that frame covers
                        // at that cell.
                        this.repaint(this.shareSprites.sequences[1].groups[0].getBounds(x, change));
                        x = this.gridX + this.cellWidth * (this.selected % 4);
                        change = this.gridY + this.cellHeight * (this.selected >> 2);
                        this.repaint(this.shareSprites.sequences[1].groups[0].getBounds(x, change));
                    }
                }

                if (this.needsRedraw) {
                    // The text area from (8, textTop) is queued for repaint so the price and hints
                    // match the new cell.
                    this.repaintRegion(8, this.textTop, this.game.screenWidth - 8, this.game.screenHeight - 20);
                }
            } else {
                // Read before the key handling. Only the select branch uses them, and it leaves
                // selected alone, so a buy on cell 3 uses offers[2].
                int price = this.offers[this.selected - 1][0];
                int buy = this.offers[this.selected - 1][1];
                // dirty is preset and cleared only when no handled key was pressed, so every move
                // or purchase attempt repaints the text.
                this.dirty = true;
                if (this.isPressed(15)) {
                    // The item view skips cell 0: left from 1 gives 7 and right from 7 gives 1.
                    --this.selected;
                    if (this.selected == 0) {
                        this.selected = 7;
                    }
                } else if (this.isPressed(16)) {
                    ++this.selected;
                    if (this.selected == 8) {
                        this.selected = 1;
                    }
                } else if (this.isPressed(12)) {
                    // Buying needs money of at least the price. The count is capped at 999, so
                    // 995 plus 10 gives 999.
                    if (this.game.money >= price) {
                        // A stock already at 999 blocks the purchase, and no money is taken.
                        if (this.game.itemCounts[this.selected] < 999) {
                            this.game.money -= price;
                            this.game.itemCounts[this.selected] = Math.min(999, this.game.itemCounts[this.selected] + buy);
                        }
                    } else {
                        // Not enough money shows the no-cash notice, and the next update that sees
                        // input dismisses it.
                        this.showingMessage = true;
                    }
                } else {
                    this.dirty = false;
                }

                if (this.dirty) {
                    this.showLabels(this.textLeft, this.gridY, true, true);
                }
            }
        }
    }

    /**
     * Sets every draw flag and asks the canvas for a full redraw; used when switching between the
     * grid and the item view.
     */
    private void resetView() {
        this.game.fullRedraw = true;
        this.needsHeaderRedraw = true;
        this.needsRedraw = true;
        this.dirty = true;
    }

    /**
     * Queues the text area starting at (left, top) for repaint and marks the labels for redraw.
     * dirtyAfter decides whether paint also draws the grid.
     */
    private void showLabels(int left, int top, boolean needsClear, boolean dirtyAfter) {
        this.repaintRegion(left, top, this.game.screenWidth - 8, this.game.screenHeight - 20);
        this.needsRedraw = true;
        this.dirty = dirtyAfter;
    }
}
