// Stand-in for the game server's API (stubs/): only what the Defects plug-in calls.
package org.bukkit;

import org.bukkit.inventory.ItemStack;

/**
 * Methods only print; unlike Bukkit, dropItemNaturally spawns no Item and returns nothing.
 */
public class World {
    public void strikeLightningEffect(Location location) {
        Bukkit.getServer().print("lightning at " + location);
    }

    public void playSound(Location location, Sound sound, float volume, float pitch) {
        Bukkit.getServer().print("sound " + sound + " at " + location);
    }

    public void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ, double extra) {
        Bukkit.getServer().print("particle " + particle + " x" + count + " at " + location);
    }

    public void dropItemNaturally(Location location, ItemStack item) {
        Bukkit.getServer().print("dropped " + item + " at " + location);
    }
}
