package com.obronor.listener;

/**
 * The canvas asks the activity for a tool by action id.
 */
public interface ActionListener {
    /**
     * Implemented by the activity; action is the id the canvas passes on.
     */
    void onAction(String action);
}
