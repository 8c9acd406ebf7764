/*
 * Reads spawn entries from a stream and later creates one clone per entry near a source unit or
 * the hero. Each clone gets its stats from the source's faction, starts idle and inactive, and is
 * registered in RoleCache and in the draw layer that matches its template.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

// Spawns copies of template units at offsets
public final class UnitSpawner {
    public int count;
    public short[] templateIds;
    public short[] offsetX;
    public short[] offsetY;

    public final void read(DataInputStream in) throws IOException {
        // The count is a signed byte, so values above 127 read as negative.
        count = in.readByte();
        templateIds = new short[count];
        offsetX = new short[count];
        offsetY = new short[count];

        for (int i = 0; i < count; i++) {
            // Stored ids are one more than the values in the stream; getRole is called at read
            // time, before any spawn.
            templateIds[i] = (short) (in.readShort() + 1);

            RoleCache.getInstance().getRole(templateIds[i]);
            offsetX[i] = in.readShort();
            offsetY[i] = in.readShort();
        }
    }

    // Spawn split (clone) units around the calling actor
    public final void spawnAround(Unit source)
    {
        RoleCache roleCache = RoleCache.getInstance();
        int len = templateIds.length;
        for (int i = 0; i < len; ++i) {
            Unit clone = new Unit();
            clone.template = roleCache.getRole(templateIds[i]);
            clone.moveState = 2;
            clone.restartMove();
            clone.faction = source.faction;
            clone.loadStats();
            // A random number plus the entry index keeps clone names distinct within one call.
            clone.name = new StringBuffer().append(Game.randomRange(0, 1000000)).append("\u5206\u8eab").append(i).toString();

            // Offsets at or below -1000 are relative to the hero
            if ((offsetX[i] <= -1000) && (offsetY[i] <= -1000)) {
                clone.posX = Game.player.posX + offsetX[i] + 1000;
                clone.posY = Game.player.posY + offsetY[i] + 1000;
            } else {
                clone.posX = source.posX + offsetX[i];
                clone.posY = source.posY + offsetY[i];
            }
            clone.setActive(false);
            clone.aggressive = clone.template.isHostile;

            // The clone must be registered in the cache and inserted into the layer chosen by its
            // template, like respawn does.
            roleCache.addEntity(clone);
            if (clone.template.melee) {
                Game.bottomLayer.insert(clone);
            } else if (clone.template.ranged) {
                Game.topLayer.insert(clone);
            } else {
                Game.middleLayer.insert(clone);
            }
        }
    }
}
