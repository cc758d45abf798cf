// Stand-in for the host program's API (see README): only what the plug-in and the example call.
package com.flowjo.lib.parameters;

import java.util.List;

/** The parameters of a sample. */
public interface ParameterSetMgrInterface {

    List<String> getParameterNames();
}
