// Stand-in for the game server's API (stubs/): only what the Defects plug-in calls.
package org.bukkit.inventory.meta;

public class ItemMeta {
    private String displayName;

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }
}
