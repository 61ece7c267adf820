// Stand-in for Bukkit's Block (Paper API), for running FRAC without a server.
package org.bukkit.block;

import org.bukkit.Material;

public class Block {
    private Material type;

    public Block(Material type) {
        this.type = type;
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
