package com.obronor.canvas;

/**
 * A free-art template: the layers a new drawing starts with, each {left, top, width, height} as
 * fractions of the canvas.
 */
public class LayerItem {
    public int       id;
    public float[][] layers;

    /**
     * layers is kept as given; DrawingCanvas multiplies each entry by its width and height.
     */
    public LayerItem(int id, float[][] layers) {
        this.id = id;
        this.layers = layers;
    }
}
