/*
 * Lets a component drop all the state it keeps for one player UUID.
 */
package com.melnoria.frac.check;

import java.util.UUID;

public interface PlayerScoped {
    void clearPlayer(UUID uuid);
}
