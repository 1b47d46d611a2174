package com.obronor.lib.model;

import java.util.List;

/**
 * The photo server's list of frames or covers; their images lie under baseUrl.
 */
public class FrameList {
    public String           baseUrl;
    /**
     * FrameAdapter appends each image path to the base URL it is given.
     */
    public List<ImageLayer> frames;
}
