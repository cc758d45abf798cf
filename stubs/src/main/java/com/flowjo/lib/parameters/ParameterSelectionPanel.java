// Stand-in for the host program's API (see README): only what the plug-in and the example call.
package com.flowjo.lib.parameters;

import java.awt.BorderLayout;
import java.util.List;
import java.util.stream.IntStream;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/** A multi-select list of the sample's parameter names. */
public class ParameterSelectionPanel extends JPanel {

    public enum eParameterSelectionMode {
        WithSetsAndParameters
    }

    private final JList<String> list;

    public ParameterSelectionPanel(ParameterSetMgrInterface mgr, eParameterSelectionMode mode,
            boolean a, boolean b, boolean c, boolean d) {
        super(new BorderLayout());
        list = new JList<>(mgr.getParameterNames().toArray(new String[0]));
        add(new JScrollPane(list));
    }

    public void setSelectedParameters(List<String> names) {
        list.setSelectedIndices(IntStream.range(0, list.getModel().getSize())
                .filter(i -> names.contains(list.getModel().getElementAt(i))).toArray());
    }

    public List<String> getParameterSelection() {
        return list.getSelectedValuesList();
    }
}
