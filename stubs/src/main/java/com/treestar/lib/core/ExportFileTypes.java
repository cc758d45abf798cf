// Stand-in for the host program's API (see README): only what the plug-in and the example call.
package com.treestar.lib.core;

public enum ExportFileTypes {
    NONE, CSV_SCALE
}
