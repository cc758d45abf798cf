// Stand-in for the host program's API (see README): only what the plug-in and the example call.
package com.treestar.flowjo.core;

import com.treestar.flowjo.application.workspace.Workspace;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.List;

/** A sample is a CSV file: a header of parameter names and a row per cell. */
public class Sample {

    /** The one workspace open in the host. */
    private static final Workspace WORKSPACE = new Workspace();

    private final File file;

    public Sample(File file) {
        this.file = file;
    }

    public String getName() {
        return file.getName();
    }

    public File getFile() {
        return file;
    }

    public Workspace getWorkspace() {
        return WORKSPACE;
    }

    public List<String> getParameterNames() {
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String header = reader.readLine();
            return Arrays.asList(header == null ? new String[0] : header.replace("\"", "").split(","));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
