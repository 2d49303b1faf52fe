// Stand-in for the game server's API (stubs/): only what the Defects plug-in calls.
package org.bukkit;

public enum GameMode {
    SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR
}
