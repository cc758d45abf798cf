// Stand-in for the host program's API (see README): only what the plug-in and the example call.
package com.treestar.flowjo.application.leditor;

import java.awt.Point;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/** The layout editor: its layouts, the last one made being the current one. */
public class LEditor {

    private final List<Layout> layouts = new ArrayList<>();

    public Layout doNewTemplate() {
        layouts.add(new Layout());
        return layouts.get(layouts.size() - 1);
    }

    public List<Layout> getLayouts() {
        return layouts;
    }

    public void addImageUrl(Point point, URL url) {
        layouts.get(layouts.size() - 1).getImages().put(url, point);
    }

    public void show() {
        Layout layout = layouts.get(layouts.size() - 1);
        System.out.println("Layout " + layout.getName());
        layout.getImages().forEach((url, p) -> System.out.println("  " + url + " at (" + p.x + ", " + p.y + ")"));
    }
}
