/*
 * Holds one item's record read from a data stream and computes its shop price, overriding the
 * stored price for a few type ids from Skill counters. load must run before getPrice or draw,
 * since it fills the price, the icon region and the script. draw cuts that region from one image
 * shared by every item.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ItemInfo {
    public short typeId = 0;
    public char[] name, description;
    public byte kind = 0;
    // 物品对应的帧图像
    public static Image icon;
    // 帧数据
    public int iconX, iconY, iconWidth, iconHeight;
    // 物品价格
    private int price;
    // 装备所需等级
    public int requiredLevel;
    // 物品效果脚本
    public byte[] script;

    /**
     * Type ids 21 and 30 map a Skill level of 0, 1 or 2 to 5000, 10000 or 20000. Ids 32 and 33 add
     * 100 per level to 200, so level 3 gives 500. Any other level or id keeps the current field
     * value, and each override is written back into price. With Skill.debugMode set the result is
     * halved, so 5000 returns 2500.
     */
    public final int getPrice() {
        switch (typeId) {
            case 21:
                switch (Skill.maxA) {
                    case 0:
                        price = 5000;
                        break;
                    case 1:
                        price = 10000;
                        break;
                    case 2:
                        price = 20000;
                        break;
                }
                break;
            case 30:
                switch (Skill.maxB) {
                    case 0:
                        price = 5000;
                        break;
                    case 1:
                        price = 10000;
                        break;
                    case 2:
                        price = 20000;
                        break;
                }
                break;
            case 32:
                price = 200 + Skill.maxC * 100;
                break;
            case 33:
                price = 200 + Skill.maxD * 100;
                break;
        }
        if (Skill.debugMode) {
            return price >> 1;
        }
        return price;
    }

    public final void load(DataInputStream stream) throws IOException {
        // 物品ID
        this.typeId = stream.readShort();
        // 物品简介
        this.description = stream.readUTF().toCharArray();
        // 物品名字
        this.name = stream.readUTF().toCharArray();
        // 装备所需等级
        this.requiredLevel = stream.read();
        // 物品价格
        this.price = stream.readShort() & 0xFFFF;
        // 跳过一个字节
        stream.read();
        // 物品效果脚本
        this.script = new byte[stream.readShort()];
        stream.readFully(script);

        // 物品专属图标
        if (stream.readBoolean()) {
            // 读取专属图标的资源索引
            short imgId = stream.readShort();
            // 第一次读取专属图标时，存储指定的索引资源
            if (icon == null) {
                // The icon image is static, so only the first item with an icon sets it. Later
                // image ids are read but not used.
                icon = ImageBank.getInstance().getImage(imgId);
            }

            // 读取专属图标的显示区域
            this.iconX = stream.readShort();
            this.iconY = stream.readShort();
            this.iconWidth = stream.readShort();
            this.iconHeight = stream.readShort();
        }
    }

    public final void draw(Graphics g, int x, int y) {
        if (icon == null) {
            return;
        }
        GfxUtil.drawTransformedImage(g, icon, this.iconX, this.iconY, this.iconWidth, this.iconHeight, 0, x, y, Graphics.TOP | Graphics.LEFT);
    }
}
