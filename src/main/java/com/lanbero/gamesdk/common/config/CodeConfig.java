/*
 * Holds one public string and does nothing with it itself.
 */
package com.lanbero.gamesdk.common.config;

/**
 * The CodeBook key fetched from SecretConfigApi at start.
 */
public class CodeConfig {
    public String CodeBook;
}
