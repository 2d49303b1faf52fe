/*
 * Base for the plug-in tests: each test gets a new server and plug-in on its own temporary folder,
 * acts through console lines and checks the kept output or the saved config.yml.
 */
package com.example.defects;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;

import host.Server;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

// Starts the server stand-in on a fresh folder with the plug-in loaded from plugin.yml on the class path.
abstract class ServerTest {
    @TempDir
    File folder;
    Server server;
    JavaPlugin plugin;

    @BeforeEach
    void start() throws Exception {
        // Output goes to a null stream, so only getOutput keeps it; calling start() again reuses
        // the folder, which is how tests restart.
        server = new Server(folder, new PrintStream(OutputStream.nullOutputStream()));
        plugin = server.load(getClass().getClassLoader());
    }

    void run(String... lines) {
        for (String line : lines) {
            server.console(line);
        }
    }

    Player player(String name) {
        return server.getPlayerExact(name);
    }

    long count(String text) {
        return server.getOutput().stream().filter(line -> line.contains(text)).count();
    }

    boolean printed(String text) {
        return count(text) > 0;
    }

    /**
     * Fails with an index error if nothing has been printed yet.
     */
    String lastLine() {
        return server.getOutput().get(server.getOutput().size() - 1);
    }

    String config() throws IOException {
        return Files.readString(new File(folder, "plugins/Defects/config.yml").toPath());
    }
}
