/*
 * Works on raw incoming packets rather than on attack events. Each rotation or
 * position-and-rotation packet stores its arrival time in the "killaura_po_look" buffer slot. Each
 * attack interaction then compares the current time with that stamp. An attack arriving more than
 * 5 ms after the last rotation lowers a second counter by 0.5. An attack arriving within 5 ms, or
 * with no stamp yet, raises the counter by 1. Once the counter reaches the limit and the yaw or
 * pitch step exceeds 5 degrees, the check flags and sets the counter to one below the limit.
 */
package com.melnoria.frac.check.combat;

import com.melnoria.frac.FRAC;
import com.melnoria.frac.check.PacketCheck;
import com.melnoria.frac.data.PlayerData;
import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientInteractEntity;

import org.bukkit.entity.Player;

public class KillAuraPacketOrder extends PacketCheck {

    private static final String KEY_LAST_LOOK_TIME = "killaura_po_look";
    private static final String KEY_ATTACK_BEFORE_LOOK = "killaura_po_abl";

    public KillAuraPacketOrder(FRAC plugin) {
        super(plugin, "KillAura", "combat", "packet-order", 10.0, 3);
    }

    @Override
    public void onPacketReceive(Player player, PlayerData data, PacketReceiveEvent event) {
        if (!enabled) return;

        // track rotation packets
        if (event.getPacketType() == PacketType.Play.Client.PLAYER_ROTATION
                || event.getPacketType() == PacketType.Play.Client.PLAYER_POSITION_AND_ROTATION) {
            data.setBuffer(KEY_LAST_LOOK_TIME, System.currentTimeMillis());
        }

        // check attacks that closely follow a rotation

        if (event.getPacketType() == PacketType.Play.Client.INTERACT_ENTITY) {
            WrapperPlayClientInteractEntity wrapper = new WrapperPlayClientInteractEntity(event);

            if (wrapper.getAction() == WrapperPlayClientInteractEntity.InteractAction.ATTACK) {
                // The stamp lives in a double buffer slot and is cast back to long. The != 0 test
                // below treats a zero as no rotation seen, which lands in the suspicious branch.
                long lastLookTime = (long) data.getBuffer(KEY_LAST_LOOK_TIME);
                long now = System.currentTimeMillis();

                // a rotation sent more than 5ms before the attack is normal; otherwise suspicious
                if (lastLookTime != 0 && now - lastLookTime > 5) {
                    data.decrementBuffer(KEY_ATTACK_BEFORE_LOOK, 0.5);
                } else {
                    double count = data.incrementBuffer(KEY_ATTACK_BEFORE_LOOK, 1.0);

                    if (count >= buffer) {
                        float yawDelta = data.getYawDelta();
                        float pitchDelta = data.getPitchDelta();

                        // With small yaw and pitch steps, the counter stays at or above the limit
                        // without flagging. The next qualifying attack with a larger turn then
                        // flags at once.
                        if (yawDelta > 5.0f || pitchDelta > 5.0f) {
                            flag(player, data, String.format(
                                    "post-rotation: attack before look (yaw=%.1f°, pitch=%.1f°)",
                                    yawDelta, pitchDelta));
                            data.setBuffer(KEY_ATTACK_BEFORE_LOOK, buffer - 1);
                        }
                    }
                }
            }
        }
    }
}
