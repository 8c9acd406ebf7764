/*
 * Shows a yes-or-no prompt about music and stores the answer on the shared MusicPlayer. It then
 * replaces itself with a new MenuScreen showing its loading tips.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class SoundSettingScreen extends BaseScreen {
    // 菜单选项信息
    public char[] noText, promptText, yesText;
    // 位图字体绘制
    public BitmapFont font;

    // 选项坐标
    public int noX, textY, yesX;
    // 音乐播放器
    public MusicPlayer musicPlayer;

    public final void paint(Graphics g) {
        GfxUtil.fillScreen(g, 0x000000);
        g.setColor(0xFFFFFF);

        // 绘制提示文本
        GfxUtil.drawWrappedText(g, promptText, 60, 170);

        this.drawChoices(g);
    }

    private void drawChoices(Graphics g) {
        // 绘制菜单选项
        font.drawText(g, yesText, 0, yesText.length, yesX, textY);
        font.drawText(g, noText, 0, noText.length, noX, textY);
    }

    public SoundSettingScreen() {
        this.opaque = true;

        // 取得音乐播放器
        musicPlayer = MusicPlayer.getInstance();

        this.promptText = "关闭音乐可以提高游戏流畅度&是否开启音乐？".toCharArray();
        this.yesText = "是".toCharArray();
        this.noText = "否".toCharArray();
        // 位图字体初始化
        this.font = BitmapFont.getInstance();

        // 初始化绘制的选项坐标
        this.textY = 195;
        this.yesX = 2;
        // Right-aligns the no option so its text ends at x 174, while the yes option starts at x
        // 2.
        this.noX = 174 - this.font.measureWidth(this.noText);
    }

    /**
     * Key codes -7 and -6 pick no and yes. Any other key is ignored and the prompt stays.
     */
    public final void keyPressed(int keyCode) {
        switch (keyCode) {
        // 选择“否”
        case -7:
            disableSound();
            break;
        // 选择“是”
        case -6:
            enableSound();
            break;
        }
    }

    private void enableSound() {
        // Popping before pushing makes the menu replace this screen rather than sit above it.
        GameClock.popScreen();

        this.musicPlayer.enabled = true;

        MenuScreen menuScreen = new MenuScreen();
        GameClock.pushScreen(menuScreen);
        menuScreen.showLoadingTips();
    }

    private void disableSound() {
        GameClock.popScreen();

        this.musicPlayer.enabled = false;

        MenuScreen menuScreen = new MenuScreen();
        GameClock.pushScreen(menuScreen);
        menuScreen.showLoadingTips();
    }
}
