// Stand-in for the host program's API (see README): only what the plug-in and the example call.
package com.treestar.lib.core;

import java.net.URL;

public class ExternalAlgorithmResults {

    private String workspaceString;
    private URL imageURL;

    public void setWorkspaceString(String workspaceString) {
        this.workspaceString = workspaceString;
    }

    public String getWorkspaceString() {
        return workspaceString;
    }

    public void setImageURL(URL imageURL) {
        this.imageURL = imageURL;
    }

    public URL getImageURL() {
        return imageURL;
    }
}
