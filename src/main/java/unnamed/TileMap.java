/*
 * Loads a tile map from a resource file and keeps its two tile layers, walk flags, placed sprites
 * and per-tile scripts. It draws the map through a wrap-around cache image and clamps actor moves
 * against blocked tiles. Every per-tile array is indexed column by column through columnOffsets.
 * loadMap clears the static initialized flag, so the next render redraws the whole cache; after
 * that, render compares the camera with the last one and redraws only a strip of tiles where it
 * can. save and load handle the map name, tile scripts and dynamic objects in matching order.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 地图管理类
// 该类负责地图的加载、卸载、渲染以及地图其它相关信息的管理
public final class TileMap {
    // 当前地图的唯一ID
    public int mapId;

    // 地图的高度、地图的宽度
    public int height = 0, width = 0;

    // 地图的图块总数量
    public int tileCount = 0;

    // 使用的地面图像、附加图像
    public Image groundImage, overlayImage;

    // 地面图块索引、附加图块索引
    public int[] groundTiles, overlayTiles;

    // 地图的宽度像素、地图的高度像素
    public int pixelWidth, pixelHeight;
    /**
     * Shared by all maps. False makes the next updateView redraw the whole cache.
     */
    public static boolean initialized = false;
    /**
     * The cache wraps on both axes. bufferX/bufferY is the cache pixel holding the top-left cached
     * tile, and adding offsetX/offsetY gives where drawBackground starts reading.
     */
    public int bufferX, bufferY; // 缓冲内的环绕起点
    public int offsetX, offsetY; // 视窗在缓冲内的偏移

    // 记录上一次的摄像机位置
    public int lastX, lastY;
    /**
     * One cache image and its Graphics serve every map; they are created only while cacheImage is
     * null.
     */
    public static Image cacheImage; // 静态缓冲
    public static Graphics cacheGraphics; // 静态缓冲
    /**
     * These come out as 12 columns and 14 rows, a 192 by 224 pixel cache, one tile wider and
     * taller than the 176 by 208 view.
     */
    public static int cacheCols, cacheRows;
    public static int cacheWidth, cacheHeight;

    // 列偏移表
    public short[] columnOffsets;

    // 所有地图上存在的对象
    public ShortSortedMap tileScripts;

    /**
     * One flag per tile, 0 unless readSpecialTiles sets it. isWalkable treats 3 as blocked, and
     * tiles flagged 4 are also listed in specialTiles as tx << 16 | ty.
     */
    public byte[] walkFlags;
    public int[] specialTiles;

    // 动态地图对象的存储空间
    public int[] objectData = new int[20];
    /**
     * Parallel to objectData. Both hold 20 entries, so a 21st addObject, or a saved count above
     * 20, throws ArrayIndexOutOfBoundsException.
     */
    public byte[] objectTypes = new byte[20];
    public int objectCount;

    public String mapName;

    /**
     * Packs x into the high 16 bits and y into the low 16, e.g. (80, 48) gives 0x00500030. y is
     * widened with sign extension, so only a non-negative y keeps x intact. The object is recorded
     * for saving only, not spawned.
     */
    public final void addObject(short x, short y, byte type) {
        // 将坐标压缩成int存储
        objectData[objectCount] = (x << 16) | y;
        objectTypes[objectCount] = type;
        objectCount++;
    }

    /**
     * Writes a short count, then five bytes per object: the packed int and the type byte.
     * readObjects reads the same layout.
     */
    private void writeObjects(DataOutputStream stream) throws IOException {
        // 存档内先写入对象数量
        stream.writeShort(objectCount);
        // 写入对象数据
        for (int i = 0; i < objectCount; i++) {
            stream.writeInt(objectData[i]);
            stream.writeByte(objectTypes[i]);
        }
    }

    /**
     * Overwrites the first count entries and spawns a top-layer sprite for each. Older entries
     * past count remain but are ignored once objectCount is reset.
     */
    private void readObjects(DataInputStream stream) throws IOException {
        Audio animations = Audio.getInstance();
        short count = stream.readShort();
        this.objectCount = count;
        for (int i = 0; i < count; i++) {
            int packed = stream.readInt();
            byte type = stream.readByte();
            // 解压坐标
            int x = (packed >> 16) & 0xFFFF;
            int y = packed & 0xFFFF;
            // 在数组中存储对象数据
            objectData[i] = packed;
            objectTypes[i] = type;
            // 生成动态地图对象
            AnimatedSprite sprite = new AnimatedSprite();
            // Every restored object is spawned with id 32, added to the top layer, and given its
            // saved type as groupId.
            animations.bindSprite((short) 32, sprite);
            sprite.groupId = type;
            sprite.posX = x;
            sprite.posY = y;
            sprite.reset();
            Game.topLayer.insert(sprite);
        }
    }

    // 生成对象与坐标映射数据
    private static short packTile(int tx, int ty) {
        return (short) (tx << 8 | ty);
    }

    /**
     * The name must be a decimal number, since Integer.parseInt turns it into mapId and throws
     * otherwise. The camera is reset before the file is read.
     */
    public TileMap(String name) {
        this.mapName = name;
        this.mapId = Integer.parseInt(name);

        // 刷新画面
        Game.gameScene.resetCamera();
        loadMap(name);
    }

    public TileMap() {
    }

    public final void setTileScript(ScriptRunner script, int tx, int ty) {
        tileScripts.put(packTile(tx, ty), script);
    }

    public final ScriptRunner getTileScript(int x, int y) {
        // Takes pixel coordinates, unlike setTileScript, which takes tile coordinates.
        short key = packTile(x >> 4, y >> 4);
        return (ScriptRunner) tileScripts.get(key);
    }

    /**
     * File layout: a skipped title string and pad byte, then width and height bytes. Each layer
     * follows as an image id and three bytes per tile, then entities, walk flags and one closing
     * byte. Any exception ends loading with no report, leaving the fields set up to that point.
     */
    private void loadMap(String filename) {
        try {
            DataInputStream stream = GfxUtil.openDataStream("/map/" + filename);
            // 读取标题字符串
            stream.readUTF();
            // 读取填充字节
            stream.read();
            // 读取地图的宽度、地图的高度
            this.width = stream.read() & 0xFF;
            this.height = stream.read() & 0xFF;

            // 建立列偏移表
            this.columnOffsets = new short[this.width];
            // Column-major layout puts tile (x, y) at height * x + y, e.g. with height 20, tile
            // (3, 7) is entry 67.
            for (int i = 0; i < this.width; i++) {
                this.columnOffsets[i] = (short) (this.height * i);
            }

            // 取得地图中图块的总数量
            this.tileCount = this.width * this.height;

            // 计算地图的像素宽度与高度
            this.pixelWidth = this.width << 4;
            this.pixelHeight = this.height << 4;

            // 读取地面图像的图像资源索引
            short groundImgId = stream.readShort();
            // 创建地面图像的图像对象
            ImageBank bank = ImageBank.getInstance();
            this.groundImage = bank.getImage(groundImgId);
            // 创建地面索引表，之后由地图图块的位置索引相应的帧图像
            this.groundTiles = new int[this.tileCount];
            // 读取地面图块的图像帧索引
            this.readTileLayer(stream, this.groundTiles);

            // 读取覆盖图块图像的资源索引
            this.overlayImage = bank.getImage(stream.readShort());
            GameClock.sleep(30);

            this.overlayTiles = new int[this.tileCount];
            // 读取文件内的覆盖层图块数据
            this.readTileLayer(stream, this.overlayTiles);

            // 读取地图上的对象
            readEntities(stream);

            readSpecialTiles(stream);

            // 创建物体与坐标映射表
            tileScripts = new ShortSortedMap(20);

            // 读取结尾字节并关闭流
            stream.read();
            try {
                stream.close();
            } catch (Exception e) {
            }

            // 创建静态绘制缓冲
            if (cacheImage == null) {
                cacheCols = 11;
                if (cacheCols << 4 < 176) {
                    cacheCols++;
                }

                cacheRows = 13;
                if (cacheRows << 4 < 208) {
                    cacheRows++;
                }
                cacheRows++;
                cacheCols++;
                cacheWidth = cacheCols << 4;
                cacheHeight = cacheRows << 4;
                cacheImage = Image.createImage(cacheWidth, cacheHeight);
                cacheGraphics = cacheImage.getGraphics();
            }
            // Makes the next render rebuild the cache from the new map rather than scroll the old
            // contents.
            TileMap.initialized = false;
            this.bufferX = 0;
            this.bufferY = 0;
        } catch (Exception e) {
        }
    }

    public static void initCache() {
        if (cacheImage == null) {
            cacheCols = 11;
            if (cacheCols << 4 < 176) {
                cacheCols++;
            }

            cacheRows = 13;
            if (cacheRows << 4 < 208) {
                cacheRows++;
            }
            cacheRows++;
            cacheCols++;

            cacheWidth = cacheCols << 4;
            cacheHeight = cacheRows << 4;
            cacheImage = Image.createImage(cacheWidth, cacheHeight);
            cacheGraphics = cacheImage.getGraphics();
        }
    }

    /**
     * Drops the images and tile arrays. Rendering afterwards needs a new load, because drawTile
     * reads them.
     */
    public final void releaseTiles() {
        ImageBank.getInstance();
        ImageBank.getInstance();

        groundImage = null;
        groundTiles = null;
        overlayImage = null;
        overlayTiles = null;
    }

    /**
     * Clearing cacheImage alone is enough for initCache or loadMap to build a new cache.
     * cacheGraphics keeps its old image until then.
     */
    private static void releaseCache() {
        cacheImage = null;
    }

    public final void releaseAll() {
        // 释放所有地图资源
        this.releaseTiles();
        releaseCache();
    }

    // 读取地图图块数据
    private void readTileLayer(DataInputStream stream, int[] tiles) throws IOException {
        // 读取地图的宽度*地图的高度数量的地图数据
        for (int i = 0; i < this.width; i++) {
            // Reads in column order to match columnOffsets. Bytes 02 05 00 pack to 0x020500: sheet
            // column 2, row 5, transform 0.
            for (int j = 0; j < this.height; j++) {
                // 一个图块数据占三个字节，24bit
                // 首个字节为图块图像的列
                // 次个字节为图块图像的行
                // 此后一个字节为绘制变换
                int data = (stream.read() & 0xFF) << 16 | (stream.read() & 0xFF) << 8 | stream.read() & 0xFF;
                // 合并成一个int写入到表内
                tiles[this.columnOffsets[i] + j] = data;
            }
        }
    }

    // 绘制单个图块
    private void drawTile(Graphics g, int tx, int ty, int px, int py, Image tileImage, int[] tileData) {
        // 检查坐标是否在有效范围内
        if (tx >= this.width || ty >= this.height) {
            return;
        }

        // 取得对应的地图图块索引数据
        int mapTile = tileData[this.columnOffsets[tx] + ty];
        int col = mapTile >> 16 & 0xFF;
        int row = mapTile >> 8 & 0xFF;

        // 索引为255行或列时跳过不渲染
        if (col == 255 || row == 255) {
            // A column or row of 255 marks an empty tile. On the ground layer the cell is painted
            // black so no recycled tile shows through; an empty overlay leaves the ground visible.
            if (tileData == this.groundTiles) {
                // 地面图块绘制为黑色，抹去旧图
                g.setColor(0x000000);
                g.fillRect(px, py, 16, 16);
            }
            return;
        }

        // 取得剩余的字节
        int transform = mapTile & 0xFF;
        // 取得图块的X、Y坐标
        int srcX = col << 4;
        int srcY = row << 4;
        // Width and height are cut at the sheet's edge, so a tile starting 8 pixels before the
        // right edge is drawn 8 pixels wide.
        GfxUtil.drawTransformedImage(g, tileImage, srcX, srcY, Math.min(16, tileImage.getWidth() - srcX),
                Math.min(16, tileImage.getHeight() - srcY), transform, px, py, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, cacheWidth, cacheHeight);
    }

    // 绘制地图背景
    private void drawBackground(Graphics g) {
        // 计算源坐标
        int srcX = this.bufferX + this.offsetX;
        int srcY = this.bufferY + this.offsetY;

        // 左上部分
        int w = cacheWidth - srcX;
        if (w > 176) {
            w = 176;
        }
        int h = cacheHeight - srcY;
        if (h > 208) {
            h = 208;
        }
        if (w > 0 && h > 0) {
            GfxUtil.drawImageClipped(g, cacheImage, 0, 0, srcX, srcY, w, h);
        }

        // 绘制底部剩余区域
        int remX = srcX;
        int remW = w;
        int remH = 208 - h;
        if (remW > 0 && remH > 0) {
            GfxUtil.drawImageClipped(g, cacheImage, 0, h, remX, 0, remW, remH);
        }

        // 绘制右侧剩余区域
        int remY = srcY;
        remW = 176 - w;
        remH = h;
        if (remW > 0 && remH > 0) {
            GfxUtil.drawImageClipped(g, cacheImage, w, 0, 0, remY, remW, remH);
        }

        // 绘制右下剩余区域
        remW = 176 - w;
        remH = 208 - h;
        if (remW > 0 && remH > 0) {
            GfxUtil.drawImageClipped(g, cacheImage, w, h, 0, 0, remW, remH);
        }
    }

    // 根据摄像机移动更新背景显示
    private void shiftView(int cameraX, int cameraY) {
        // 计算屏幕左上角的图块坐标
        int tileX = cameraX >> 4;
        int tileY = cameraY >> 4;
        // 计算右下角的图块坐标
        int endTileX = cameraX + 176 >> 4;
        int endTileY = cameraY + 208 >> 4;

        // 根据移动更新视图
        if (cameraX > this.lastX) {
            // 向右移动
            int dx = cameraX - this.lastX;
            // While the view still fits, only the offset moves: offsetX 10 + 4 + 176 is 190,
            // within 192. Otherwise column endTileX is drawn into cache column bufferX, which held
            // the column that just scrolled off.
            if (this.offsetX + dx + 176 <= cacheWidth) {
                this.offsetX += dx;
                return;
            }
            int nextBufferX = this.bufferX + 16;
            if (nextBufferX >= cacheWidth) {
                nextBufferX -= cacheWidth;
            }

            // 更新背景右侧
            int bufRight = this.bufferX;
            // Rows are drawn in two runs because the cache also wraps vertically. Cache rows above
            // bufRowStart hold the world rows that come after the wrap.
            int offRowStart = this.offsetY >> 4;
            int bufRowStart = this.bufferY >> 4;
            int yOffset = 0;
            int count = bufRowStart;
            int startRow = tileY - offRowStart + cacheRows - bufRowStart;
            for (int i = 0; i < count; i++) {
                this.drawLayers(cacheGraphics, endTileX, startRow + i, bufRight, yOffset);
                yOffset += 16;
            }

            // 绘制在缓冲右侧之前的区域
            count = cacheRows - bufRowStart;
            startRow = tileY - offRowStart;
            for (int i = 0; i < count; i++) {
                this.drawLayers(cacheGraphics, endTileX, startRow + i, bufRight, yOffset);
                yOffset += 16;
            }

            // Continuing the example, offsetX 14 with dx 4 gives 14 + 4 - 16 = 2, and bufferX
            // steps by 16, wrapping to 0 at 192.
            this.offsetX += dx - 16;
            this.bufferX = nextBufferX;
            return;

        } else if (cameraX < this.lastX) {
            // 向左移动
            int dx = this.lastX - cameraX;
            // Mirrors the right move: column tileX goes into the cache column just before the wrap
            // origin, and offsetX gains 16.
            if (this.offsetX - dx >= 0) {
                this.offsetX -= dx;
                return;
            }
            int nextBufferX = this.bufferX - 16;
            if (nextBufferX < 0) {
                nextBufferX += cacheWidth;
            }

            // 更新背景左侧
            int offRowStart = this.offsetY >> 4;
            int bufRowStart = this.bufferY >> 4;
            int yOffset = 0;
            int count = bufRowStart;
            int startRow = tileY - offRowStart + cacheRows - bufRowStart;
            for (int i = 0; i < count; i++) {
                this.drawLayers(cacheGraphics, tileX, startRow + i, nextBufferX, yOffset);
                yOffset += 16;
            }

            // 绘制左侧之前的区域
            count = cacheRows - bufRowStart;
            startRow = tileY - offRowStart;
            for (int i = 0; i < count && startRow + i < this.height; i++) {
                this.drawLayers(cacheGraphics, tileX, startRow + i, nextBufferX, yOffset);
                yOffset += 16;
            }

            this.offsetX = this.offsetX - dx + 16;
            this.bufferX = nextBufferX;
            return;

        } else if (cameraY < this.lastY) {
            // 向上移动
            int dy = this.lastY - cameraY;
            // Vertical moves use the same scheme for rows, with columns drawn in two runs around
            // bufColStart.
            if (this.offsetY - dy >= 0) {
                this.offsetY -= dy;
                return;
            }
            int nextBufferY = this.bufferY - 16;
            if (nextBufferY < 0) {
                nextBufferY += cacheHeight;
            }

            // 更新背景顶部右侧
            int offColStart = this.offsetX >> 4;
            int bufColStart = this.bufferX >> 4;
            int xOffset = 0;
            int count = bufColStart;
            int startCol = tileX - offColStart + cacheCols - bufColStart;
            for (int i = 0; i < count; i++) {
                this.drawLayers(cacheGraphics, startCol + i, tileY, xOffset, nextBufferY);
                xOffset += 16;
            }

            // 绘制上方之前的区域
            count = cacheCols - bufColStart;
            startCol = tileX - offColStart;
            for (int i = 0; i < count; i++) {
                this.drawLayers(cacheGraphics, startCol + i, tileY, xOffset, nextBufferY);
                xOffset += 16;
            }

            this.offsetY = this.offsetY - dy + 16;
            this.bufferY = nextBufferY;
            return;

        } else if (cameraY > this.lastY) {
            // 向下移动
            int dy = cameraY - this.lastY;
            if (this.offsetY + dy + 208 <= cacheHeight) {
                this.offsetY += dy;
                return;
            }
            int nextBufferY = this.bufferY + 16;
            if (nextBufferY >= cacheHeight) {
                nextBufferY -= cacheHeight;
            }

            // 更新背景底部右侧
            int bufBottom = this.bufferY;
            int offColStart = this.offsetX >> 4;
            int bufColStart = this.bufferX >> 4;
            int xOffset = 0;
            int count = bufColStart;
            int startCol = tileX - offColStart + cacheCols - bufColStart;
            for (int i = 0; i < count; i++) {
                this.drawLayers(cacheGraphics, startCol + i, endTileY, xOffset, bufBottom);
                xOffset += 16;
            }

            // 绘制下方之前的区域
            count = cacheCols - bufColStart;
            startCol = tileX - offColStart;
            for (int i = 0; i < count; i++) {
                this.drawLayers(cacheGraphics, startCol + i, endTileY, xOffset, bufBottom);
                xOffset += 16;
            }

            this.offsetY = this.offsetY + dy - 16;
            this.bufferY = nextBufferY;
            return;
        }
    }

    // 绘制地图的所有层次
    private void drawLayers(Graphics g, int tx, int ty, int px, int py) {
        // 绘制地面层
        this.drawTile(g, tx, ty, px, py, this.groundImage, this.groundTiles);
        // 绘制覆盖层
        this.drawTile(g, tx, ty, px, py, this.overlayImage, this.overlayTiles);
    }

    // 重建缓冲表面
    private void rebuildCache(int cameraX, int cameraY) {
        // 计算左上角的图块坐标
        int tileX = cameraX >> 4;
        // Draws up to cacheCols by cacheRows tiles from the camera's tile, stopping at the map's
        // edges. The sub-tile remainder becomes the offset: cameraX 37 gives tileX 2 and offsetX
        // 5.
        int tileY = cameraY >> 4;
        // 绘制坐标重置
        int x = 0;

        // 逐列绘制
        for (int i = 0; i < cacheCols; i++) {
            int y = 0;
            int col = i + tileX;
            if (col >= this.width)
                break;

            // 逐行绘制
            for (int j = 0; j < cacheRows && j + tileY < this.height; j++) {
                this.drawLayers(cacheGraphics, col, tileY + j, x, y);
                y += 16;
            }
            x += 16;
        }

        this.offsetX = cameraX - (tileX << 4);
        this.offsetY = cameraY - (tileY << 4);
        this.bufferX = 0;
        this.bufferY = 0;
    }

    // 更新视图和缓冲区
    private void updateView(int cameraX, int cameraY) {
        if (!TileMap.initialized) {
            // 初始化状态，从头开始构建缓冲
            this.rebuildCache(cameraX, cameraY);
            TileMap.initialized = true;
            return;
        }

        // 检查是否需要重建缓冲区
        int dx = Math.abs(cameraX - this.lastX);
        int dy = Math.abs(cameraY - this.lastY);
        // A move on both axes, or more than 16 pixels on one, is redrawn in full because shiftView
        // adds only one strip. So dx 20 rebuilds, while dx 4 scrolls.
        if (dx != 0 && dy != 0) {
            this.rebuildCache(cameraX, cameraY);
            return;
        }

        // 检查世界移动距离
        if (dx > 16 || dy > 16) {
            this.rebuildCache(cameraX, cameraY);
            return;
        }

        // 局部更新缓冲区
        if (dx != 0 || dy != 0) {
            this.shiftView(cameraX, cameraY);
        }
    }

    // 渲染地图
    public final void render(Graphics g, int cameraX, int cameraY) {
        // 根据摄像机的移动更新图块缓冲
        this.updateView(cameraX, cameraY);
        // 将缓冲的地图绘制到帧缓冲内
        this.drawBackground(g);

        // Stored after drawing, since updateView and shiftView measure movement against the
        // previous frame's camera.
        this.lastX = cameraX;
        this.lastY = cameraY;
    }

    // 角色移动逻辑
    public final void moveActor(Mover mover, int direction, int curX, int curY, int targetX, int targetY,
            boolean toBottomLayer, boolean toTopLayer) {
        // 目标点如果超过地图边界则取消移动
        int tx = targetX >> 4;
        // A target tile off the map cancels the move, leaving the mover's target and the layers
        // untouched.
        int ty = targetY >> 4;
        if (tx < 0 || tx >= this.width || ty < 0 || ty >= this.height) {
            return;
        }

        // 移动阈值为负时反转方向
        if (mover.arriveThreshold < 0) {
            // A negative threshold, e.g. from a negative step in ScaleEffect.apply, swaps up with
            // down and left with right. The target is then clamped in the opposite direction.
            switch (direction) {
            case 0: // 上
                direction = 1;
                break;
            case 1: // 下
                direction = 0;
                break;
            case 2: // 左
                direction = 3;
                break;
            case 3: // 右
                direction = 2;
                break;
            }
        }

        // 使用角色的移动参数计算移动目的地
        switch (direction) {
        case 0: // 上
            this.stepUp(mover, curX, curY, targetX, targetY);
            break;
        case 1: // 下
            this.stepDown(mover, curX, curY, targetX, targetY);
            break;
        case 2: // 左
            this.stepLeft(mover, curX, curY, targetX, targetY);
            break;
        case 3: // 右
            this.stepRight(mover, curX, curY, targetX, targetY);
            break;
        }

        // 修正后的目的点
        int dstX = mover.targetX;
        int dstY = mover.targetY;
        // 角色的移动通知
        if (toBottomLayer) {
            // Bottom and top layer moves are reported even without a change of position. The
            // middle layer hears only of real moves.
            Game.bottomLayer.moveTo(mover, dstX, dstY);
        } else if (toTopLayer) {
            Game.topLayer.moveTo(mover, dstX, dstY);
        } else {
            if (curX != dstX || curY != dstY) {
                Game.middleLayer.moveTo(mover, dstX, dstY);
            }
        }
    }

    // 向上移动处理
    private void stepUp(Mover mover, int startX, int startY, int limitX, int limitY) {
        // 起始点的图块坐标
        int tx = startX >> 4;
        int ty = startY >> 4;
        // Scans at most maxDist rows upward in the start column only, and raises the Y target to 4
        // pixels into the highest reachable row. E.g. start y 100 (row 6) and target y 40, with
        // rows 5 and 4 walkable and row 3 blocked, ends with step 4 and a target of 68.
        int maxDist = Math.abs(ty - (limitY >> 4)) + 1;
        int step = 0;
        int count = 0;

        // 沿坐标递减方向搜索
        for (step = ty; count < maxDist && this.isWalkable(tx, step - 1); step--, count++)
            ;

        // 向上移动，限制碰撞后的Y坐标
        int clipY = (step << 4) + 4;
        // 如果超出，则更新终点
        if (limitY < clipY) {
            limitY = clipY;
        }

        // 更新角色的移动目的地
        mover.targetX = limitX;
        mover.targetY = limitY;
    }

    // 向下移动处理
    private void stepDown(Mover mover, int startX, int startY, int limitX, int limitY) {
        // 起始点的图块坐标
        int tx = startX >> 4;
        int ty = startY >> 4;
        // step stops on the first blocked row, and the target is capped at the last pixel above
        // it. E.g. start row 6, rows 7 and 8 walkable, row 9 blocked gives 9 * 16 - 1 = 143.
        int maxDist = Math.abs(ty - (limitY >> 4)) + 1;
        int step = 0;
        int count = 0;

        // 沿坐标递增方向搜索
        for (step = ty + 1; count < maxDist && this.isWalkable(tx, step); step++, count++)
            ;

        // 向下移动，限制碰撞后的Y坐标
        int clipY = (step << 4) - 1;
        // 如果超出，则更新终点
        if (limitY > clipY) {
            limitY = clipY;
        }

        // 更新角色的移动目的地
        mover.targetX = limitX;
        mover.targetY = limitY;
    }

    // 向左移动处理
    private void stepLeft(Mover mover, int startX, int startY, int limitX, int limitY) {
        // 起始点的图块坐标
        int tx = startX >> 4;
        int ty = startY >> 4;
        // Works like stepUp along X with a 5 pixel margin. Start x 100 (column 6), column 5
        // walkable and column 4 blocked give a floor of 85.
        int maxDist = Math.abs(tx - (limitX >> 4)) + 1;
        int step = 0;
        int count = 0;

        // 沿坐标递减方向搜索
        for (step = tx; count < maxDist && this.isWalkable(step - 1, ty); step--, count++)
            ;

        // 向左移动，限制碰撞后的X坐标
        int clipX = (step << 4) + 5;
        // 如果超出，则更新终点
        if (limitX < clipX) {
            limitX = clipX;
        }

        // 更新角色的移动目的地
        mover.targetX = limitX;
        mover.targetY = limitY;
    }

    // 向右移动处理
    private void stepRight(Mover mover, int startX, int startY, int limitX, int limitY) {
        // 起始点的图块坐标
        int tx = startX >> 4;
        int ty = startY >> 4;
        // Works like stepDown along X, with the cap 5 pixels inside the last reachable column: a
        // blocked column 9 gives 139.
        int maxDist = Math.abs(tx - (limitX >> 4)) + 1;
        int step = 0;
        int count = 0;

        // 沿坐标递增方向搜索
        for (step = tx + 1; count < maxDist && this.isWalkable(step, ty); step++, count++)
            ;

        // 向右移动，限制碰撞后的X坐标
        int clipX = (step << 4) - 5;
        // 如果超出，则更新终点
        if (limitX > clipX) {
            limitX = clipX;
        }

        // 更新角色的移动目的地
        mover.targetX = limitX;
        mover.targetY = limitY;
    }

    // 检查指定坐标是否可行走
    public final boolean isWalkable(int tx, int ty) {
        // 坐标是否超出范围
        if (tx < 0 || ty < 0 || tx >= this.width || ty >= this.height) {
            // Off-map tiles count as blocked, which is what ends the step scans at the map's edge.
            return false;
        }
        // 对应的图块标记
        byte type = this.walkFlags[this.columnOffsets[tx] + ty];
        // 标记为3表示不可行走
        return type != 3;
    }

    // 读取地图特殊图块的数据
    private void readSpecialTiles(DataInputStream stream) throws IOException {
        // 地图的特殊图块标记表
        this.walkFlags = new byte[this.tileCount];
        // 从地图中读取图块的标记信息
        short count = stream.readShort();

        // Each record is three bytes: column, row and flag. Flag-4 tiles fill a 20-slot scratch
        // table, so a 21st throws, and are then copied to an array of exact size.
        int specialCount = 0;
        int[] specialTable = new int[20];

        for (int i = 0; i < count; i++) {
            // 坐标
            int tx = stream.read() & 0xFF;
            int ty = stream.read() & 0xFF;
            int idx = this.columnOffsets[tx] + ty;
            // 图块标记
            this.walkFlags[idx] = (byte) (stream.read() & 0xFF);

            if (this.walkFlags[idx] == 4) {
                // 保存坐标信息
                specialTable[specialCount] = tx << 16 | ty;
                specialCount++;
            }
        }

        // 生成相应大小的缓冲
        this.specialTiles = new int[specialCount];

        System.arraycopy(specialTable, 0, this.specialTiles, 0, specialCount);
    }

    // 读取地图上存在的实体物体
    private static void readEntities(DataInputStream stream) throws IOException {
        // Each record is an object id short, a group id short, column and row bytes, and a layer
        // byte. These sprites are not put in objectData, so save skips them and loadMap recreates
        // them from the file.
        short entityCount = stream.readShort();
        Audio animations = Audio.getInstance();
        for (int i = 0; i < entityCount; i++) {
            AnimatedSprite sprite = new AnimatedSprite();
            // 从地图内读取实体物体的数据
            // 物件ID
            short objId = stream.readShort();
            GameClock.sleep(30);
            animations.bindSprite(objId, sprite);

            // 动画ID
            sprite.groupId = stream.readShort();
            sprite.reset();

            // TILE坐标
            int tx = stream.read() & 0xFF;
            int ty = stream.read() & 0xFF;
            // 像素坐标
            sprite.posX = (tx << 4) + 8;
            // Places the sprite at its tile's horizontal centre on the bottom edge, so tile (3, 5)
            // gives (56, 96).
            sprite.posY = ty + 1 << 4;

            byte layer = stream.readByte();
            // Values other than 0..2 leave the sprite created but added to no layer.
            switch (layer) {
            case 0:
                Game.middleLayer.insert(sprite);
                break;
            case 1:
                Game.bottomLayer.insert(sprite);
                break;
            case 2:
                Game.topLayer.insert(sprite);
                break;
            default:
                break;
            }
        }
    }

    /**
     * Layout: map name, id as a short, static object count and key/script-name pairs, then dynamic
     * objects. load() reads the same order.
     */
    public final void save(DataOutputStream stream) throws IOException {
        // 地图名
        stream.writeUTF(this.mapName);
        // 地图ID
        stream.writeShort(this.mapId);

        // 静态地图对象与坐标
        final int count = this.tileScripts.size;
        // Each entry is the packed tile key and the script's name, not its state; load rebuilds
        // the scripts from the names.
        stream.writeShort(count);
        for (int i = 0; i < count; i++) {
            stream.writeShort(this.tileScripts.keyAt(i));
            stream.writeUTF(((ScriptRunner) this.tileScripts.valueAt(i)).scriptName);
        }

        // 动态地图对象
        writeObjects(stream);
    }

    /**
     * mapId comes from the saved short rather than from the name. Unlike the constructor, this
     * does not reset the camera.
     */
    public final void load(DataInputStream stream) throws IOException {
        // 地图名
        this.mapName = stream.readUTF();
        // 地图ID
        this.mapId = stream.readShort();

        // 加载地图
        loadMap(this.mapName);

        // 静态地图对象与坐标
        tileScripts.clear();
        // 用于保存相同的对象
        Hashtable scriptsByName = new Hashtable();

        short count = stream.readShort();
        for (int i = 0; i < count; i++) {
            // 地图位置
            short pos = stream.readShort();
            // 地图对象
            String name = stream.readUTF();
            // Entries with the same name share one ScriptRunner.
            ScriptRunner script = (ScriptRunner) scriptsByName.get(name);
            // Tiles saved with the same name share one ScriptRunner, so any state it keeps is seen
            // from each of them.
            if (script == null) {
                script = new ScriptRunner(name);
                scriptsByName.put(name, script);
            }
            // 存入对象表
            tileScripts.put(pos, script);
        }

        // 动态地图对象
        readObjects(stream);
    }
}
