/*
 * Sends a registration code and device identity to a licence server in the background and shows
 * the outcome in a progress dialog. onPreExecute shows RegistrationCodeProgress on the UI thread,
 * and doInBackground makes a single GET request. On status 200 that request stores the code and
 * signature from the response headers in fields. onPostExecute passes them to Univ.parse and, if
 * they are accepted, to the application, then turns the spinner into a message. The Close button
 * cancels the task while it runs and, after acceptance, also dismisses the entry dialog.
 */
package com.zensanex.android;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

class RegistrationCodeTask extends AsyncTask<RegistrationCodeRequest, Integer, RegistrationCodeTask.Result> {

    /**
     * Holds either a status and body or an exception. The exception constructor leaves
     * mResponseCode at 0 and mResultValue null, which is how onPostExecute tells the two apart.
     */
    class Result {
        public Result (int responseCode, String resultValue) {
            mResponseCode = responseCode;
            mResultValue = resultValue;
        }
        public Result (Exception e) {
            mException = e;
        }

        public int mResponseCode;

        public String mResultValue;
        public Exception mException;
    }

    private void logDebug (String msg)
    {
        Log.d ("MainActivity", msg);
    };

    private void logInfo (String msg)
    {
        Log.i ("RegistrationCodeTask", msg);
    };

    private void logError (String msg)
    {
        Log.e ("RegistrationCodeTask", msg);
    }

    private void logWarning (String msg)
    {
        Log.w ("RegistrationCodeTask", msg);
    }

    private void logVerbose (String msg)
    {
        Log.v ("RegistrationCodeTask", msg);
    }


    RegistrationCodeProgress progressDlg;
    final Context ctx;
    String regcode;
    String hash;
    String udid;

    RegistrationCodeTask (Context context) {
        this.ctx = context;
    }

    @Override
    protected void onPreExecute() {
        progressDlg = new RegistrationCodeProgress (ctx);
        progressDlg.setRegistrationCodeTask (this);
        progressDlg.show();
    }

    @Override
    protected RegistrationCodeTask.Result doInBackground(RegistrationCodeRequest... params) {
        // A cancelled task gets onCancelled instead of onPostExecute, so this null is never shown.
        if (isCancelled()) return null;
        if (params == null || params.length == 0) return null;

        RegistrationCodeRequest request = params [0];

        try {
            return downloadUrl (request);

        } catch (Exception e) {
            return new Result (e);
        }
    }

    private Result downloadUrl(RegistrationCodeRequest request) throws IOException, URISyntaxException {
        udid = request.udid;
        // The query is built by concatenation; when it comes from RegistrationCodeEntry the code
        // is digits only.
        String urlString = Utilities.http__() + "licence.example/iphone-regcode-direct?UDID=" + request.udid + "&REGCODE=" + request.regcode + "&SOURCE=AndroidDirect";

        // Gives the progress dialog the entry dialog so that Close can dismiss both after
        // acceptance.
        progressDlg.parentDlg = request.parentDlg;

        InputStream is = null;
        Result result = null;
        HttpURLConnection connection = null;
        try {
            URL url = new URI(urlString).toURL();
            connection = (HttpURLConnection) url.openConnection();
            // Read and connect timeouts are 3 s each.
            connection.setReadTimeout(3000 /* milliseconds */);
            connection.setConnectTimeout(3000 /* milliseconds */);
            connection.setRequestMethod("GET");
            connection.setDoInput(true);
            // Starts the query
            connection.connect();
            int response = connection.getResponseCode();
            // On 200 only the headers are kept, and the stream stays null, so the result is (200,
            // ""). Any other status reads the error stream as the message body.
            if (response == 200) {
                regcode = connection.getHeaderField("X-Reg-Code");
                hash = connection.getHeaderField("X-Signature");
                logDebug("regcode=" + (regcode == null ? "((null))" : "(received)"));
                logDebug("signature=" + (hash == null ? "((null))" : "(received)"));
            } else if (response == 200) {
                is = connection.getInputStream();
            } else {
                is = connection.getErrorStream();
            }

            if (is != null) {
                // At most 200 characters of the body are kept.
                int len = 200;
                String resultValue;
                logInfo("Now read the stream.");
                resultValue = ReadStream(is, len);
                result = new Result(response, resultValue);
            } else {
                result = new Result (response, "");
            }
        } finally {
            if (is!=null) {
                is.close();
            }
            if (connection!=null) {
                connection.disconnect();
            }
        }
        return result;
    }

    /**
     * Reads up to len characters as UTF-8, stopping early at end of stream. Example: with len 200,
     * reads of 120 and then 80 characters stop the loop. An IOException discards anything already
     * read and returns "".
     */
    String ReadStream(InputStream stream, int len) {
        String result = "";
        try {
            char[] buffer = new char[len];
            StringBuilder sb = new StringBuilder();
            Reader reader = new InputStreamReader(stream, "UTF-8");
            while (len > 0) {
                int qty = reader.read(buffer, 0, len);
                if (qty < 0) break;
                sb.append(buffer, 0, qty);
                len -= qty;
            }
            result= sb.toString();
        } catch (IOException ex) {
            result = "";
        }
        return result;
    }

    @Override
    protected void onPostExecute(RegistrationCodeTask.Result result) {
        String message;

        if (result.mResultValue != null) {
            logDebug (result.mResultValue);
        } else if (result.mException != null) {
            logDebug (result.mException.toString());
        }

        // Detaches the task so Close no longer cancels it, and hides the spinner so only the
        // message remains.
        progressDlg.setRegistrationCodeTask (null);
        progressDlg.setIndeterminate (false);
        progressDlg.setProgress (0);

        View v = progressDlg.findViewById(android.R.id.progress);
        if (v != null)
            v.setVisibility(View.GONE);

        // Only a 200 reaches Univ.parse; a positive return means the code was accepted, and
        // shouldCloseParent lets Close also dismiss the entry dialog.
        if (result.mResponseCode==200)
        {
            int accepted = Univ.parse (regcode, hash, udid);
            if (accepted > 0) {
                UnivApplication.application.receive (regcode, hash);
                message = "The registration code has been accepted.";
                progressDlg.shouldCloseParent = true;
            } else {
                message = "The response from the licence server could not be read.";
            }
        }
        else if (result.mResultValue == null) {
            if (result.mException != null) {
                message = "Could not connect to the licence server:\n\n" + result.mException.toString();
            } else {
                message = "An error occurred while trying to get the trial licence.";
            }
        } else {
            // Any other status shows up to 200 characters of the server's reply, which may be
            // empty.
            message = "The licence server reported an error:\n\n" + result.mResultValue;
        }

        progressDlg.setMessage (message);
    }


    @Override
    protected void onCancelled(RegistrationCodeTask.Result result) {
        progressDlg.setRegistrationCodeTask(null);
    }


    /**
     * Spinner dialog that the user can close only with its Close button. self and progress let the
     * anonymous listener reach this dialog.
     */
    class RegistrationCodeProgress extends ProgressDialog {
        RegistrationCodeTask trialTask;
        Dialog parentDlg;
        String lastProgressReport = "";
        final RegistrationCodeProgress self = this;
        final Handler mainHandler;
        boolean dismissed = false;
        boolean shouldCloseParent = false;

        RegistrationCodeProgress (Context context) {
            super (context);

            mainHandler = new Handler(context.getMainLooper());
            super.setTitle ("Checking the registration code");

            super.setCancelable (false);
            super.setProgressStyle (ProgressDialog.STYLE_SPINNER);
            super.setIndeterminate (true);
            // A null number format hides the "n/m" progress text.
            super.setProgressNumberFormat(null);

            final ProgressDialog progress = this;

            super.setButton(ProgressDialog.BUTTON_NEGATIVE, "Close", new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // cancel(false) does not interrupt the running request; AsyncTask then calls
                    // onCancelled instead of onPostExecute.
                    if (trialTask!=null) {
                        trialTask.cancel(false);
                    }
                    dismissed = true;
                    progress.dismiss();
                    // shouldCloseParent is set only after acceptance, so a rejected code leaves
                    // the entry dialog open for another try.
                    if (self.shouldCloseParent && (self.parentDlg != null)) {
                        self.parentDlg.dismiss ();
                    }
                }
            });

            super.setOnDismissListener(new OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                };
            });

        }

        void setRegistrationCodeTask (RegistrationCodeTask task) {
            this.trialTask = task;
        }
    }

}
