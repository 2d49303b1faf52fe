// Stand-in for the game server (stubs/): starts it with a plug-in's jar and reads console lines from standard input.
package host;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public final class Main {
    private Main() {
    }

    // One thread runs the lines and 20 ticks a second; the end of input stops the server.
    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("Usage: java -jar stubs/target/server.jar <plug-in jar>");
            System.exit(2);
        }
        Server server = new Server(new File("."), System.out);
        URLClassLoader loader = new URLClassLoader(new URL[] {new File(args[0]).toURI().toURL()}, Main.class.getClassLoader());
        ScheduledExecutorService thread = Executors.newSingleThreadScheduledExecutor();
        thread.submit(() -> server.load(loader)).get();
        thread.scheduleAtFixedRate(() -> server.tick(1), 50L, 50L, TimeUnit.MILLISECONDS);
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = input.readLine(); line != null && !server.isStopped(); line = input.readLine()) {
            String consoleLine = line;
            if (consoleLine.isBlank()) {
                continue;
            }
            try {
                thread.submit(() -> server.console(consoleLine)).get();
            } catch (ExecutionException exception) {
                server.print("Error: " + exception.getCause());
            }
        }
        thread.submit(server::stop).get();
        thread.shutdownNow();
    }
}
