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
        // Count is a signed byte, so a value over 127 reads as negative and the array allocation
        // throws.
        count = in.readByte();
        templateIds = new short[count];
        offsetX = new short[count];
        offsetY = new short[count];

        for (int i = 0; i < count; i++) {
            // Stored ids are one less than role ids. The getRole call here loads each role ahead
            // of spawning.
            templateIds[i] = (short) (in.readShort() + 1);

            RoleCache.getInstance().getRole(templateIds[i]);
            offsetX[i] = in.readShort();
            offsetY[i] = in.readShort();
        }
    }

    // Spawn split (clone) units around the calling actor
    public final void spawnAround(Unit r)
    {
        Object entry = null;
        RoleCache r2 = RoleCache.getInstance();
        int len = templateIds.length;
        for (int count = 0; count < len; ++count) {
            Unit r3 = new Unit();
            r3.template = r2.getRole(templateIds[count]);
            r3.moveState = 2;
            r3.restartMove();
            r3.faction = r.faction;
            r3.loadStats();
            // The random prefix keeps clone names apart between spawns.
            r3.name = new StringBuffer().append(Game.randomRange(0, 1000000)).append("\u5206\u8eab").append(count).toString();

            // Offsets at or below -1000 are relative to the hero
            if ((offsetX[count] <= -1000) && (offsetY[count] <= -1000)) {
                r3.posX = Game.player.posX + offsetX[count] + 1000;
                r3.posY = Game.player.posY + offsetY[count] + 1000;
            } else {
                r3.posX = r.posX + offsetX[count];
                r3.posY = r.posY + offsetY[count];
            }
            r3.setActive(false);
            r3.aggressive = r3.template.isHostile;

            r2.addEntity(r3);
            if (r3.template.melee) {
                Game.sceneB.insert(r3);
            } else if (r3.template.ranged) {
                Game.mainScene.insert(r3);
            } else {
                Game.sceneA.insert(r3);
            }
        }
    }
}
