// Stand-in for the game server's API (stubs/): only what the Defects plug-in calls.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Event;

public class EntityDamageEvent extends Event {
    private final Entity entity;
    private final DamageCause cause;
    private double damage;

    public EntityDamageEvent(Entity entity, DamageCause cause, double damage) {
        this.entity = entity;
        this.cause = cause;
        this.damage = damage;
    }

    public Entity getEntity() {
        return entity;
    }

    public DamageCause getCause() {
        return cause;
    }

    public double getDamage() {
        return damage;
    }

    public void setDamage(double damage) {
        this.damage = damage;
    }

    // No armour or effects lower the damage here.
    public double getFinalDamage() {
        return damage;
    }

    public enum DamageCause {
        ENTITY_ATTACK, PROJECTILE, FIRE, FIRE_TICK, DROWNING, FALL, CUSTOM
    }
}
