// Stand-in for the game server's API (stubs/): only what the Defects plug-in calls.
package org.bukkit.command;

public interface CommandSender {
    String getName();

    void sendMessage(String message);

    boolean isOp();

    boolean hasPermission(String permission);
}
