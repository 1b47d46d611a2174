/*
 * Stand-in for an analytics service (not had here): the tracker kind that the menu tells apart.
 */
package com.obronor.lib.tracker;

/**
 * Adds nothing to AnalyticsTracker; only its type tells it apart.
 */
public class DefaultTracker extends AnalyticsTracker {
}
