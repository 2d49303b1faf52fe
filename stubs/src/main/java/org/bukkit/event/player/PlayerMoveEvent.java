// Stand-in for the game server's API (stubs/): only what the Defects plug-in calls.
package org.bukkit.event.player;

import org.bukkit.Location;
import org.bukkit.entity.Player;

// The player ends where the event says.
public class PlayerMoveEvent extends PlayerEvent {
    private Location to;

    public PlayerMoveEvent(Player player, Location to) {
        super(player);
        this.to = to;
    }

    public Location getTo() {
        return to;
    }

    public void setTo(Location to) {
        this.to = to;
    }
}
