package com.fs.arpg;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.Game;
import unnamed.GameClock;

/**
 * The start: builds the game canvas once, shows it and pushes the intro screen. A later startApp,
 * after a pause, shows the same canvas again.
 */
public final class GameMidlet extends MIDlet {

    protected void startApp() {
        // A canvas already built means startApp is running again after a pause: show the same
        // canvas and skip building, so play state and the intro are kept.
        if (Game.canvas != null) {
            Game.display.setCurrent(Game.canvas);
            return;
        }
        Game.midlet = this;
        Game.display = Display.getDisplay(this);
        Game.canvas = new GameClock();
        Game.display.setCurrent(Game.canvas);
        GameClock.showIntro();
    }

    protected void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    }
}
