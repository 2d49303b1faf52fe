// Stand-in for the game server's API (stubs/): only what the Defects plug-in calls.
package org.bukkit.inventory;

import java.util.HashMap;

public class Inventory {
    private final ItemStack[] slots;
    private final String title;

    public Inventory(int size, String title) {
        this.slots = new ItemStack[size];
        this.title = title;
    }

    public int getSize() {
        return slots.length;
    }

    public String getTitle() {
        return title;
    }

    // A stack set to amount 0 is an empty slot.
    static ItemStack present(ItemStack item) {
        return item == null || item.getAmount() <= 0 ? null : item;
    }

    public ItemStack getItem(int slot) {
        slots[slot] = present(slots[slot]);
        return slots[slot];
    }

    public void setItem(int slot, ItemStack item) {
        // Keeps the passed stack itself, so later changes to it show in the slot, while Bukkit
        // stores a copy.
        slots[slot] = item;
    }

    // The live stacks.
    public ItemStack[] getContents() {
        ItemStack[] contents = new ItemStack[slots.length];
        for (int slot = 0; slot < slots.length; slot++) {
            contents[slot] = getItem(slot);
        }
        return contents;
    }

    // Fills like stacks first, then empty slots; returns what does not fit, by argument index.
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftovers = new HashMap<>();
        for (int index = 0; index < items.length; index++) {
            ItemStack item = items[index];
            // A null argument throws NullPointerException here, while Bukkit rejects it with
            // IllegalArgumentException.
            int max = item.getType().getMaxStackSize();
            int left = item.getAmount();
            for (int slot = 0; slot < slots.length && left > 0; slot++) {
                ItemStack present = getItem(slot);
                if (present != null && present.isSimilar(item) && present.getAmount() < max) {
                    int moved = Math.min(left, max - present.getAmount());
                    present.setAmount(present.getAmount() + moved);
                    left -= moved;
                }
            }
            for (int slot = 0; slot < slots.length && left > 0; slot++) {
                if (getItem(slot) == null) {
                    slots[slot] = item.clone();
                    slots[slot].setAmount(Math.min(left, max));
                    left -= slots[slot].getAmount();
                }
            }
            if (left > 0) {
                ItemStack rest = item.clone();
                rest.setAmount(left);
                leftovers.put(index, rest);
            }
        }
        return leftovers;
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(title + ":");
        for (int slot = 0; slot < slots.length; slot++) {
            if (getItem(slot) != null) {
                text.append(' ').append(slot).append('=').append(slots[slot]).append(';');
            }
        }
        return text.toString();
    }
}
