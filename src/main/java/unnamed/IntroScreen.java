package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The first screen: the logo (image 100) on black for two seconds or until a key, then the music
 * prompt.
 */
public final class IntroScreen extends BaseScreen {
    private Image logo;
    private int ticks;

    public IntroScreen() {
        this.opaque = true;
        this.logo = ImageBank.getInstance().getImage((short) 100);
    }

    public final void paint(Graphics g) {
        GfxUtil.fillScreen(g, 0);
        if (this.logo != null) {
            g.drawImage(this.logo, 88, 104, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    public final void update() {
        // 25 ticks of 80 ms
        if (++this.ticks >= 25) {
            this.next();
        }
    }

    public final void keyPressed(int keyCode) {
        this.next();
    }

    private void next() {
        // Both the timeout and a key call next. Once this screen is off the top, later calls do
        // nothing, so the music prompt is pushed only once.
        if (GameClock.screenStack[GameClock.stackSize - 1] != this) {
            return;
        }
        GameClock.popScreen();
        GameClock.pushScreen(new SoundSettingScreen());
    }
}
