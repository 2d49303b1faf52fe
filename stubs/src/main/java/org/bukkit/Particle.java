// Stand-in for the game server's API (stubs/): only what the Defects plug-in calls.
package org.bukkit;

public enum Particle {
    CRIT, HEART, DAMAGE_INDICATOR, SNOWFLAKE, WITCH, BUBBLE, GUST
}
