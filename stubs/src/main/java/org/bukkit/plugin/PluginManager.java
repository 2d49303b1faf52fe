// Stand-in for the game server's API (stubs/): only what the Defects plug-in calls.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {
    private final List<Handler> handlers = new ArrayList<>();

    private record Handler(Listener listener, Method method, EventHandler annotation) {
    }

    public void registerEvents(Listener listener, JavaPlugin plugin) {
        // Only public methods are found, while Bukkit also registers non-public @EventHandler
        // methods.
        for (Method method : listener.getClass().getMethods()) {
            EventHandler annotation = method.getAnnotation(EventHandler.class);
            if (annotation != null && method.getParameterCount() == 1) {
                handlers.add(new Handler(listener, method, annotation));
            }
        }
        handlers.sort(Comparator.comparing(handler -> handler.annotation().priority()));
    }

    // Every handler whose parameter accepts the event, LOWEST to MONITOR; ignoreCancelled ones are skipped once it is cancelled.
    public <T extends Event> T callEvent(T event) {
        for (Handler handler : handlers) {
            if (!handler.method().getParameterTypes()[0].isInstance(event) || event.isCancelled() && handler.annotation().ignoreCancelled()) {
                continue;
            }
            try {
                handler.method().invoke(handler.listener(), event);
            } catch (InvocationTargetException exception) {
                // A throwing handler stops the rest here, while Bukkit logs the exception and goes
                // on with the others.
                throw new IllegalStateException("Could not pass " + event.getClass().getSimpleName(), exception.getCause());
            } catch (IllegalAccessException exception) {
                throw new IllegalStateException(exception);
            }
        }
        return event;
    }
}
