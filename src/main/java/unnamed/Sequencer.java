package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The play screen's sequences: showPendingSpeech() shows the speech line a script left in speechText in the
 * shared dialog box (closing the box resumes the script), and play() runs a named sprite animation
 * over the map, calling its script back when a sequence that blocks it ends.
 */
public final class Sequencer {
    /**
     * The four vectors run in parallel: index i of each belongs to one sequence. Every add and
     * remove must touch all four.
     */
    private Vector sprites = new Vector();
    private Vector names = new Vector();
    private Vector scripts = new Vector();
    private Vector loops = new Vector();

    public final void showPendingSpeech() {
        GameScene scene = Game.gameScene;
        if (scene.speechText != null) {
            scene.dialog.show(scene.speechText);
            scene.speechText = null;
        }
    }

    public final void play(AnimatedSprite sprite, String name, ScriptRunner script, boolean loop) {
        // Playing a name that already runs ends the old sequence first, and that also calls back
        // its script.
        this.stop(name);
        this.sprites.addElement(sprite);
        this.names.addElement(name);
        this.scripts.addElement(script);
        this.loops.addElement(loop ? Boolean.TRUE : Boolean.FALSE);
    }

    public final void stop(String name) {
        int i = this.names.indexOf(name);
        if (i >= 0) {
            this.end(i);
        }
    }

    /**
     * Unlike stop, this calls back no script.
     */
    public final void clear() {
        this.sprites.removeAllElements();
        this.names.removeAllElements();
        this.scripts.removeAllElements();
        this.loops.removeAllElements();
    }

    private void end(int i) {
        ScriptRunner script = (ScriptRunner) this.scripts.elementAt(i);
        this.sprites.removeElementAt(i);
        this.names.removeElementAt(i);
        this.scripts.removeElementAt(i);
        this.loops.removeElementAt(i);
        // The entry is removed before the callback, so a script that plays or stops sequences from
        // it sees the lists without the ended one.
        if (script != null) {
            script.onCallback(0, 0, null);
        }
    }

    /** Advances every sequence; one that is not looped ends after its last frame. */
    public final void update() {
        // Runs from the end because end(i) removes the entry and shifts the later ones down.
        for (int i = this.sprites.size() - 1; i >= 0; --i) {
            AnimatedSprite sprite = (AnimatedSprite) this.sprites.elementAt(i);
            if (sprite.isLastFrame() && !((Boolean) this.loops.elementAt(i)).booleanValue()) {
                this.end(i);
            } else {
                sprite.update();
            }
        }
    }

    public final void paint(Graphics g, int cameraX, int cameraY) {
        for (int i = 0; i < this.sprites.size(); i++) {
            ((AnimatedSprite) this.sprites.elementAt(i)).drawAt(g, cameraX, cameraY);
        }
    }
}
