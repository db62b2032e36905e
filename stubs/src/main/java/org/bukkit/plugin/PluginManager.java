// Stand-in for the Bukkit API (a Minecraft server): keeps the @EventHandler methods and calls
// those whose parameter takes the event, in the order they were registered.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {
    private record Handler(Listener listener, Method method) {
    }

    private final List<Handler> handlers = new ArrayList<>();

    public void registerEvents(Listener listener, JavaPlugin plugin) {
        // Only public methods are found, and handlers run in registration order; Bukkit also finds
        // non-public handlers and runs them by EventPriority.
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1) {
                handlers.add(new Handler(listener, method));
            }
        }
    }

    public void callEvent(Object event) {
        for (Handler handler : handlers) {
            Method method = handler.method();
            if (method.getParameterTypes()[0].isInstance(event)) {
                try {
                    method.invoke(handler.listener(), event);
                } catch (InvocationTargetException e) {
                    // As a server does, the error is logged on the console and the other handlers still run.
                    Bukkit.getServer().print("Could not pass " + event.getClass().getSimpleName() + " to " + method);
                    e.getCause().printStackTrace();
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }
}
