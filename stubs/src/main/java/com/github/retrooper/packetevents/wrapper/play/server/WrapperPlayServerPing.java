// Stand-in for PacketEvents' WrapperPlayServerPing, for running FRAC without a server.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

public class WrapperPlayServerPing extends PacketWrapper<WrapperPlayServerPing> {
    /**
     * Final here, while PacketEvents' wrapper also has setId.
     */
    private final int id;

    public WrapperPlayServerPing(int id) {
        super(PacketType.Play.Server.PING);
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
