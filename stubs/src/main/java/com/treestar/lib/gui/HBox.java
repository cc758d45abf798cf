// Stand-in for the host program's API (see README): only what the plug-in and the example call.
package com.treestar.lib.gui;

import java.awt.Component;
import javax.swing.Box;
import javax.swing.BoxLayout;

/** A horizontal box of the given components. */
public class HBox extends Box {

    public HBox(Component[] components) {
        super(BoxLayout.X_AXIS);
        for (Component component : components) {
            add(component);
        }
    }
}
