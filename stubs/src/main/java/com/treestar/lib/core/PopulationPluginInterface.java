// Stand-in for the host program's API (see README): only what the plug-in and the example call.
package com.treestar.lib.core;

import com.treestar.lib.xml.SElement;
import java.io.File;
import java.util.List;
import javax.swing.Icon;

public interface PopulationPluginInterface {

    String getName();

    String getVersion();

    Icon getIcon();

    List<String> getParameters();

    ExportFileTypes useExportFileType();

    SElement getElement();

    void setElement(SElement element);

    boolean promptForOptions(SElement fcmlQueryElement, List<String> parameterNames);

    ExternalAlgorithmResults invokeAlgorithm(SElement fcmlQueryElement, File sampleFile, File outputFolder);
}
