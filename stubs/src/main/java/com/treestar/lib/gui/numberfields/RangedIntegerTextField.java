// Stand-in for the host program's API (see README): only what the plug-in and the example call.
package com.treestar.lib.gui.numberfields;

import javax.swing.JTextField;

/** An integer field kept within its range. */
public class RangedIntegerTextField extends JTextField {

    private final int min;
    private final int max;

    public RangedIntegerTextField(int min, int max) {
        this.min = min;
        this.max = max;
    }

    public void setInt(int value) {
        setText(Integer.toString(Math.max(min, Math.min(max, value))));
    }

    public int getInt() {
        try {
            return Math.max(min, Math.min(max, Integer.parseInt(getText().trim())));
        } catch (NumberFormatException e) {
            return min;
        }
    }
}
