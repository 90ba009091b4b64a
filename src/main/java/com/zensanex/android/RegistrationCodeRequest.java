/*
 * Carries the entered code, the device identity and the dialog that launched the request into
 * RegistrationCodeTask.
 */
package com.zensanex.android;

import android.app.Dialog;

class RegistrationCodeRequest {
    final String regcode;
    final String udid;
    Dialog parentDlg;

    RegistrationCodeRequest (Dialog parentDlg, String regcode, String udid) {
        this.parentDlg = parentDlg;
        this.regcode = regcode;
        this.udid = udid;
    }
}
