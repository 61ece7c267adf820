// Stand-in for Bukkit's HumanEntity (Paper API), for running FRAC without a server.
package org.bukkit.entity;

import java.util.UUID;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.inventory.PlayerInventory;

public abstract class HumanEntity extends LivingEntity {
    private final String name;
    private final PlayerInventory inventory = new PlayerInventory();
    private GameMode gameMode = GameMode.SURVIVAL;

    protected HumanEntity(String name, UUID uniqueId, int entityId, Location location) {
        super(uniqueId, entityId, location);
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public PlayerInventory getInventory() {
        return inventory;
    }

    public GameMode getGameMode() {
        return gameMode;
    }

    public void setGameMode(GameMode gameMode) {
        this.gameMode = gameMode;
    }

    public boolean isBlocking() {
        // Always false here, where Bukkit reports true while a shield is raised.
        return false;
    }
}
