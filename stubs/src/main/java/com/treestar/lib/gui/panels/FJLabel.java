// Stand-in for the host program's API (see README): only what the plug-in and the example call.
package com.treestar.lib.gui.panels;

import javax.swing.JLabel;

public class FJLabel extends JLabel {

    public FJLabel() {
    }

    public FJLabel(String text) {
        super(text);
    }
}
