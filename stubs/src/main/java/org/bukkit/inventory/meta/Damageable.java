// Stand-in for the game server's API (stubs/): only what the Defects plug-in calls.
package org.bukkit.inventory.meta;

// Every item's meta is damageable here.
public class Damageable extends ItemMeta {
    private int damage;

    public int getDamage() {
        return damage;
    }

    public void setDamage(int damage) {
        this.damage = damage;
    }
}
