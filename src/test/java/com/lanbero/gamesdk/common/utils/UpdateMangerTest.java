/*
 * Drives the update dialog of UpdateManger with data from the stub update config. Setup fetches
 * that config once over HTTP. show builds an update action from an info object, an md5 and a save
 * file name, opens the dialog and drains the main looper, and press clicks a dialog button. A test
 * ends either with an install intent for an accepted download, or with a step-8 reply carrying an
 * errCode. That code is 0 when an optional update is cancelled or the save path is refused, and
 * 400 when a forced update fails.
 */
package com.lanbero.gamesdk.common.utils;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.google.gson.Gson;
import com.lanbero.gamesdk.R;
import com.lanbero.gamesdk.common.action.Action;
import com.lanbero.gamesdk.common.beans.HttpData;
import com.lanbero.gamesdk.common.beans.UpdateInfoDate;
import com.lanbero.gamesdk.common.network.EasyHttp;
import com.lanbero.gamesdk.common.network.listener.OnHttpListener;
import com.lanbero.gamesdk.common.request.api.UpdateConfigApi;
import com.lanbero.testing.SdkTestBase;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class UpdateMangerTest extends SdkTestBase {
    private Activity activity;
    /**
     * The update info from the stub server, which also carries the md5 and link of the stub
     * download.
     */
    private Map<String, Object> config;

    @Before
    public void fetchUpdateConfig() throws Exception {
        activity = controller.get();
        List<Map<String, Object>> answers = new CopyOnWriteArrayList<>();
        EasyHttp.get(activity).api(new UpdateConfigApi()).request(new OnHttpListener<HttpData<Map<String, Object>>>() {
            public void onSucceed(HttpData<Map<String, Object>> result) {
                answers.add(result.getData());
            }

            public void onFail(Exception e) {
            }
        });
        waitFor(() -> !answers.isEmpty());
        config = answers.get(0);
    }

    /**
     * updateInfoDate may be a map or an UpdateInfoDate bean, and the tests use both forms.
     */
    private UpdateManger show(Object updateInfoDate, String md5, String saveFile) {
        Map<String, Object> extra = new HashMap<>();
        extra.put("updateInfoDate", updateInfoDate);
        extra.put("md5", md5);
        extra.put("saveFile", saveFile);
        UpdateManger manger = new UpdateManger(new Action("update", 3, extra));
        manger.showUpdateDialog();
        shadowOf(Looper.getMainLooper()).idle();
        return manger;
    }

    private static void press(int button) {
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
    }

    /**
     * Waits for the reply the manager sends back and checks that it is step 8 and does not echo
     * the update info.
     */
    private Action step8() throws InterruptedException {
        waitFor(() -> !replies.isEmpty());
        Action reply = replies.get(0);
        assertEquals(8, reply.extra.get("update_step"));
        assertFalse(reply.extra.containsKey("updateInfoDate"));
        return reply;
    }

    private Intent install() throws InterruptedException {
        // The download runs off the main thread, so the test polls for the started activity.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void confirmDownloadsChecksTheMd5AndStartsTheInstall() throws Exception {
        // The md5 from the config belongs to the stub file, so the download is accepted and the
        // install starts.
        show(config, (String) config.get("md5"), "game.apk");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("New version", ((TextView) dialog.findViewById(R.id.dialog_title)).getText().toString());
        assertEquals("Bug fixes.", ((TextView) dialog.findViewById(R.id.dialog_message)).getText().toString());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.dialog_cancel).getVisibility());
        press(R.id.dialog_action);
        // Confirming closes the update dialog and opens a progress dialog for the download, which
        // closes again before the install.
        assertFalse(dialog.isShowing());
        Dialog hud = ShadowDialog.getLatestDialog();
        assertTrue(hud.isShowing());

        Intent intent = install();
        File file = new File(activity.getCacheDir(), "apkDownload/game.apk");
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        // The APK is handed over through the SDK's FileProvider authority, not as a raw file path.
        assertEquals(FileProvider.getUriForFile(activity, "com.lanbero.gamesdk.fileProvider", file), intent.getData());
        // Reads the saved file back and hashes it as text, to show that the stored content matches
        // the md5 from the config.
        assertEquals(config.get("md5"), Utils.stringToMd5(new String(Files.readAllBytes(file.toPath()), "UTF-8")));
        assertFalse(hud.isShowing());
        // A successful install sends no step-8 reply.
        assertTrue(replies.isEmpty());
    }

    @Test
    public void cancelOnAnOptionalUpdateRepliesStep8Success() throws Exception {
        Map<String, Object> info = new HashMap<>();
        info.put("upgradeMethod", 1);
        // upgradeMethod 1 is the optional case: cancel is offered, replies success and downloads
        // nothing.
        show(info, null, null);
        press(R.id.dialog_cancel);
        assertEquals(0, step8().meta.errCode);
        assertTrue(server.requests("/stub/download").isEmpty());
    }

    @Test
    public void forcedUpdateWithABadMd5Replies400() throws Exception {
        // With upgradeMethod 2 and only a link, the dialog shows its fallback title and message
        // and hides the cancel button.
        UpdateInfoDate info = new Gson().fromJson("{\"upgradeMethod\":2,\"link\":\"" + config.get("link") + "\"}", UpdateInfoDate.class);
        show(info, "00000000000000000000000000000000", "game.apk");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("更新提示", ((TextView) dialog.findViewById(R.id.dialog_title)).getText().toString());
        assertEquals("游戏有新版本，请更新？", ((TextView) dialog.findViewById(R.id.dialog_message)).getText().toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.dialog_cancel).getVisibility());
        press(R.id.dialog_action);
        // This forced download is not accepted, so the reply carries 400, a toast appears and no
        // file is left behind.
        Action reply = step8();
        assertEquals(400, reply.meta.errCode);
        assertEquals("下载失败", ShadowToast.getTextOfLatestToast());
        assertFalse(new File(activity.getCacheDir(), "apkDownload/game.apk").exists());
    }

    @Test
    public void saveFileOutsideTheFolderIsRefused() throws Exception {
        // A save file that climbs out of the download folder is refused: the reply is step 8 with
        // errCode 0 and nothing is downloaded.
        show(config, null, "../apkDownload2/game.apk");
        press(R.id.dialog_action);
        assertEquals(0, step8().meta.errCode);
        assertTrue(server.requests("/stub/download").isEmpty());
    }

    @Test
    public void activityResultDownloadsOnOkElseReportsTheMissingPermission() throws Exception {
        Map<String, Object> forced = new HashMap<>(config);
        forced.put("upgradeMethod", 2);
        UpdateManger manger = show(forced, null, "game.apk");
        // A cancelled result for request 1 is taken as the install permission missing, so a forced
        // update replies 400 and shows a toast.
        manger.onActivityForResult(1, Activity.RESULT_CANCELED, null);
        assertEquals(400, step8().meta.errCode);
        assertEquals("没有安装权限", ShadowToast.getTextOfLatestToast());

        // An OK result for the same request starts the download and then the install.
        manger.onActivityForResult(1, Activity.RESULT_OK, null);
        assertTrue(install().getData().toString().endsWith("/apkDownload/game.apk"));
    }
}
