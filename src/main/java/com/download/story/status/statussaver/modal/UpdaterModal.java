/*
 * A mutable pair of a version code and a version name with plain getters and setters; nothing here
 * checks or parses either value.
 */
package com.download.story.status.statussaver.modal;

/**
 * Version code and name read from the update descriptor.
 */
public class UpdaterModal {
    private int versionCode;
    private String versionName;

    public int getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }
}
