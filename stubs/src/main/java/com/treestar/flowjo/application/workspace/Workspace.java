// Stand-in for the host program's API (see README): only what the plug-in and the example call.
package com.treestar.flowjo.application.workspace;

import com.treestar.flowjo.application.leditor.LEditor;
import com.treestar.flowjo.core.Sample;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The open workspace: its layout editor and the samples loaded into it. */
public class Workspace {

    private final LEditor layoutEditor = new LEditor();
    private final List<Sample> samples = new ArrayList<>();

    public LEditor getLayoutEditor() {
        return layoutEditor;
    }

    public List<Sample> getSamples() {
        return samples;
    }

    /** Loads a sample file; one that is missing is reported and not loaded. */
    public void loadSample(File file) {
        if (!file.isFile()) {
            System.out.println("Workspace could not load " + file);
            return;
        }
        samples.add(new Sample(file));
        System.out.println("Workspace loaded " + file.getName());
    }
}
