// Stand-in for PacketEvents' WrapperPlayClientClickWindow, for running FRAC without a server.
package com.github.retrooper.packetevents.wrapper.play.client;

import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

/**
 * Only window id and slot; PacketEvents' wrapper also carries button, click type and items.
 */
public class WrapperPlayClientClickWindow extends PacketWrapper<WrapperPlayClientClickWindow> {
    private final int windowId;
    private final int slot;

    public WrapperPlayClientClickWindow(PacketReceiveEvent event) {
        super(event);
        WrapperPlayClientClickWindow source = (WrapperPlayClientClickWindow) event.getLastUsedWrapper();
        this.windowId = source.windowId;
        this.slot = source.slot;
    }

    public WrapperPlayClientClickWindow(int windowId, int slot) {
        super(PacketType.Play.Client.CLICK_WINDOW);
        this.windowId = windowId;
        this.slot = slot;
    }

    public int getWindowId() {
        return windowId;
    }

    public int getSlot() {
        return slot;
    }
}
