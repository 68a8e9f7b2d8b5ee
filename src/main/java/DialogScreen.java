/*
 * Shows a two-choice intro over a snapshot of the back buffer, then one message page loaded from
 * /game.msg. Screen.run calls onEnter once, then alternates update and paint: update changes the
 * intro, cursor, page, lines and exitCode fields, and paint reads them. In the intro, key 17
 * closes with exitCode 0 and key 12 opens page 0 or page 1, depending on cursor. Page 0 closes
 * with exitCode 0. On page 1, keys 16 and 15 set exitCode to 0 or 1, and closing returns that
 * value.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An intro menu with two choices. Choice 0 shows a message page (page 0); choice 1 shows a
 * message with two options (page 1).
 */
public final class DialogScreen extends Screen {

    private Image background;
    private Image systemImage = null;
    private Image arrowImage = null;
    private String[] lines;
    private int lineTop;
    private String[] options;
    private int cursor = 0;
    private int baseY;
    private boolean intro = true;
    private int page = 0;

    public DialogScreen( GameCanvas game, int i ) {
        this.game = game;
        // A failure on either image is ignored, leaving that image and any image not yet loaded
        // null.
        try {
            systemImage = Image.createImage( "/res/system.png" );
            arrowImage = Image.createImage( "/res/arrow.png" );
        } catch ( Exception e ) {
        }
        baseY = 100;
    }

    public final void onEnter() {
        background = Image.createImage( game.backBuffer );
    }

    public final void paint( Graphics g ) {
        int x = game.screenWidth >> 1;
        int y = lineTop;
        game.drawImageClipped( g, background, 0, 0, true );
        if ( intro ) {
            game.drawImageClipped( g, systemImage, 0, 240, true );
            // The arrow moves 15 pixels per choice, because cursor<<4 minus cursor is 15 times
            // cursor; y is 255 for choice 0 and 270 for choice 1.
            game.drawImageClipped( g, arrowImage, 4, 255 + (cursor << 4) - cursor, true );
            return;
        }
        g.setColor( 128, 0, 0 );
        g.fillRect( 0, 0, 240, 320 );
        g.setColor( 224, 224, 128 );
        // text with a one-pixel black shadow
        int count = lines.length;
        int color = g.getColor();
        g.setColor( 0, 0, 0 );
        game.drawLines( g, lines, 0, count, 0, x + 1, y + 1, Graphics.TOP | Graphics.HCENTER );
        g.setColor( color );
        game.drawLines( g, lines, 0, count, 0, x, y, Graphics.TOP | Graphics.HCENTER );
        // Marks the text band for redraw: count lines of font height, plus one pixel for the
        // shadow drawn one pixel lower.
        game.addRedrawArea( 0, y, game.screenWidth, y + g.getFont().getHeight() * count + 1 );
        y += g.getFont().getHeight();
        switch ( page ) {
            case 1:
                // Option 0 is yellow when exitCode is 1, and option 1 is yellow when exitCode is
                // 0. setColor(int) keeps only the low 24 bits, so 0xffffff00 gives yellow and
                // 0xffffffff gives white.
                if ( exitCode == 1 ) {
                    g.setColor( 0xffffff00 );
                } else {
                    g.setColor( 0xffffffff );
                }
                game.drawShadowedText( g, options[0], x - 10, y, 1, 17, true );
                if ( exitCode == 0 ) {
                    g.setColor( 0xffffff00 );
                } else {
                    g.setColor( 0xffffffff );
                }
                game.drawShadowedText( g, options[1], x + 10, y, 1, 17, true );
                break;
            default:
                break;
        }
    }

    public final void update() {
        if ( intro ) {
            // Each key test returns, so at most one intro action runs per update.
            if ( isPressed( 14 ) ) {
                cursor = 1;
                return;
            }
            if ( isPressed( 13 ) ) {
                cursor = 0;
                return;
            }
            if ( isPressed( 17 ) ) {
                exitCode = 0;
                finished = true;
                return;
            }
            if ( isPressed( 12 ) ) {
                intro = false;
                if ( cursor == 0 ) {
                    MessageLoader loader;
                    loader = new MessageLoader();
                    lines = loader.loadMessages( "/game.msg", 23 );
                    // Page 0 text starts 80 pixels higher than page 1, at y 20 when baseY is 100.
                    lineTop = baseY - 80;
                    exitCode = 1;
                    page = 0;
                } else if ( cursor == 1 ) {
                    MessageLoader loader;
                    loader = new MessageLoader();
                    lines = loader.loadMessages( "/game.msg", 20 );
                    options = loader.loadMessages( "/game.msg", 19 );
                    lineTop = baseY;
                    exitCode = 1;
                    page = 1;
                }
            }
            return;
        }
        if ( page == 0 ) {
            if ( isPressed( 12 ) || isPressed( 17 ) ) {
                exitCode = 0;
                finished = true;
                return;
            }
            return;
        }
        // Closing on page 1 keeps exitCode as the selected option, which starts at 1.
        if ( isPressed( 12 ) || isPressed( 17 ) ) {
            finished = true;
            return;
        }
        // Key 16 sets exitCode 0, which highlights option 1, and key 15 highlights option 0. The
        // dirty band runs from lineTop over all lines plus one more font height, for example 100
        // to 164 for 3 lines of 16 pixels.
        if ( isPressed( 16 ) ) {
            exitCode = 0;
            Graphics g = game.backBuffer.getGraphics();
            int fh = g.getFont().getHeight();
            int bottom = (lineTop + fh * lines.length) + fh;
            repaintRegion( 0, lineTop, game.screenWidth, bottom );
        }
        if ( isPressed( 15 ) ) {
            exitCode = 1;
            Graphics g = game.backBuffer.getGraphics();
            int fh = g.getFont().getHeight();
            int bottom = lineTop + fh * lines.length;
            bottom += fh;
            repaintRegion( 0, lineTop, game.screenWidth, bottom );
        }
    }
}
