// Stand-in for the game server's API (stubs/): only what the Defects plug-in calls.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;

public abstract class JavaPlugin {
    private final Logger logger = Logger.getAnonymousLogger();
    private String name;
    private File dataFolder;
    private Map<String, PluginCommand> commands;
    private FileConfiguration config;

    // Called by the server before onEnable: the name and commands from plugin.yml, and plugins/<name>/.
    public final void init(String pluginName, File pluginDataFolder, Map<String, PluginCommand> pluginCommands) {
        name = pluginName;
        dataFolder = pluginDataFolder;
        commands = pluginCommands;
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                Bukkit.getServer().print("[" + name + "] " + record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    public Logger getLogger() {
        return logger;
    }

    public PluginCommand getCommand(String commandName) {
        return commands.get(commandName);
    }

    private File configFile() {
        return new File(dataFolder, "config.yml");
    }

    // Copies the jar's config.yml when the data folder has none.
    public void saveDefaultConfig() {
        if (configFile().exists()) {
            return;
        }
        try (InputStream resource = getClass().getClassLoader().getResourceAsStream("config.yml")) {
            dataFolder.mkdirs();
            // A jar with no config.yml gives a null stream and a NullPointerException here, while
            // Bukkit throws IllegalArgumentException.
            Files.copy(resource, configFile().toPath());
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    public FileConfiguration getConfig() {
        if (config == null) {
            try {
                config = new FileConfiguration(configFile());
            } catch (IOException exception) {
                throw new UncheckedIOException(exception);
            }
        }
        return config;
    }

    public void saveConfig() {
        try {
            // A failed write throws UncheckedIOException here, while Bukkit's saveConfig logs the
            // error and returns.
            getConfig().save(configFile());
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }
}
