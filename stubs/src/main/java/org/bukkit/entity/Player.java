// Stand-in for Bukkit's Player (Paper API), for running FRAC without a server.
package org.bukkit.entity;

import java.net.InetSocketAddress;
import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.command.CommandSender;

/** The connection-side members are implemented by the stand-in server's player. */
public abstract class Player extends HumanEntity implements CommandSender {
    private boolean allowFlight;
    private boolean flying;
    private boolean sprinting;
    private boolean sneaking;

    protected Player(String name, UUID uniqueId, int entityId, Location location) {
        super(name, uniqueId, entityId, location);
    }

    /** The client's last ground claim from its move packets. */
    public abstract boolean isOnGround();

    public abstract boolean isOnline();

    public abstract int getPing();

    public abstract int getProtocolVersion();

    public abstract InetSocketAddress getAddress();

    public abstract void kickPlayer(String message);

    public boolean getAllowFlight() {
        return allowFlight;
    }

    public void setAllowFlight(boolean allowFlight) {
        this.allowFlight = allowFlight;
        if (!allowFlight) {
            flying = false;
        }
    }

    public boolean isFlying() {
        return flying;
    }

    public void setFlying(boolean flying) {
        this.flying = flying;
    }

    public boolean isSprinting() {
        return sprinting;
    }

    public void setSprinting(boolean sprinting) {
        this.sprinting = sprinting;
    }

    public boolean isSneaking() {
        return sneaking;
    }

    public void setSneaking(boolean sneaking) {
        this.sneaking = sneaking;
    }
}
