import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameOverScreen extends Screen {
    private Image failImage;
    private boolean firstPaint = true;
    private String[] messages;

    public GameOverScreen(GameCanvas game) {
        this.attach(game);
    }

    public final void onEnter() {
        try {
            this.failImage = Image.createImage("/res/fail.png");
        } catch (Exception e) {
        }

        this.messages = (new MessageLoader()).loadMessages("/game.msg", 9);
    }

    public final void paint(Graphics g) {
        if (this.firstPaint) {
            // Centres the image horizontally, because the shift applies after the subtraction:
            // with screen width 240 and image width 100, x is 70.
            int x = this.game.screenWidth - this.failImage.getWidth() >> 1;
            int y = 96;
            g.setColor(224, 0, 0);
            g.setClip(0, 0, this.game.screenWidth, this.game.screenHeight);

            // Each line runs from (i, 0) to (0, i), hatching the top-left corner every second
            // pixel; the next loop does the same toward the bottom-right corner.
            for(int i = 1; i < this.game.screenWidth; i += 2) {
                g.drawLine(i, 0, 0, i);
            }

            for(int i = this.game.screenHeight; i > 0; i -= 2) {
                g.drawLine(this.game.screenWidth - 1, i, 0 + this.game.screenWidth - (this.game.screenHeight - i), this.game.screenHeight - 1);
            }

            this.game.drawImageClipped(g, this.failImage, x, y, false);
            g.setColor(224, 224, 128);
            int ty = y + (this.failImage.getHeight() + 10);
            this.game.drawLines(g, this.messages, 0, 3, 0, 8, ty, Graphics.TOP | Graphics.LEFT);
            this.firstPaint = false;
        }

    }

    public final void update() {
        // Any key returns to screen 1.
        if (this.hasInput()) {
            this.finished = true;
            this.game.screenId = 1;
        }

    }
}
