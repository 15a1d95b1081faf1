// Stand-in for Fabric API's event (not the library): the registered listeners, called by the host.
package net.fabricmc.fabric.api.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Event<T> {
    private final List<T> listeners = new CopyOnWriteArrayList<>();

    public void register(T listener) {
        this.listeners.add(listener);
    }

    /** Host: the listeners to call. */
    public List<T> listeners() {
        return this.listeners;
    }
}
