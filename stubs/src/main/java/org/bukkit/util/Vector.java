// Stand-in for the game server's API (stubs/): only what the Defects plug-in calls.
package org.bukkit.util;

import java.util.Locale;

/**
 * No equals here, so vectors compare by identity, while Bukkit's Vector compares coordinates
 * within a small epsilon.
 */
public class Vector {
    private double x;
    private double y;
    private double z;

    public Vector(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Vector setY(double y) {
        this.y = y;
        return this;
    }

    public Vector subtract(Vector other) {
        x -= other.x;
        y -= other.y;
        z -= other.z;
        return this;
    }

    public Vector multiply(double factor) {
        x *= factor;
        y *= factor;
        z *= factor;
        return this;
    }

    public double dot(Vector other) {
        return x * other.x + y * other.y + z * other.z;
    }

    public double lengthSquared() {
        return dot(this);
    }

    public Vector normalize() {
        return multiply(1.0D / Math.sqrt(lengthSquared()));
    }

    @Override
    public Vector clone() {
        return new Vector(x, y, z);
    }

    @Override
    public String toString() {
        return String.format(Locale.ROOT, "%.2f %.2f %.2f", x, y, z);
    }
}
