// Stand-in for the game server's API (stubs/): only what the Defects plug-in calls.
package org.bukkit.event.inventory;

import org.bukkit.entity.Entity;
import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

public class InventoryCloseEvent extends Event {
    private final InventoryView view;
    private final Entity player;

    public InventoryCloseEvent(InventoryView view, Entity player) {
        this.view = view;
        this.player = player;
    }

    public Entity getPlayer() {
        return player;
    }

    // The top inventory.
    public Inventory getInventory() {
        return view.getTopInventory();
    }
}
