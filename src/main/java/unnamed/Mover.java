/*
 * Walks a sprite along a list of waypoints one axis at a time and keeps its animation group
 * matched to its heading. startPath stores parallel coordinate arrays, picks a first heading and
 * sets moveState to 1. moveStep is then called repeatedly; each call snaps to, passes or steps
 * toward the current waypoint and hands the target to one of three Game layers through notifyMove.
 * Heading changes go through refresh and prepareStep, which look the group up from stage and end
 * in reset, where a queued sheet can be swapped in.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Mover extends AnimatedSprite {
   public boolean locked;
   public boolean finished;
   public int actionStep;
   public SpriteSheet pendingSheet;
   public short pendingGroup;
   public int targetX;
   public int targetY;
   public boolean queued;
   public ScriptRunner completionListener;
   public boolean interruptible;
   public Effect stage;
   /**
    * Set to 1 by startPath and back to 2 when moveStep reaches the last waypoint.
    */
   public int moveState = 2;
   public int attackPower;
   public boolean moving;
   public boolean active;
   public boolean enabled = true;
   public boolean finisherMarked;
   /**
    * Serves both as the snap distance to a waypoint and as the length of each step computeTarget
    * takes.
    */
   public int arriveThreshold;
   public ScriptRunner pathCallback;
   public int[] pathX;
   public int[] pathY;
   public int pathStep;
   public int pendingCount;
   /**
    * Headings as computeTarget uses them: 0 decreases y, 1 increases y, 2 decreases x, 3 increases
    * x.
    */
   public int direction = 1;
   public boolean reversible;
   public int speedLevel;
   public String name;
   public boolean inPlay;

   public void onStart() {
   }

   public void draw(Graphics g, int cx, int cy) {
      this.drawAt(g, cx, cy);
   }

   public final void restartMove() {
      this.onStart();
      this.prepareStep(true);
      this.restart();
      this.stage.apply(this);
   }

   public final void enterStage() {
      this.stage.apply(this);
   }

   /**
    * px and py must be non-empty and of equal length, because moveStep indexes both with pathStep
    * up to pathX.length - 1.
    */
   public final void startPath(ScriptRunner callback, int[] px, int[] py) {
      this.moving = true;
      this.pathCallback = callback;
      this.pathX = px;
      this.pathY = py;
      this.pathStep = 0;
      // face toward the first waypoint
      int dir;
      // Example: at (10,10) a first waypoint (10,30) gives heading 1 and (5,10) gives 2; if the
      // sprite already stands on the waypoint the heading is 0.
      if (this.posX == px[this.pathStep]) {
         if (this.posY < py[this.pathStep]) {
            dir = 1;
         } else {
            dir = 0;
         }
      } else if (this.posX < px[this.pathStep]) {
         dir = 3;
      } else {
         dir = 2;
      }

      this.direction = dir;
      this.moveState = 1;
      this.restartMove();
   }

   /**
    * The flags choose which draw layer receives the target: melee wins over ranged, else the
    * default layer is used.
    */
   public final void moveStep(boolean melee, boolean ranged) {
      int deltaX = Math.abs(this.posX - this.pathX[this.pathStep]);
      int deltaY = Math.abs(this.posY - this.pathY[this.pathStep]);
      // snap onto the waypoint once it is close enough
      if (deltaX < this.arriveThreshold && deltaY < this.arriveThreshold) {
         this.targetX = this.pathX[this.pathStep];
         this.targetY = this.pathY[this.pathStep];
         deltaX = 0;
         deltaY = 0;
      }

      // At the last waypoint the path ends; the callback is cleared after it runs, and the final
      // waypoint slot is zeroed in the caller's array.
      if (deltaX == 0 && deltaY == 0 && this.pathStep == this.pathX.length - 1) {
         notifyMove(this, this.targetX, this.targetY, melee, ranged);
         this.pathCallback.onStepDone();
         this.moving = false;
         this.pathCallback = null;
         this.pathX[this.pathStep] = 0;
         this.pathY[this.pathStep] = 0;
         this.moveState = 2;
         this.restartMove();
      } else {
         // An intermediate waypoint was reached, so the index moves on and the deltas are measured
         // against the next waypoint; at most one waypoint is passed per call.
         if (deltaX == 0 && deltaY == 0) {
            ++this.pathStep;
            deltaX = Math.abs(this.posX - this.pathX[this.pathStep]);
            deltaY = Math.abs(this.posY - this.pathY[this.pathStep]);
         }

         // Heading vertically: once within the threshold of the waypoint's y, targetY snaps, the
         // heading turns toward its x and the animation refreshes. Example: at (10,48) with
         // waypoint (40,50) and threshold 4, deltaY is 2, so targetY becomes 50 and the heading
         // becomes 3.
         if (this.direction != 2 && this.direction != 3) {
            if (deltaY < this.arriveThreshold) {
               this.targetY = this.pathY[this.pathStep];
               notifyMove(this, this.targetX, this.targetY, melee, ranged);
               this.direction = this.posX > this.pathX[this.pathStep] ? 2 : 3;
               this.refresh();
               return;
            }
         } else if (deltaX < this.arriveThreshold) {
            this.targetX = this.pathX[this.pathStep];
            notifyMove(this, this.targetX, this.targetY, melee, ranged);
            this.direction = this.posY > this.pathY[this.pathStep] ? 0 : 1;
            this.refresh();
            return;
         }

         this.computeTarget(this.direction, this.arriveThreshold);
         notifyMove(this, this.targetX, this.targetY, melee, ranged);
      }
   }

   private static void notifyMove(Mover mover, int targetX, int targetY, boolean melee, boolean ranged) {
      if (melee) {
         Game.bottomLayer.moveTo(mover, targetX, targetY);
      } else if (ranged) {
         Game.topLayer.moveTo(mover, targetX, targetY);
      } else {
         Game.middleLayer.moveTo(mover, targetX, targetY);
      }

   }

   /**
    * The target is measured from posX/posY, not from the previous target, and an unknown heading
    * leaves it on the current position. Example: (20,20), heading 0, step 4 gives (20,16).
    */
   public final void computeTarget(int direction, int step) {
      this.targetX = this.posX;
      this.targetY = this.posY;
      switch (direction) {
         case 0:
            this.targetY -= step;
            break;
         case 1:
            this.targetY += step;
            break;
         case 2:
            this.targetX -= step;
            break;
         case 3:
            this.targetX += step;
      }
   }

   public final void prepareStep(boolean bindSheet) {
      if (bindSheet) {
         Audio.getInstance().bindSprite(this.stage.sheetId, this);
      }

      this.groupId = this.stage.lookup(this.direction, 0);
      this.actionStep = 0;
      this.reset();
   }

   public final void refresh() {
      this.prepareStep(false);
      this.stage.apply(this);
   }

   public final void reset() {
      // completionListener is told of every reset, even when finished is set.
      if (this.completionListener != null) {
         this.completionListener.onActorDone(this);
      }

      if (!this.finished) {
         // The swap clears pendingSheet before restartMove, whose nested prepareStep calls reset
         // again; with pendingSheet now null, that nested call does not swap again.
         if (this.queued && this.pendingSheet != null) {
            this.sheet = this.pendingSheet;
            this.groupId = this.pendingGroup;
            this.pendingSheet = null;
            this.restart();
            this.restartMove();
         }

         super.reset();
      }
   }
}
