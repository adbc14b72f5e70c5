/*
 * The dialog inflates login_dialog, and in onCreate it chooses which login buttons to add and
 * whether to show the phone form. A button calls startLogin: the visitor login goes to
 * UserLogin.touristLogin, "app-mobile" reveals the form, and the others send their native request
 * from LOGINS under the action's tag. The phone form uses sendCode and then mobileLogin, both
 * through UserLogin's HTTP calls. UserLogin.loggingIn and UserLogin.loginDialog are shared with
 * UserLogin and reset when the dialog is cancelled.
 */
package com.lanbero.user.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.lanbero.gamesdk.common.AppSDK;
import com.lanbero.gamesdk.common.action.Action;
import com.lanbero.gamesdk.common.beans.HttpData;
import com.lanbero.gamesdk.common.beans.LoginData;
import com.lanbero.gamesdk.common.beans.ResultData;
import com.lanbero.gamesdk.common.config.LoginConfig;
import com.lanbero.gamesdk.common.network.listener.OnHttpListener;
import com.lanbero.gamesdk.common.utils.StrUtils;
import com.lanbero.gamesdk.common.utils.Utils;
import com.lanbero.user.R;
import com.lanbero.user.UserActionResponse;
import com.lanbero.user.UserLogin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The login dialog. "" offers the first login of the login order, a vendor type its own login,
 * "app-mobile" and "app-one-key-mobile" the phone and code form; the other logins of the order
 * are offered when isShowOtherLoginView(). Native logins are asked under the dialog's action tag.
 * Closing it ends the login with a cancel error for the dialog's action.
 */
public class LoginDialog extends Dialog {
    /** Login type, button text, and the native request that starts it. */
    private static final String[][] LOGINS = {
            {"app-visitor", "游客登录", null},
            {"app-mobile", "手机号登录", null},
            {"app-one-key-mobile", "本机号码一键登录", "native-start-onekey-auth"},
            {"app-we", "微信登录", "native-wx-getcode"},
            {"app-qq", "QQ登录", "native-req-action-qq-login-code"},
            {"app-taptap", "TapTap登录", "native-req-action-tap-login-code"},
            {"app-oppo", "OPPO登录", "native-oppo-getcode"},
            {"app-vivo", "vivo登录", "native-vivo-getcode"},
            {"app-xiaomi", "小米登录", "native-xiaomi-getcode"},
    };
    /**
     * The request being answered; its tag routes every reply and native request back to the
     * original caller.
     */
    private final Action action;
    private final String dialogType;

    public LoginDialog(Action action, String dialogType) {
        super(AppSDK.getInstance().getActContext());
        this.action = action;
        this.dialogType = dialogType;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_dialog);
        LoginConfig config = AppSDK.getInstance().getLoginConfig();
        // When the close button is hidden, the back key and an outside touch cannot cancel the
        // dialog either.
        setCancelable(!config.isDialogHiddenClose());
        // Runs for the back key and for the close button's cancel(). It clears the shared login
        // state so that a new login can start, then replies with error 10015.
        setOnCancelListener(dialog -> {
            UserLogin.loggingIn = false;
            UserLogin.loginDialog = null;
            UserActionResponse.getInstance().replyActionError(action.action, action.getTag(), 10015, StrUtils.getString(10015));
        });
        View close = findViewById(R.id.login_close);
        close.setVisibility(config.isDialogHiddenClose() ? View.GONE : View.VISIBLE);
        // cancel() rather than dismiss(), so that the cancel listener sends the error reply.
        close.setOnClickListener(v -> cancel());
        findViewById(R.id.login_send_code).setOnClickListener(v -> sendCode());
        findViewById(R.id.login_mobile_submit).setOnClickListener(v -> mobileLogin());

        boolean mobile = isMobile(dialogType);
        if (mobile) {
            findViewById(R.id.login_mobile).setVisibility(View.VISIBLE);
        }
        List<String> order = config.getLoginOrderConfig();
        List<String> types = new ArrayList<>();
        if (!mobile) {
            // Example: dialogType "" with order [app-qq, app-visitor] puts app-qq first. An empty
            // order adds null, which the loop below skips.
            types.add(!dialogType.isEmpty() ? dialogType : order.isEmpty() ? null : order.get(0));
        }
        if (config.isShowOtherLoginView()) {
            for (String type : order) {
                // Example: a phone dialogType with order [app-visitor, app-mobile, app-qq] gives
                // visitor and qq. Phone types are left out because the form is already shown, and
                // duplicates are skipped.
                if (!types.contains(type) && !(mobile && isMobile(type))) {
                    types.add(type);
                }
            }
        }
        LinearLayout buttons = findViewById(R.id.login_buttons);
        for (String type : types) {
            if (type == null) {
                continue;
            }
            Button button = new Button(getContext());
            // A type missing from LOGINS shows its raw string, and clicking it does nothing in
            // startLogin.
            button.setText(login(type) != null ? login(type)[1] : type);
            button.setTag(type);
            button.setOnClickListener(v -> startLogin(type));
            buttons.addView(button);
        }
    }

    private static boolean isMobile(String type) {
        return "app-mobile".equals(type) || "app-one-key-mobile".equals(type);
    }

    private static String[] login(String type) {
        for (String[] login : LOGINS) {
            if (login[0].equals(type)) {
                return login;
            }
        }
        return null;
    }

    private void startLogin(String type) {
        String[] login = login(type);
        if ("app-visitor".equals(type)) {
            UserLogin.touristLogin(action);
        } else if ("app-mobile".equals(type)) {
            findViewById(R.id.login_mobile).setVisibility(View.VISIBLE);
        } else if (login != null) {
            // "app-one-key-mobile" and the vendor logins only send a request with an empty map;
            // the native side answers under the action's tag.
            UserActionResponse.getInstance().replyActionToNative(login[2], action.getTag(), new HashMap<>());
        }
    }

    private Map<String, Object> phoneParams() {
        Map<String, Object> params = new HashMap<>();
        params.put("phone", ((EditText) findViewById(R.id.login_phone)).getText().toString().trim());
        return params;
    }

    private void sendCode() {
        UserLogin.requestVerifyCode(phoneParams(), new OnHttpListener<HttpData<ResultData>>() {
            @Override
            public void onSucceed(HttpData<ResultData> result) {
                HttpData.Meta meta = result.getMeta();
                // errCode 0 shows the sent message, another errCode shows the server's message,
                // and a missing meta shows the text for 10019.
                Utils.showShortToast(meta != null && meta.getErrCode() == 0 ? "验证码已发送" : meta != null ? meta.getMessage() : StrUtils.getString(10019));
            }

            @Override
            public void onFail(Exception e) {
                Utils.showShortToast(StrUtils.getString(10019));
            }
        });
    }

    private void mobileLogin() {
        Map<String, Object> params = phoneParams();
        params.put("code", ((EditText) findViewById(R.id.login_code)).getText().toString().trim());
        UserLogin.requestMobileLogin(params, new OnHttpListener<HttpData<LoginData>>() {
            @Override
            public void onSucceed(HttpData<LoginData> result) {
                HttpData.Meta meta = result.getMeta();
                // A missing meta with data present counts as success. When there is no error and
                // no data, nothing happens.
                if (meta != null && meta.getErrCode() != 0) {
                    Utils.showShortToast(meta.getMessage());
                } else if (result.getData() != null) {
                    // loggingIn is cleared only after the login result has been handed to
                    // UserLogin.
                    UserLogin.onMobileLoginSuccess(result.getData(), action.getTag(), action.extra);
                    UserLogin.loggingIn = false;
                }
            }

            @Override
            public void onFail(Exception e) {
                Utils.showShortToast(StrUtils.getString(10107));
            }
        });
    }
}
