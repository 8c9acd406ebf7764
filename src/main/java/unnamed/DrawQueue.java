/*
 * Keeps up to 100 sprites in draw order, as a doubly linked list held in parallel arrays of slot
 * indices. Slots are ordered by ascending key, built from each sprite's y and then x, so drawAll
 * and tickAll visit sprites from top to bottom. A key of -1 marks a free slot, and -1 in prev,
 * next or head marks the end of the list. A sprite's position must not change while it is queued
 * except through moveTo, because remove looks up the key from the current position.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class DrawQueue {

    public int[] keys;
    public AnimatedSprite[] items;
    public short[] prev;
    public short[] next;
    /**
     * Slot index of the lowest-key sprite, or -1 when the list is empty.
     */
    public int head = -1;

    public DrawQueue() {
        keys = new int[100];
        prev = new short[100];
        next = new short[100];
        items = new AnimatedSprite[100];

        for (int i = 0; i < 100; i++) {
            resetSlot(i);
        }
    }

    private void resetSlot(int slot) {
        keys[slot] = -1;
        prev[slot] = -1;
        next[slot] = -1;
        items[slot] = null;
    }


    public final void clear() {
        head = -1;
        for (int i = 0; i < 100; i++) {
            resetSlot(i);
        }
    }

    public final void drawAll(Graphics g, int cameraX, int cameraY) {
        for (int node = head; node != -1; node = next[node]) {
            AnimatedSprite sprite = items[node];
            sprite.draw(g, cameraX, cameraY);
        }
    }

    public final void tickAll() {
        for (int node = head; node != -1; node = next[node]) {
            AnimatedSprite sprite = items[node];
            sprite.tick();
        }
    }

    // Sort by y first, then by x
    private static int sortKey(AnimatedSprite sprite) {
        // For example, posY 3 and posX 5 give 3 << 16 | 5 = 196613, so any higher row sorts after
        // every x on a lower row.
        return sprite.posY << 16 | sprite.posX;
    }

    public final void remove(AnimatedSprite sprite) {
        if (sprite == null) {
            return;
        }
        if (head == -1) {
            return;
        }
        int key = sortKey(sprite);
        // The head holds the smallest key, so a smaller key means the sprite cannot be in the list
        // and the scan is skipped.
        if (keys[head] > key) {
            return;
        }
        for (int node = head; node != -1; node = next[node]) {
            if (items[node] == sprite) {
                short p = prev[node];
                short n = next[node];
                link(p, n);
                if (node == head) {
                    head = n;
                }
                // Freeing the slot restores its key to -1, so insert can reuse it.
                resetSlot(node);
                return;
            }
        }
    }

    public final void insert(AnimatedSprite sprite) {
        if (sprite == null) {
            return;
        }
        // 检查是否已存在
        for (int node = head; node != -1; node = next[node]) {
            if (items[node] == sprite) {
                return; // 已存在
            }
        }

        int key = sortKey(sprite);

        if (head == -1) {
            // 队列为空
            head = 0;
            prev[0] = -1;
            next[0] = -1;
            keys[0] = key;
            items[0] = sprite;
            return;
        }
        short newNode = -1;
        // 分配新节点
        for (int i = 0; i < 100; i++) {
            if (keys[i] == -1) {
                newNode = (short) i;
                break;
            }
        }
        keys[newNode] = key;
        items[newNode] = sprite;

        // 插入到正确位置
        if (keys[head] > key) {
            prev[newNode] = -1;
            next[newNode] = (short) head;
            prev[head] = newNode;
            head = newNode;
        } else {
            int prevNode = head;
            short curNode = next[head];
            while (true) {
                if (curNode == -1) {
                    prev[newNode] = (short) prevNode;
                    next[newNode] = -1;
                    next[prevNode] = newNode;
                    break;
                }
                if (keys[curNode] > key) {
                    short prevOfNext = prev[curNode];
                    prev[newNode] = prevOfNext;
                    next[newNode] = curNode;
                    prev[curNode] = newNode;
                    next[prevOfNext] = newNode;
                    break;
                }
                prevNode = curNode;
                curNode = next[curNode];
            }
        }
    }

    public final void moveTo(AnimatedSprite sprite, int x, int y) {
        if (sprite == null) {
            return;
        }
        // It must be removed before its position changes, while its key still matches the one it
        // was stored under.
        remove(sprite);
        sprite.posX = x;
        sprite.posY = y;
        insert(sprite);
    }

    private void link(short p, short n) {
        if (p != -1) {
            next[p] = n;
        }
        if (n != -1) {
            prev[n] = p;
        }
    }

    /**
     * Disposes every queued sprite except Game.player but leaves the links in place; clear resets
     * the slots.
     */
    public final void releaseAll() {
        short node = (short) head;
        while (node != -1) {
            AnimatedSprite sprite = items[node];
            if (sprite != Game.player) {
                if (sprite != null) {
                    sprite.dispose();
                }
            }
            node = next[node];
        }
    }
}
