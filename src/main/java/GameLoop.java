/**
 * Background thread that polls every 10 ms and, about every 100 ms, flags a repaint in phase 1 and
 * waits for it. Once the canvas's scene is attached, it drops the loader and its frame, asks for a
 * full redraw on the next paint and ends.
 */
final class GameLoop extends Thread {
    private final GameCanvas canvas;

    GameLoop(GameCanvas canvas) {
        this.canvas = canvas;
    }

    public final void run() {
        long next = System.currentTimeMillis();
        while (true) {
            if (GameCanvas.getScene(this.canvas) != null && GameCanvas.getScene(this.canvas).attached) {
                this.canvas.loader = null;
                this.canvas.loaderFrame = null;
                this.canvas.fullRedrawNext = true;
                return;
            }

            if (System.currentTimeMillis() - next >= 100L) {
                next = System.currentTimeMillis();
                this.canvas.needsRepaint = true;
                this.canvas.phase = 1;
                this.canvas.repaintAndWait(true);
                continue;
            }

            try {
                Thread.sleep(10L);
            } catch (Exception e) {
            }
        }
    }
}
