// Stand-in for the game server's API (stubs/): only what the Defects plug-in calls.
package org.bukkit;

public enum Sound {
    BLOCK_AMETHYST_BLOCK_CHIME, ENTITY_PLAYER_ATTACK_CRIT, ENTITY_LIGHTNING_BOLT_THUNDER, ENTITY_BREEZE_WIND_BURST, ENTITY_PLAYER_SPLASH
}
