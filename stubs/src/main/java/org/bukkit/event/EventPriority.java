// Stand-in for the game server's API (stubs/): only what the Defects plug-in calls.
package org.bukkit.event;

// Handlers run in this order.
public enum EventPriority {
    LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR
}
