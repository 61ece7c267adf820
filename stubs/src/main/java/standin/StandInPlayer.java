// Stand-in for a connected player on a Paper server: the Bukkit player plus its client's state.
package standin;

import com.github.retrooper.packetevents.protocol.player.User;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.entity.Player;

final class StandInPlayer extends Player {
    private final StandInServer server;
    final boolean op;
    final Set<String> granted = new HashSet<>();
    User user;
    int ping;
    boolean onGround = true;
    boolean riptiding;
    boolean blocking;
    boolean online = true;

    StandInPlayer(StandInServer server, String name, UUID uuid, int entityId, Location location, boolean op) {
        super(name, uuid, entityId, location);
        this.server = server;
        this.op = op;
    }

    @Override
    public void sendMessage(String message) {
        server.print("[to " + getName() + "] " + StandInServer.strip(message));
    }

    @Override
    public boolean hasPermission(String name) {
        return server.hasPermission(this, name);
    }

    @Override
    public void kickPlayer(String message) {
        server.kick(this, message);
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    @Override
    public int getPing() {
        return ping;
    }

    @Override
    public boolean isOnGround() {
        return onGround;
    }

    @Override
    public boolean isRiptiding() {
        return riptiding;
    }

    @Override
    public boolean isBlocking() {
        return blocking;
    }

    @Override
    public int getProtocolVersion() {
        // Fixed here; Paper reports each client's own protocol version.
        return 767;
    }

    @Override
    public InetSocketAddress getAddress() {
        // A loopback address with a port taken from the entity id; Paper gives the client's real
        // address.
        return new InetSocketAddress(InetAddress.getLoopbackAddress(), 50000 + getEntityId());
    }
}
