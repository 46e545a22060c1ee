package com.talderex.rexxar.utils;

import android.os.Bundle;

import org.greenrobot.eventbus.EventBus;

/**
 * Rexxar's events on the app's EventBus. A subscriber needs an @Subscribe method (EventBus 3).
 */
public class AppBus {
    private static final AppBus instance = new AppBus();

    public static AppBus getInstance() {
        return instance;
    }

    /**
     * Registering twice is ignored.
     */
    public void register(Object subscriber) {
        if (!EventBus.getDefault().isRegistered(subscriber)) {
            EventBus.getDefault().register(subscriber);
        }
    }

    public void post(Object event) {
        EventBus.getDefault().post(event);
    }

    /**
     * eventId 1000: the route files of a fetched table are in the cache, so RouteManager may
     * apply the table; 1001: they could not all be had, so the table in use stays.
     */
    public static class BusEvent {
        public int eventId;
        public Bundle data;

        public BusEvent(int eventId, Bundle data) {
            this.eventId = eventId;
            this.data = data;
        }
    }
}
