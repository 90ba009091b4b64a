/*
 * Shows a dialog that asks for a nine-digit registration code and passes the entered code to
 * RegistrationCodeTask. A text watcher enables OK only when the field holds exactly nine digits
 * once non-digits are removed. After the dialog is shown, OK gets its own click listener, so
 * pressing it starts the task and leaves this dialog open. The dialog travels with the request so
 * that it can be dismissed later.
 */
package com.zensanex.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

class RegistrationCodeEntry {
    void enterRegistrationCode (Activity activity, final Context ctx) {

        final EditText codefield = new EditText (activity);
        // Asks for a numeric keyboard; the hint shows the grouping, but dashes are stripped before
        // any check.
        codefield.setInputType(InputType.TYPE_CLASS_NUMBER);
        codefield.setHint("000-000-000");
        codefield.setMinEms(11);

        // The OK listener here does nothing; the real handler is attached after show, while Cancel
        // dismisses the dialog as usual.
        final AlertDialog dialog = new AlertDialog.Builder (ctx)
                .setView (codefield)
                .setTitle ("Enter Registration Code")
                .setIcon (R.drawable.ic_launcher)
                .setNegativeButton ("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    };
                })
                .setPositiveButton ("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    };
                })
                .create();

        codefield.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void afterTextChanged(Editable s) {
                String value = s.toString();
                // Example: "123-456-789" becomes "123456789", nine digits, so OK is enabled;
                // "12345678" leaves it disabled.
                value = value.replaceAll("\\D+", "");
                boolean okEnabled = (value.length()==9);
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(okEnabled);
            }
        });

        // Touching outside does not close the dialog; only Cancel, Back or a later dismissal from
        // the licence check does.
        dialog.setCanceledOnTouchOutside (false);
        dialog.show ();

        // AlertDialog buttons exist only once the dialog has been shown, so this lookup must
        // follow show().
        Button okButton = dialog.getButton (DialogInterface.BUTTON_POSITIVE);
        okButton.setEnabled(false);

        // Setting the button's own listener replaces the dialog's default dismiss-on-click, so the
        // entry dialog stays up while the code is checked.
        okButton.setOnClickListener(new View.OnClickListener () {
            public void onClick(View view) {
                String value = codefield.getText().toString();
                value = value.replaceAll("\\D+", "");

                // Each press starts a new task carrying this dialog, the stripped digits and the
                // identity from Univ.getIdentity.
                new RegistrationCodeTask(ctx).execute (new RegistrationCodeRequest (dialog, value, Univ.getIdentity (ctx)));
            }
        });
    }

}
