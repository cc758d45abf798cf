// Stand-in for the host program's API (see README): only what the plug-in and the example call.
package com.treestar.lib;

import com.flowjo.lib.parameters.ParameterSetMgrInterface;
import com.treestar.flowjo.core.Sample;
import com.treestar.lib.xml.SElement;

public class PluginHelper {

    /** The parameters of the query's sample, or null when its file cannot be read. */
    public static ParameterSetMgrInterface getParameterSetMgr(SElement fcmlQueryElement) {
        Sample sample = FJPluginHelper.getSample(fcmlQueryElement);
        return sample.getFile().isFile() ? sample::getParameterNames : null;
    }
}
