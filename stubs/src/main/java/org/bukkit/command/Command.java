// Stand-in for the game server's API (stubs/): only what the Defects plug-in calls.
package org.bukkit.command;

public abstract class Command {
    private final String name;

    protected Command(String name) {
        this.name = name;
    }

    // The declared name, even when an alias was typed.
    public String getName() {
        return name;
    }
}
