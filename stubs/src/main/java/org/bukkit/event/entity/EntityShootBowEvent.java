// Stand-in for the game server's API (stubs/): only what the Defects plug-in calls.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Event;
import org.bukkit.inventory.ItemStack;

public class EntityShootBowEvent extends Event {
    private final Entity entity;
    private final ItemStack bow;

    public EntityShootBowEvent(Entity entity, ItemStack bow) {
        this.entity = entity;
        this.bow = bow;
    }

    public Entity getEntity() {
        return entity;
    }

    public ItemStack getBow() {
        return bow;
    }
}
