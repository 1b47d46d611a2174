package com.obronor.lib.tracker;

public class AnalyticsTracker {
    public static AnalyticsTracker instance;

    public void startTracking() {
    }

    public void stopTracking() {
    }

    public boolean isShowing() {
        return false;
    }

    public void hide() {
    }
}
