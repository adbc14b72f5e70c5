package com.lanbero.gamesdk.common.beans;

/**
 * The data of an answer whose callers read only its meta.
 */
public class ResultData {
}
