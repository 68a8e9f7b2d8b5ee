/*
 * Holds a list of image sub-rectangles placed at offsets from an origin, and draws them through
 * the owning canvas and its image table. drawFrames handles each frame that overlaps the screen in
 * one of two ways. With repaint set, it queues the frame's screen area with the canvas and then
 * draws it whole. Otherwise, when the canvas tracks dirty regions and no full redraw is pending,
 * it draws the image once per dirty region it overlaps. getBounds gives the union of all frames at
 * a position, which callers pass to repaint requests.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class FrameSet {
   /**
    * Number of entries in frames that are in use; the loops stop here rather than at
    * frames.length.
    */
   public byte count;
   public byte duration;
   public Bounds[] frames;

   public FrameSet() {
      this.duration = 0;
      this.count = 0;
   }

   public final void drawFrames(int originX, int originY, ResourceTable resources, Graphics g, boolean repaint) {
      for(byte i = 0; i < this.count; ++i) {
         Bounds fb = this.frames[i];
         GameCanvas owner = resources.owner;
         // Screen rect of this frame at the origin, clamped to 0 and the screen size. For a frame
         // at offset (-5, 10) of size 20x20 drawn at origin (0, 0), left is 0, top 10, right 15
         // and bottom 30.
         Rect screenBounds = new Rect(Math.max(0, fb.offsetX + originX), Math.max(0, fb.offsetY + originY),
               Math.min(owner.screenWidth, fb.offsetX + fb.width + originX),
               Math.min(owner.screenHeight, fb.offsetY + fb.height + originY));
         boolean overlapped = false;
         short width = owner.screenWidth;
         short height = owner.screenHeight;
         boolean visible;

         // clamp the frame rectangle to the screen when it overlaps it
         if (screenBounds.left <= width && screenBounds.right >= 0 && screenBounds.top <= height && screenBounds.bottom >= 0) {
            screenBounds.left = Math.max(0, screenBounds.left);
            screenBounds.right = Math.min(width, screenBounds.right);
            screenBounds.top = Math.max(0, screenBounds.top);
            screenBounds.bottom = Math.min(height, screenBounds.bottom);
            visible = true;
         } else {
            visible = false;
         }

         if (visible) {
            // In repaint mode the area is queued with the canvas, and then the branch further down
            // also draws the frame whole, because the next test fails when repaint is set.
            if (repaint) {
               owner.addDirtyRect(screenBounds);
               owner.addRedrawRect(screenBounds);
            }

            if (!repaint && !owner.fullRedraw && owner.maxDirtyRects != 0) {
               // draw only inside each region the frame overlaps
               Rect sourceArea = new Rect(screenBounds);
               // Image draw position is the frame offset minus its source position, so the part of
               // the image at (srcX, srcY) lands at the frame's offset and the clip hides the
               // rest. With originX 0, offsetX 10 and srcX 32, x is -22.
               int x = originX + (fb.offsetX - fb.srcX);
               int y = originY + (fb.offsetY - fb.srcY);
               if (resources.loadImage(fb.imageIndex)) {
                  Image sourceImage = resources.images[fb.imageIndex];

                  for(short k = 0; k < owner.dirtyCount; ++k) {
                     // When the previous region overlapped, sourceArea was narrowed to that
                     // overlap for the clip, so it is reset to the frame's screen area before the
                     // next region is tested.
                     if (overlapped) {
                        sourceArea.copyFrom(screenBounds);
                     }

                     if (overlapped = sourceArea.intersectIfOverlapping(owner.dirtyRects[k])) {
                        g.setClip(sourceArea.left, sourceArea.top, sourceArea.width(), sourceArea.height());
                        g.drawImage(sourceImage, x, y, Graphics.TOP | Graphics.LEFT);
                     }
                  }
               }
            } else if (resources.loadImage(fb.imageIndex)) {
               int x = originX + (fb.offsetX - fb.srcX);
               int y = originY + (fb.offsetY - fb.srcY);
               g.setClip(screenBounds.left, screenBounds.top, screenBounds.width(), screenBounds.height());
               g.drawImage(resources.images[fb.imageIndex], x, y, Graphics.TOP | Graphics.LEFT);
            }
         }
      }

   }

   public final Rect getBounds(int x, int y) {
      // With no frames the result is an empty Rect from the no-argument constructor.
      if (this.count >= 1) {
         // Starts from the first frame's rect and widens it with min and max until it covers every
         // other frame.
         Rect bounds = this.frames[0].toRect(x, y);

         for(short i = 1; i < this.count; ++i) {
            Rect fb = this.frames[i].toRect(x, y);
            bounds.left = Math.min(bounds.left, fb.left);
            bounds.top = Math.min(bounds.top, fb.top);
            bounds.right = Math.max(bounds.right, fb.right);
            bounds.bottom = Math.max(bounds.bottom, fb.bottom);
         }

         return bounds;
      } else {
         return new Rect();
      }
   }
}
