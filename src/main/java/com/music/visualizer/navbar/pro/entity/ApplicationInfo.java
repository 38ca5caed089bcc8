package com.music.visualizer.navbar.pro.entity;

/**
 * One launcher entry of the blacklist screen: its label, its icon as PNG bytes and its package.
 */
public class ApplicationInfo {
    private String name;
    private byte[] icon;
    private String packageName;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public byte[] getIcon() {
        return icon;
    }

    public void setIcon(byte[] icon) {
        this.icon = icon;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }
}
