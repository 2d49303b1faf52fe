// Stand-in for the game server's API (stubs/): only what the Defects plug-in calls.
package org.bukkit;

import java.util.Locale;

import org.bukkit.util.Vector;

/**
 * Unlike Bukkit's Location, this stub holds no world.
 */
public class Location {
    private double x;
    private double y;
    private double z;
    private float yaw;
    private float pitch;

    public Location(double x, double y, double z, float yaw, float pitch) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.yaw = yaw;
        this.pitch = pitch;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public float getYaw() {
        return yaw;
    }

    public void setYaw(float yaw) {
        this.yaw = yaw;
    }

    public float getPitch() {
        return pitch;
    }

    public void setPitch(float pitch) {
        this.pitch = pitch;
    }

    public Location add(double addX, double addY, double addZ) {
        x += addX;
        y += addY;
        z += addZ;
        return this;
    }

    public Vector toVector() {
        return new Vector(x, y, z);
    }

    // The way the location looks: yaw 0 faces +z, yaw 90 faces -x, pitch 90 looks down.
    public Vector getDirection() {
        double yawRadians = Math.toRadians(yaw);
        double pitchRadians = Math.toRadians(pitch);
        return new Vector(-Math.sin(yawRadians) * Math.cos(pitchRadians), -Math.sin(pitchRadians), Math.cos(yawRadians) * Math.cos(pitchRadians));
    }

    @Override
    public Location clone() {
        return new Location(x, y, z, yaw, pitch);
    }

    @Override
    public String toString() {
        // Bukkit's toString lists the world and all fields in full; this prints rounded
        // coordinates and yaw only.
        return String.format(Locale.ROOT, "%.2f %.2f %.2f yaw %.0f", x, y, z, yaw);
    }
}
