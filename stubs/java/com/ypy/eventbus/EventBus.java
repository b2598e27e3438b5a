/*
 * Small replacement for com.ypy.eventbus (not served by any registry here): the EventBus calls the
 * app makes (getDefault, register, unregister, post), written from those callers and handed on to
 * de.greenrobot's EventBus 2.4.0, which has the same onEvent* model: a subscriber's
 * onEvent(String), onEventMainThread(String), ... methods receive posted objects by their type.
 */
package com.ypy.eventbus;

public class EventBus {
    private static volatile EventBus defaultInstance;

    private final de.greenrobot.event.EventBus bus;

    private EventBus(de.greenrobot.event.EventBus bus) {
        this.bus = bus;
    }

    /**
     * The one bus shared by the whole app.
     */
    public static EventBus getDefault() {
        if (defaultInstance == null) {
            synchronized (EventBus.class) {
                if (defaultInstance == null) {
                    defaultInstance = new EventBus(de.greenrobot.event.EventBus.getDefault());
                }
            }
        }
        return defaultInstance;
    }

    /**
     * The subscriber's onEvent* methods receive events from now on until unregister.
     */
    public void register(Object subscriber) {
        bus.register(subscriber);
    }

    public void unregister(Object subscriber) {
        bus.unregister(subscriber);
    }

    /**
     * Delivers event to every registered onEvent* method that takes its type; onEventMainThread
     * methods run on the main thread.
     */
    public void post(Object event) {
        bus.post(event);
    }
}
