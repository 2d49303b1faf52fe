// Stand-in for the game server's API (stubs/): only what the Defects plug-in calls.
package org.bukkit;

import java.util.Collection;
import java.util.UUID;

import host.Server;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

// Static calls go to the running server.
public final class Bukkit {
    private static Server server;

    private Bukkit() {
    }

    public static void setServer(Server running) {
        server = running;
    }

    public static Server getServer() {
        return server;
    }

    public static PluginManager getPluginManager() {
        return server.getPluginManager();
    }

    public static BukkitScheduler getScheduler() {
        return server.getScheduler();
    }

    public static Collection<Player> getOnlinePlayers() {
        return server.getOnlinePlayers();
    }

    public static Player getPlayerExact(String name) {
        return server.getPlayerExact(name);
    }

    public static Player getPlayer(UUID id) {
        return server.getPlayer(id);
    }

    // The holder is not kept.
    public static Inventory createInventory(Object holder, int size, String title) {
        return new Inventory(size, title);
    }
}
