// Stand-in for PacketEvents' WrapperPlayClientEntityAction, for running FRAC without a server.
package com.github.retrooper.packetevents.wrapper.play.client;

import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

public class WrapperPlayClientEntityAction extends PacketWrapper<WrapperPlayClientEntityAction> {
    /**
     * Fewer actions than PacketEvents, and this wrapper has no entity id or jump boost.
     */
    public enum Action {
        START_SNEAKING, STOP_SNEAKING, START_SPRINTING, STOP_SPRINTING, START_FLYING_WITH_ELYTRA
    }

    private final Action action;

    public WrapperPlayClientEntityAction(PacketReceiveEvent event) {
        super(event);
        this.action = ((WrapperPlayClientEntityAction) event.getLastUsedWrapper()).action;
    }

    public WrapperPlayClientEntityAction(Action action) {
        super(PacketType.Play.Client.ENTITY_ACTION);
        this.action = action;
    }

    public Action getAction() {
        return action;
    }
}
