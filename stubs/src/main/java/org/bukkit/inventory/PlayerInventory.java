// Stand-in for the game server's API (stubs/): only what the Defects plug-in calls.
package org.bukkit.inventory;

import java.util.Arrays;

import org.bukkit.Material;

// 36 storage slots (0-8 the hot bar), 4 armour slots (boots, leggings, chestplate, helmet) and an off hand.
public class PlayerInventory extends Inventory {
    private final ItemStack[] armor = new ItemStack[4];
    private ItemStack offHand;
    private int heldItemSlot;

    public PlayerInventory() {
        super(36, "inventory");
    }

    public void setHeldItemSlot(int slot) {
        // No range check here, while Bukkit rejects a slot outside 0-8 with
        // IllegalArgumentException.
        heldItemSlot = slot;
    }

    public ItemStack getItemInMainHand() {
        ItemStack item = getItem(heldItemSlot);
        return item == null ? new ItemStack(Material.AIR) : item;
    }

    public ItemStack getItemInOffHand() {
        offHand = present(offHand);
        return offHand == null ? new ItemStack(Material.AIR) : offHand;
    }

    public void setItemInOffHand(ItemStack item) {
        // Keeps the stack itself, while Bukkit stores a copy.
        offHand = item;
    }

    public ItemStack[] getStorageContents() {
        return super.getContents();
    }

    public ItemStack[] getArmorContents() {
        for (int slot = 0; slot < armor.length; slot++) {
            armor[slot] = present(armor[slot]);
        }
        return armor.clone();
    }

    public void setArmorContents(ItemStack[] items) {
        System.arraycopy(items, 0, armor, 0, armor.length);
    }

    // Storage, then armour, then the off hand.
    @Override
    public ItemStack[] getContents() {
        ItemStack[] contents = new ItemStack[41];
        System.arraycopy(getStorageContents(), 0, contents, 0, 36);
        System.arraycopy(getArmorContents(), 0, contents, 36, 4);
        contents[40] = present(offHand);
        return contents;
    }

    @Override
    public String toString() {
        return super.toString() + " held slot " + heldItemSlot + "; armour: " + Arrays.toString(getArmorContents()) + "; off hand: " + present(offHand);
    }
}
