/*
 * Read-only placement fields, stored in AdConfig's map under their placement id.
 */
package com.lanbero.gamesdk.common.beans;

/**
 * One ad placement of the ad config.
 */
public class AdData {
    private String groMoreAndroidAdId;
    private String adShowTp;

    public String getGroMoreAndroidAdId() {
        return groMoreAndroidAdId;
    }

    public String getAdShowTp() {
        return adShowTp;
    }
}
