/*
 * Mutable holder of login dialog options. Its setters and getters store and return values as
 * given, and nothing here checks the order entries. The list is kept by reference, so edits to the
 * list returned by getLoginOrderConfig change the config itself.
 */
package com.lanbero.gamesdk.common.config;

import java.util.ArrayList;
import java.util.List;

/**
 * Login dialog settings. The game sets the login order (e.g. "app-visitor", "app-mobile",
 * "app-we", "app-qq", "app-taptap") before a login starts.
 */
public class LoginConfig {
    /**
     * Starts empty rather than null, so a reader can iterate it before any setter runs; setting
     * null undoes that.
     */
    private List<String> loginOrderConfig = new ArrayList<>();
    /**
     * Defaults to true, while the other flags default to false.
     */
    private boolean showOtherLoginView = true;
    private boolean dialogHiddenClose;
    private boolean showBack;

    public List<String> getLoginOrderConfig() {
        return loginOrderConfig;
    }

    public void setLoginOrderConfig(List<String> loginOrderConfig) {
        this.loginOrderConfig = loginOrderConfig;
    }

    public boolean isShowOtherLoginView() {
        return showOtherLoginView;
    }

    public void setShowOtherLoginView(boolean showOtherLoginView) {
        this.showOtherLoginView = showOtherLoginView;
    }

    public boolean isDialogHiddenClose() {
        return dialogHiddenClose;
    }

    public void setDialogHiddenClose(boolean dialogHiddenClose) {
        this.dialogHiddenClose = dialogHiddenClose;
    }

    public void setShowBack(boolean showBack) {
        this.showBack = showBack;
    }
}
