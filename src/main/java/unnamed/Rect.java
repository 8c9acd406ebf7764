/*
 * Holds an axis-aligned rectangle with ordered edges, using Integer.MIN_VALUE in every edge as an
 * empty marker that offset and intersects respect.
 */
package unnamed;

public final class Rect {
   public int left;
   public int top;
   public int right;
   public int bottom;

   public Rect() {
      this.clear();
   }

   public Rect(int x, int y, int x2, int y2) {
      this.set(x, y, x2, y2);
   }

   /**
    * Orders each pair of edges, so set(10,5,2,8) gives left 2, right 10, top 5, bottom 8.
    */
   public final void set(int x, int y, int x2, int y2) {
      if (x < x2) {
         this.left = x;
         this.right = x2;
      } else {
         this.left = x2;
         this.right = x;
      }

      if (y < y2) {
         this.top = y;
         this.bottom = y2;
      } else {
         this.top = y2;
         this.bottom = y;
      }

   }

   public final void clear() {
      this.left = Integer.MIN_VALUE;
      this.right = Integer.MIN_VALUE;
      this.top = Integer.MIN_VALUE;
      this.bottom = Integer.MIN_VALUE;
   }

   public final boolean isEmpty() {
      return this.left == Integer.MIN_VALUE;
   }

   public final void offset(int x, int y) {
      if (!this.isEmpty()) {
         this.left += x;
         this.right += x;
         this.top += y;
         this.bottom += y;
      }
   }

   public final boolean intersects(Rect rect) {
      // Edges are inclusive, so rectangles that only touch count as intersecting; an empty
      // rectangle never intersects.
      return !this.isEmpty() && !rect.isEmpty() && this.left <= rect.right && rect.left <= this.right && this.top <= rect.bottom && rect.top <= this.bottom;
   }

   public final int height() {
      return this.bottom - this.top;
   }
}
