package com.obronor.lib.tracker;

public class DefaultTracker extends AnalyticsTracker {
}
