// Stand-in for the host program's API (see README): only what the plug-in and the example call.
package com.treestar.lib.xml;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** A named element with typed attributes and child elements. */
public class SElement {

    private final String name;
    private final Map<String, String> attributes = new HashMap<>();
    private final List<SElement> children = new ArrayList<>();

    public SElement(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Map<String, String> getAttributes() {
        return attributes;
    }

    public void setString(String key, String value) {
        attributes.put(key, value);
    }

    public String getString(String key) {
        return attributes.get(key);
    }

    public String getString(String key, String defaultValue) {
        return attributes.getOrDefault(key, defaultValue);
    }

    public void setInt(String key, int value) {
        setString(key, Integer.toString(value));
    }

    public int getInt(String key, int defaultValue) {
        String value = getString(key);
        return value == null ? defaultValue : Integer.parseInt(value);
    }

    public void setBool(String key, boolean value) {
        setString(key, Boolean.toString(value));
    }

    public boolean getBool(String key, boolean defaultValue) {
        String value = getString(key);
        return value == null ? defaultValue : Boolean.parseBoolean(value);
    }

    public void setDouble(String key, double value) {
        setString(key, Double.toString(value));
    }

    public double getDouble(String key, double defaultValue) {
        String value = getString(key);
        return value == null ? defaultValue : Double.parseDouble(value);
    }

    public void addContent(SElement child) {
        children.add(child);
    }

    public SElement getChild(String childName) {
        return children.stream().filter(c -> c.name.equals(childName)).findFirst().orElse(null);
    }

    public List<SElement> getChildren() {
        return children;
    }
}
