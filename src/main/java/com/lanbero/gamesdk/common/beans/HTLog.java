/*
 * Public mutable fields; property and extra hold free-form maps for each event.
 */
package com.lanbero.gamesdk.common.beans;

import java.util.Map;

/**
 * One analytics log, queued by HtLogReporter and uploaded as JSON.
 */
public class HTLog {
    public String logId;
    public long timestamp;
    public String eventType;
    public String eventName;
    public int logType;
    public Map<String, Object> property;
    public Map<String, Object> extra;
}
