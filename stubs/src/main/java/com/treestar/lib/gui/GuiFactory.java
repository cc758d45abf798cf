// Stand-in for the host program's API (see README): only what the plug-in and the example call.
package com.treestar.lib.gui;

import java.awt.Dimension;
import javax.swing.JComponent;

public class GuiFactory {

    public static void setSizes(JComponent component, Dimension size) {
        component.setMinimumSize(size);
        component.setPreferredSize(size);
        component.setMaximumSize(size);
    }
}
