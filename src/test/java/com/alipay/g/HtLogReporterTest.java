/*
 * Checks the batching cycle of the HTLog reporter that LogActionResponse owns. Logs queue in
 * pendingLogs, and each cycle posts them as one batch to the stub server's comb endpoint. The
 * tests wait until the reporter reaches Running after its first upload, then look at batch
 * contents, at what an empty queue does, and at how the cycle carries on after a failed upload.
 */
package com.alipay.g;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanbero.gamesdk.common.beans.HTLog;
import com.lanbero.htlog.LogActionResponse;
import com.lanbero.testing.SdkTestBase;

import org.junit.Test;

import java.util.Collections;

public class HtLogReporterTest extends SdkTestBase {
    private static final String COMB = "/htlog/api/v1/log/comb";

    /**
     * Uses user_set rather than track, so the batch must carry none of the device extras.
     */
    private static HTLog log(String eventName) {
        HTLog log = new HTLog();
        log.eventType = "user_set";
        log.eventName = eventName;
        return log;
    }

    @Test
    public void logsAddedWhileACycleRunsGoOutInTheNextBatch() throws Exception {
        HtLogReporter reporter = LogActionResponse.getInstance().reporter;
        // Waiting for a first batch and the Running state means the new logs arrive while a cycle
        // is already under way.
        waitFor(() -> server.requests(COMB).size() >= 1 && reporter.state == HtLogReporter.ReportState.Running);
        int before = server.requests(COMB).size();
        reporter.report(log("first"));
        reporter.enqueueLogs(Collections.singletonList(log("second")));
        // report and enqueueLogs feed the same queue, so both logs are pending together.
        assertEquals(2, reporter.pendingLogs.size());
        waitFor(() -> server.requests(COMB).size() > before);
        String batch = server.requests(COMB).get(before).body();
        assertTrue(batch.contains("\"first\"") && batch.contains("\"second\""));
        // Only track events get the device extras.
        assertTrue(!batch.contains("sdk_client"));
        // An empty queue keeps the cycle going without a request.
        settle();
        assertEquals(before + 1, server.requests(COMB).size());
        assertEquals(HtLogReporter.ReportState.Running, reporter.state);
    }

    @Test
    public void aFailedBatchIsDroppedAndTheCycleGoesOn() throws Exception {
        HtLogReporter reporter = LogActionResponse.getInstance().reporter;
        // With the server stopped the upload fails, yet the queue still empties: the batch is
        // dropped, not kept for a retry.
        server.stop();
        reporter.report(log("lost"));
        waitFor(reporter.pendingLogs::isEmpty);
        settle();
        assertTrue(reporter.pendingLogs.isEmpty());
        assertEquals(HtLogReporter.ReportState.Running, reporter.state);
    }
}
