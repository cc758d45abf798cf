// Stand-in for the host program's API (see README): only what the plug-in and the example call.
package com.treestar.lib.core;

import com.flowjo.lib.parameters.ParameterSetCollection;
import java.util.ArrayList;
import java.util.List;

public class SeqGeqExternalAlgorithmResults extends ExternalAlgorithmResults {

    private final List<ParameterSetCollection> parameterSetCollections = new ArrayList<>();

    public void addParameterSetCollection(ParameterSetCollection collection) {
        parameterSetCollections.add(collection);
    }
}
