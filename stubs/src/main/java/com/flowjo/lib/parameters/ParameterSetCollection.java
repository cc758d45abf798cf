// Stand-in for the host program's API (see README): only what the plug-in and the example call.
package com.flowjo.lib.parameters;

import java.util.ArrayList;
import java.util.List;

public class ParameterSetCollection {

    private final String name;
    private final List<ParameterSet> parameterSets = new ArrayList<>();

    public ParameterSetCollection(String name) {
        this.name = name;
    }

    public void addParameterSet(ParameterSet parameterSet) {
        parameterSets.add(parameterSet);
    }
}
