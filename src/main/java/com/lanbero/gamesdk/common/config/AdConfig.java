package com.lanbero.gamesdk.common.config;

import com.lanbero.gamesdk.common.beans.AdData;

import java.util.HashMap;
import java.util.Map;

/**
 * Ad placements by id.
 */
public class AdConfig {
    private final Map<String, AdData> adDataMap = new HashMap<>();

    public Map<String, AdData> getAdDataMap() {
        return adDataMap;
    }
}
