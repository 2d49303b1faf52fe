// Stand-in for the game server's API (stubs/): only what the Defects plug-in calls.
package org.bukkit.potion;

public enum PotionEffectType {
    SPEED, SLOWNESS, HASTE, INVISIBILITY
}
