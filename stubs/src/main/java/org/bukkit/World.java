// Stand-in for Bukkit's World (Paper API), for running FRAC without a server.
package org.bukkit;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.bukkit.block.Block;

/** A flat world: blocks never set are STONE at y 63 and below, AIR above. */
public class World {
    private final String name;
    private final Map<List<Integer>, Block> blocks = new HashMap<>();

    public World(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Block getBlockAt(int x, int y, int z) {
        return blocks.computeIfAbsent(List.of(x, y, z),
                key -> new Block(x, y, z, y <= 63 ? Material.STONE : Material.AIR));
    }
}
