// Stand-in for PacketEvents' PacketType, for running FRAC without a server.
package com.github.retrooper.packetevents.protocol.packettype;

public final class PacketType {
    private PacketType() {
    }

    /**
     * Only some of PacketEvents' play packet types exist here.
     */
    public static final class Play {
        private Play() {
        }

        public enum Client implements PacketTypeCommon {
            ANIMATION, CLICK_WINDOW, ENTITY_ACTION, INTERACT_ENTITY, PLAYER_BLOCK_PLACEMENT, PLAYER_DIGGING,
            PLAYER_FLYING, PLAYER_POSITION, PLAYER_POSITION_AND_ROTATION, PLAYER_ROTATION,
            PLUGIN_MESSAGE, PONG, USE_ITEM
        }

        public enum Server implements PacketTypeCommon {
            ENTITY_EQUIPMENT, ENTITY_METADATA, PING, PLUGIN_MESSAGE
        }
    }
}
