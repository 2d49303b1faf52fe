// Stand-in for the game server's API (stubs/): only what the Defects plug-in calls.
package org.bukkit.inventory;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack {
    private final Material type;
    private int amount;
    private String displayName;
    private int damage;

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    // A copy: changes count once set back with setItemMeta.
    public ItemMeta getItemMeta() {
        // Never null here, even for AIR, for which Bukkit returns null.
        Damageable meta = new Damageable();
        meta.setDisplayName(displayName);
        meta.setDamage(damage);
        return meta;
    }

    public boolean setItemMeta(ItemMeta meta) {
        displayName = meta.getDisplayName();
        damage = meta instanceof Damageable damageable ? damageable.getDamage() : 0;
        return true;
    }

    public boolean hasItemMeta() {
        return displayName != null || damage != 0;
    }

    public boolean isSimilar(ItemStack other) {
        return type == other.type && damage == other.damage && Objects.equals(displayName, other.displayName);
    }

    @Override
    public ItemStack clone() {
        ItemStack copy = new ItemStack(type, amount);
        copy.displayName = displayName;
        copy.damage = damage;
        return copy;
    }

    // How config.yml holds a stack.
    public Map<String, Object> serialize() {
        // Always writes the amount and keeps name and damage as flat keys, while Bukkit leaves out
        // an amount of 1 and holds these under a meta entry.
        Map<String, Object> values = new LinkedHashMap<>();
        values.put("==", "org.bukkit.inventory.ItemStack");
        values.put("type", type.name());
        values.put("amount", amount);
        if (displayName != null) {
            values.put("name", displayName);
        }
        if (damage != 0) {
            values.put("damage", damage);
        }
        return values;
    }

    public static ItemStack deserialize(Map<?, ?> values) {
        ItemStack item = new ItemStack(Material.valueOf(values.get("type").toString()), ((Number) values.get("amount")).intValue());
        item.displayName = values.get("name") == null ? null : values.get("name").toString();
        item.damage = values.get("damage") instanceof Number number ? number.intValue() : 0;
        return item;
    }

    @Override
    public String toString() {
        return type + " x" + amount + (displayName == null ? "" : " \"" + displayName + "\"") + (damage == 0 ? "" : " damage " + damage);
    }
}
