// Stand-in for the game server's API (stubs/): only what the Defects plug-in calls.
package org.bukkit.inventory;

// An open inventory: the top one above the player's own.
public class InventoryView {
    private final Inventory top;
    private final Inventory bottom;

    public InventoryView(Inventory top, Inventory bottom) {
        this.top = top;
        this.bottom = bottom;
    }

    public Inventory getTopInventory() {
        return top;
    }

    public Inventory getBottomInventory() {
        return bottom;
    }
}
