package de.maxhenkel.voicechat.api.events;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/** Stand-in for Simple Voice Chat's event registration: keeps the handlers by event type. */
public final class EventRegistration {
    private final Map<Class<?>, List<Consumer<Object>>> handlers = new ConcurrentHashMap<>();

    @SuppressWarnings("unchecked")
    public <T> void registerEvent(Class<T> eventClass, Consumer<T> onEvent) {
        handlers.computeIfAbsent(eventClass, type -> new CopyOnWriteArrayList<>()).add((Consumer<Object>) onEvent);
    }

    /** Hands the event to each handler of its type; returns how many there were. */
    public int fire(Object event) {
        List<Consumer<Object>> list = handlers.getOrDefault(event.getClass(), List.of());
        list.forEach(handler -> handler.accept(event));
        return list.size();
    }
}
