// Stand-in for the game server's API (stubs/): only what the Defects plug-in calls.
package org.bukkit.entity;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.util.Vector;

public abstract class Entity {
    private Location location;
    private Vector velocity = new Vector(0.0D, 0.0D, 0.0D);

    protected Entity(Location location) {
        this.location = location;
    }

    public Location getLocation() {
        return location.clone();
    }

    /**
     * Returns nothing, unlike Bukkit's teleport, which returns whether the move succeeded.
     */
    public void teleport(Location to) {
        location = to.clone();
    }

    public World getWorld() {
        return Bukkit.getServer().getWorld();
    }

    public Vector getVelocity() {
        return velocity.clone();
    }

    public void setVelocity(Vector velocity) {
        this.velocity = velocity.clone();
    }
}
