// Stand-in for Bukkit's Block (Paper API), for running FRAC without a server.
package org.bukkit.block;

import java.util.List;
import org.bukkit.Material;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.VoxelShape;

public class Block {
    private final int x;
    private final int y;
    private final int z;
    private Material type;

    public Block(int x, int y, int z, Material type) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.type = type;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }

    /** Relative to the block: none for a passable block, the lower half for a slab, else the cube. */
    public VoxelShape getCollisionShape() {
        if (!type.isSolid()) {
            return new VoxelShape(List.of());
        }
        return new VoxelShape(List.of(new BoundingBox(0, 0, 0, 1, type == Material.STONE_SLAB ? 0.5 : 1, 1)));
    }

    public Material getType() {
        return type;
    }

    public void setType(Material type) {
        this.type = type;
    }

    public boolean isLiquid() {
        return type == Material.WATER || type == Material.LAVA;
    }
}
