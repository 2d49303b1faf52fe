// Stand-in for the game server's API (stubs/): only what the Defects plug-in calls.
package org.bukkit.event.inventory;

import org.bukkit.entity.Entity;
import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryClickEvent extends Event {
    private final InventoryView view;
    private final Inventory clickedInventory;
    private final int slot;
    private final Entity whoClicked;

    public InventoryClickEvent(InventoryView view, Inventory clickedInventory, int slot, Entity whoClicked) {
        this.view = view;
        this.clickedInventory = clickedInventory;
        this.slot = slot;
        this.whoClicked = whoClicked;
    }

    public InventoryView getView() {
        return view;
    }

    public Inventory getClickedInventory() {
        return clickedInventory;
    }

    /**
     * A null clicked inventory throws here, while Bukkit's getCurrentItem gives null for a click
     * outside the window.
     */
    public ItemStack getCurrentItem() {
        return clickedInventory.getItem(slot);
    }

    public Entity getWhoClicked() {
        return whoClicked;
    }
}
