// Stand-in for the host program's API (see README): only what the plug-in and the example call.
package com.treestar.flowjo.engine;

public class EngineManager {

    private static final String OS = System.getProperty("os.name").toLowerCase();

    public static boolean isWindows() {
        return OS.startsWith("windows");
    }

    public static boolean isMac() {
        return OS.startsWith("mac");
    }
}
