// Stand-in for the game server's API (stubs/): only what the Defects plug-in calls.
package org.bukkit.potion;

public record PotionEffect(PotionEffectType type, int duration, int amplifier, boolean ambient, boolean particles, boolean icon) {
    @Override
    public String toString() {
        return type + " " + amplifier + " for " + duration + " ticks";
    }
}
