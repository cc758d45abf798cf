// Stand-in for the host program's API (see README): only what the plug-in and the example call.
package com.treestar.flowjo.application.leditor;

import java.awt.Point;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

/** A layout page: images placed at points. */
public class Layout {

    private String name = "Layout";
    private final Map<URL, Point> images = new LinkedHashMap<>();

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setShowPageBreaks(boolean show) {
    }

    public void setShowGrid(boolean show) {
    }

    public Map<URL, Point> getImages() {
        return images;
    }
}
