// Stand-in for the game server's API (stubs/): only what the Defects plug-in calls.
package org.bukkit;

public enum ChatColor {
    DARK_GREEN('2'), DARK_RED('4'), GOLD('6'), GRAY('7'), DARK_GRAY('8'), BLUE('9'),
    GREEN('a'), AQUA('b'), RED('c'), LIGHT_PURPLE('d'), YELLOW('e'), WHITE('f');

    private final char code;

    ChatColor(char code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return "\u00a7" + code;
    }
}
