/*
 * Holds the pay channel list by reference; payList stays null until setPayList runs, so readers
 * must check for null.
 */
package com.lanbero.gamesdk.common.config;

import java.util.ArrayList;

/**
 * The pay channels fetched from PayConfigApi at start.
 */
public class PayConfig {
    private ArrayList<String> payList;

    public ArrayList<String> getPayList() {
        return payList;
    }

    public void setPayList(ArrayList<String> payList) {
        this.payList = payList;
    }
}
