/*
 * Read-only title, content and link, plus an int for the update kind. This class itself handles no
 * other values.
 */
package com.lanbero.gamesdk.common.beans;

/**
 * A version update: 1 optional, 2 forced (upgradeMethod).
 */
public class UpdateInfoDate {
    private String title;
    private String content;
    private String link;
    private int upgradeMethod;

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public String getLink() {
        return link;
    }

    public int getUpgradeMethod() {
        return upgradeMethod;
    }
}
