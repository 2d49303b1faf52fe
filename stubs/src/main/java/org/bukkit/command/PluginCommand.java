// Stand-in for the game server's API (stubs/): only what the Defects plug-in calls.
package org.bukkit.command;

import java.util.List;

// A command declared in plugin.yml.
public class PluginCommand extends Command {
    private final String usage;
    private TabExecutor executor;
    private TabExecutor completer;

    public PluginCommand(String name, String usage) {
        super(name);
        this.usage = usage;
    }

    public void setExecutor(TabExecutor executor) {
        this.executor = executor;
    }

    public void setTabCompleter(TabExecutor completer) {
        this.completer = completer;
    }

    // Runs the executor; false (or none) prints the usage.
    public void execute(CommandSender sender, String label, String[] args) {
        if (executor == null || !executor.onCommand(sender, this, label, args)) {
            sender.sendMessage(usage.replace("<command>", label));
        }
    }

    public List<String> tabComplete(CommandSender sender, String label, String[] args) {
        return completer == null ? List.of() : completer.onTabComplete(sender, this, label, args);
    }
}
