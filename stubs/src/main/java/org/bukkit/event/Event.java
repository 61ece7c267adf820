// Stand-in for Bukkit's Event (Paper API), for running FRAC without a server.
package org.bukkit.event;

public abstract class Event {
}
