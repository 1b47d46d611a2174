/*
 * Stand-in for an analytics service (not had here): the calls that the editors and the menu make,
 * doing nothing. Nothing sets instance, so those calls are skipped.
 */
package com.obronor.lib.tracker;

/**
 * Every method does nothing and isShowing is always false.
 */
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
