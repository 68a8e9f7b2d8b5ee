/**
 * A mutable rectangle held as left, top, right and bottom edges, with width and height as plain
 * differences. Overlap tests compare with <= and >=, so touching edges count as overlap.
 * intersectIfOverlapping shrinks this rectangle to the shared area, while the two union methods
 * grow it to the bounding box. All three leave it unchanged and return false when there is no
 * overlap.
 */
public final class Rect {

    public int bottom;
    public int left;
    public int right;
    public int top;

    public Rect( int left, int top, int right, int bottom ) {
        this.left = left;
        this.right = right;
        this.top = top;
        this.bottom = bottom;
    }

    public Rect() {
        left = 0;
        right = 0;
        top = 0;
        bottom = 0;
    }

    /**
     * No edge order is enforced, so a bottom above the top gives a negative height.
     */
    public final int height() {
        return bottom - top;
    }

    public final void set( int left, int top, int right, int bottom ) {
        this.left = left;
        this.right = right;
        this.top = top;
        this.bottom = bottom;
    }

    public final int width() {
        return right - left;
    }

    public final void copyFrom( Rect other ) {
        left = other.left;
        right = other.right;
        top = other.top;
        bottom = other.bottom;
    }

    public final boolean intersectIfOverlapping( Rect other ) {
        // Spans 0..10 and 10..20 across only touch, yet they overlap here, and the result is left
        // 10, right 10 and width 0.
        if ( left <= other.right && right >= other.left
                && top <= other.bottom && bottom >= other.top ) {
            left = Math.max( other.left, left );
            right = Math.min( other.right, right );
            top = Math.max( other.top, top );
            bottom = Math.min( other.bottom, bottom );
            return true;
        } else {
            return false;
        }
    }

    public final boolean unionRegionIfOverlapping( int left, int top, int right, int bottom ) {
        // For example, this (0,0,10,10) and the region (5,5,20,8) overlap, so this becomes
        // (0,0,20,10).
        if ( this.left <= right && this.right >= left
                && this.top <= bottom && this.bottom >= top ) {
            this.left = Math.min( this.left, left );
            this.right = Math.max( this.right, right );
            this.top = Math.min( this.top, top );
            this.bottom = Math.max( this.bottom, bottom );
            return true;
        } else {
            return false;
        }
    }

    public final boolean unionIfIntersecting( Rect rect ) {
        if ( this.left <= rect.right && this.right >= rect.left
                && this.top <= rect.bottom && this.bottom >= rect.top ) {
            this.left = Math.min( this.left, rect.left );
            this.right = Math.max( this.right, rect.right );
            this.top = Math.min( this.top, rect.top );
            this.bottom = Math.max( this.bottom, rect.bottom );
            return true;
        } else {
            return false;
        }
    }

    public Rect( Rect other ) {
        left = other.left;
        right = other.right;
        top = other.top;
        bottom = other.bottom;
    }
}
