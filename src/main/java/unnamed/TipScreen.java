package unnamed;

import javax.microedition.lcdui.Graphics;

public final class TipScreen extends BaseScreen {

    public char[][] tips;
    public int tipCount;
    public int tipIndex;
    public char[] loadingText;
    public int loadingTextLength;
    public static int dotCount = 3;
    public int dotFrame;
    public int textY;

    public TipScreen() {
        String[] texts = new String[]{
                "可以根据地图上的闪光效果找到任务物品", // tip 1
                "NPC头上感叹号可以接到新任务；黄色问号可以交任务", // tip 2
                "屏幕右上角的小地图上黄点表示任务NPC位置", // tip 3
                "任务详情可以从系统菜单中的任务菜单查询", // tip 4
                "系统菜单中的地图菜单可以查看目前人物位置", // tip 5
                "装备和武器可以用精铁和龙骨进行强化", // tip 6
                "龙骨的强化成功率为百分之百", // tip 7
                "武器可以用不同宝石进行镶嵌，可以增强不同属性", // tip 8
                "部分新技能需要满足等级要求才能学习", // tip 9
                "0、*、#三键可以相互切换三种主动技能", // tip 10
                "血条左侧的技能栏可以查看当前使用技能", // tip 11
                "背包内有补给品的情况下可以自动回血", // tip 12
                "怒气药水可以让你尽情地使用必杀技", // tip 13
                "好的武器和装备可以使游戏更轻松", // tip 14
                "有BOSS存在的场景不能进行存档", // tip 15
                "场景中被杀死的敌人经过一段时间后会自动刷新", // tip 16
        };
        loadingText = "载入中...".toCharArray();
        loadingTextLength = loadingText.length;
        // Creates the BitmapFont instance before any tip is drawn.
        BitmapFont.getInstance();
        textY = 180;
        opaque = true;
        ready = true;
        tipCount = texts.length;
        // Tips are kept as char arrays because GfxUtil.drawWrappedText takes a char array.
        tips = new char[tipCount][];
        for (int i = 0; i < tipCount; i++) {
            tips[i] = texts[i].toCharArray();
        }
        pickRandomTip();
    }

    private void pickRandomTip() {
        tipIndex = Game.randomRange(0, tipCount - 1); // 0-15
    }

    public final void paint(Graphics graphics) {
        GfxUtil.fillScreen(graphics, 0);

        graphics.setColor(0xffffff);
        GfxUtil.drawWrappedText(graphics, tips[tipIndex], 60, 170);

        // The drawn length is the full text minus dotCount plus dotFrame, so the last three
        // characters (the dots) show one at a time. For "载入中..." (6 chars) it draws 3, 4, 5, then
        // 6 characters.
        graphics.drawChars(loadingText, 0, loadingTextLength - dotCount + dotFrame, 10, textY, 0);
    }

    /**
     * Steps dotFrame through 0..dotCount and wraps back to 0, so paint never draws past
     * the end of loadingText.
     */
    public final void update() {
        dotFrame++;
        if (dotFrame > dotCount) {
            dotFrame = 0;
        }
    }
}
