// Part of the stand-in for the Paper server (not Paper itself): only what DeadCycle calls.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

/** Finds @EventHandler methods by their event type and runs them by priority, LOWEST first. */
public class PluginManager {
    private record Handler(Class<?> type, EventPriority priority, boolean ignoreCancelled, Method method, Listener listener,
                           Plugin plugin) {
    }

    /** Events with their own HandlerList in Bukkit: handlers of a superclass (PlayerMoveEvent) never see them. */
    private static final Set<Class<?>> OWN_HANDLER_LIST = Set.of(org.bukkit.event.player.PlayerTeleportEvent.class);

    private final List<Handler> handlers = new ArrayList<>();

    public void registerEvents(Listener listener, Plugin plugin) {
        Set<Method> methods = new LinkedHashSet<>(List.of(listener.getClass().getMethods()));
        methods.addAll(List.of(listener.getClass().getDeclaredMethods()));
        for (Method m : methods) {
            EventHandler eh = m.getAnnotation(EventHandler.class);
            if (eh == null || m.isBridge() || m.isSynthetic() || m.getParameterCount() != 1
                    || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) {
                continue;
            }
            m.setAccessible(true);
            handlers.add(new Handler(m.getParameterTypes()[0], eh.priority(), eh.ignoreCancelled(), m, listener, plugin));
        }
    }

    /** Runs the handlers and returns the event, so the caller sees what they changed. */
    public <T extends Event> T callEvent(T event) {
        List<Handler> matching = new ArrayList<>();
        for (Handler h : handlers) if (h.type().isInstance(event) && h.plugin().isEnabled() && !ownList(event, h.type())) matching.add(h);
        matching.sort(Comparator.comparing(Handler::priority));
        for (Handler h : matching) {
            if (h.ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) continue;
            try {
                h.method().invoke(h.listener(), event);
            } catch (InvocationTargetException ex) {
                h.plugin().getLogger().log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to "
                        + h.plugin().getName(), ex.getCause());
            } catch (IllegalAccessException ex) {
                throw new IllegalStateException(ex);
            }
        }
        return event;
    }

    /** True when a class between the event's and the handler's type keeps its own handler list, as in Bukkit. */
    private static boolean ownList(Event event, Class<?> handlerType) {
        for (Class<?> c = event.getClass(); c != null && c != handlerType; c = c.getSuperclass()) {
            if (OWN_HANDLER_LIST.contains(c)) return true;
        }
        return false;
    }

    /** Drops every handler of the plug-in (when it is disabled). */
    public void unregisterAll(Plugin plugin) { handlers.removeIf(h -> h.plugin() == plugin); }
}
