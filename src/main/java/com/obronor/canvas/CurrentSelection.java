package com.obronor.canvas;

/**
 * The item the user last touched. Only the items write it.
 */
public class CurrentSelection {
    /**
     * Static, so a new canvas deactivates and clears it, and release nulls it.
     */
    public static ItemView selected;
}
