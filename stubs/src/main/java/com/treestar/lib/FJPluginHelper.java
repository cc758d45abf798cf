// Stand-in for the host program's API (see README): only what the plug-in and the example call.
package com.treestar.lib;

import com.treestar.flowjo.core.Sample;
import com.treestar.lib.xml.SElement;
import java.io.File;

public class FJPluginHelper {

    /** The query element's attribute that names the sample's CSV file. */
    public static final String SAMPLE_FILE = "sampleFile";

    public static Sample getSample(SElement fcmlQueryElement) {
        return new Sample(new File(fcmlQueryElement.getString(SAMPLE_FILE)));
    }

    public static String getSampleName(SElement fcmlQueryElement) {
        return getSample(fcmlQueryElement).getName();
    }

    public static void loadSamplesIntoWorkspace(SElement fcmlQueryElement, String[] paths) {
        for (String path : paths) {
            getSample(fcmlQueryElement).getWorkspace().loadSample(new File(path));
        }
    }
}
