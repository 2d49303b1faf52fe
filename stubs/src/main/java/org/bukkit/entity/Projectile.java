// Stand-in for the game server's API (stubs/): only what the Defects plug-in calls.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.util.Vector;

public class Projectile extends Entity {
    private final Entity shooter;

    public Projectile(Entity shooter, Location location, Vector velocity) {
        super(location);
        this.shooter = shooter;
        setVelocity(velocity);
    }

    public Entity getShooter() {
        return shooter;
    }
}
