/*
 * Names shared between the dialog builder and the click listener. The String constants are ids of
 * text inputs, read back from the response by the same name. The Key constants are custom-click
 * action ids, and the listener matches them by equality. A button or input built with any other
 * name would not be routed.
 */
package com.elretra.gatepass.ui;

import net.kyori.adventure.key.Key;

public final class DialogKeys {
    /**
     * NEW_PASSWORD and CONFIRM_NEW_PASSWORD are shared by the recovery and change-password
     * dialogs.
     */
    public static final String PASSWORD = "password";
    public static final String CONFIRM_PASSWORD = "confirm_password";
    public static final String CURRENT_PASSWORD = "current_password";
    public static final String NEW_PASSWORD = "new_password";
    public static final String CONFIRM_NEW_PASSWORD = "confirm_new_password";
    public static final String RECOVERY_KEY = "recovery_key";

    public static final Key REGISTER_SUBMIT = key("register_submit");
    public static final Key REGISTER_CANCEL = key("register_cancel");
    public static final Key LOGIN_SUBMIT = key("login_submit");
    public static final Key LOGIN_CANCEL = key("login_cancel");
    public static final Key RECOVERY_SAVED = key("recovery_saved");
    public static final Key RECOVERY_LATER = key("recovery_later");
    public static final Key RECOVER_SUBMIT = key("recover_submit");
    public static final Key RECOVER_CANCEL = key("recover_cancel");
    public static final Key RECOVER_NEW_PASSWORD = key("recover_new_password");
    public static final Key CHANGE_CURRENT = key("change_current");
    public static final Key CHANGE_NEW = key("change_new");
    public static final Key CHANGE_CANCEL = key("change_cancel");

    private DialogKeys() {
    }

    /**
     * Every key lives in the "gatepass" namespace, so "login_submit" becomes
     * gatepass:login_submit.
     */
    private static Key key(String value) {
        return Key.key("gatepass", value);
    }
}
