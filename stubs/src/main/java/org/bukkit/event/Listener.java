// Stand-in for the game server's API (stubs/): only what the Defects plug-in calls.
package org.bukkit.event;

public interface Listener {
}
