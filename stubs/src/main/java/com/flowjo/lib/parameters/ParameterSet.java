// Stand-in for the host program's API (see README): only what the plug-in and the example call.
package com.flowjo.lib.parameters;

import java.util.List;

public class ParameterSet {

    private final String name;
    private final List<String> parameterNames;

    public ParameterSet(String name, List<String> parameterNames) {
        this.name = name;
        this.parameterNames = parameterNames;
    }

    public List<String> getParameterNames() {
        return parameterNames;
    }
}
