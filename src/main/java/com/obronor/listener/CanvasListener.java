package com.obronor.listener;

/**
 * Reports a touch on the empty canvas.
 */
public interface CanvasListener {
    /**
     * Carries no position, only that the empty canvas was touched.
     */
    void onCanvasTouched();
}
