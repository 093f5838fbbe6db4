package com.evtero.listas;

/**
 * One row of ImportTxtActivity's browser: a .txt file, a folder or the way back to the parent
 * folder. data is a size text, "Folder" or "Parent Directory"; path is the absolute path.
 */
public class ExploradorItem implements Comparable<ExploradorItem> {

    private final String name;
    private final String data;
    private final String path;

    public ExploradorItem(String name, String data, String path) {
        this.name = name;
        this.data = data;
        this.path = path;
    }

    public String getName() { return name; }

    public String getData() { return data; }

    public String getPath() { return path; }

    /** By name, ignoring case, so files and folders sort together. */
    @Override
    public int compareTo(ExploradorItem other) {
        return name.compareToIgnoreCase(other.getName());
    }
}
