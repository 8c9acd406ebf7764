/*
 * Reads an effect's optional signed X and Y step values and its per-direction frame table. It then
 * copies the step that matches a mover's facing into that mover's arrive threshold. readFrom must
 * run first, and apply and getSpeed split directions the same way, 0 and 1 against 2 and 3.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Signed steps from readFrom pick the mover's arrive threshold by facing; zero on both axes means
 * no movement.
 */
public final class ScaleEffect extends Effect {
    // 两组方向上的移动步长
    public int speedX, speedY;

    public final void readFrom(DataInputStream stream) throws IOException {
        // 先读取一个字节的头信息，之后再读取其它数据
        stream.read();
        if (stream.readBoolean()) {
            // 存在步长参数，读取两组方向的移动步长
            speedX = (byte) (stream.read() & 0xFF);
            speedY = (byte) (stream.read() & 0xFF);
        }
        
        // 依次读取四个方向的帧序列
        int frameCount = 0;
        for (int i = 0; i < 4; i++) {
            // 填充步数
            this.stride = (short) stream.read();

            // 首次读取时按四个方向分配表空间
            if (this.table == null) {
                // Sized as four times the first direction's frame count, e.g. 3 frames give 12
                // slots filled in direction order. Only the last sheet id read is kept and
                // preloaded.
                this.table = new short[this.stride << 2];
            }

            // 再根据帧数量，按方向填充帧索引数据
            for (int j = 0; j < this.stride; j++) {
                // 动画ID
                this.sheetId = stream.readShort();
                // 帧索引
                this.table[frameCount++] = stream.readShort();
            }
        }
        this.packTable();

        // 预先载入该动画
        Audio.getInstance().preloadSheet(this.sheetId);
    }

    public final void apply(Mover mover) {
        // 如果两组方向上均没有步长则还原状态
        if (this.speedX == 0 && this.speedY == 0) {
            // 复位角色的移动阈值
            mover.arriveThreshold = 0;
            return;
        }

        // 根据角色当前的朝向判定移动阈值用哪组参数
        switch (mover.direction) {
        // 方向0、1使用speedX
        case 0:
        case 1:
            mover.arriveThreshold = this.speedX;
            return;
        // 方向2、3使用speedY
        case 2:
        case 3:
            mover.arriveThreshold = this.speedY;
        }
    }

    public final int getSpeed(int direction) {
        // 如果没有步长参数则返回0
        if (this.speedX == 0 && this.speedY == 0) {
            return 0;
        }

        // 根据朝向选择对应的参数
        switch (direction) {
        case 0:
        case 1:
            // 方向0、1使用speedX
            return this.speedX;
        case 2:
        case 3:
            // 方向2、3使用speedY
            return this.speedY;
        }
        return 0;
    }
}
