// Stand-in for PacketEvents' WrapperPlayClientInteractEntity, for running FRAC without a server.
package com.github.retrooper.packetevents.wrapper.play.client;

import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

/**
 * Only entity id and action; PacketEvents' wrapper also has hand, target position and sneaking.
 */
public class WrapperPlayClientInteractEntity extends PacketWrapper<WrapperPlayClientInteractEntity> {
    public enum InteractAction {
        INTERACT, ATTACK, INTERACT_AT
    }

    private final int entityId;
    private final InteractAction action;

    public WrapperPlayClientInteractEntity(PacketReceiveEvent event) {
        super(event);
        WrapperPlayClientInteractEntity source = (WrapperPlayClientInteractEntity) event.getLastUsedWrapper();
        this.entityId = source.entityId;
        this.action = source.action;
    }

    public WrapperPlayClientInteractEntity(int entityId, InteractAction action) {
        super(PacketType.Play.Client.INTERACT_ENTITY);
        this.entityId = entityId;
        this.action = action;
    }

    public int getEntityId() {
        return entityId;
    }

    public InteractAction getAction() {
        return action;
    }
}
