/*
 * Asks the user whether to send a crash report, with an optional feedback text. The layout and
 * view ids are looked up by name in the host package, so the screen comes from the app's own
 * resources. Send, either the button or the keyboard send action, copies every extra of the
 * starting intent into an intent for Uploader. It adds the feedback when there is some, starts the
 * service and closes. Cancel and the back key delete the minidump of a native crash before
 * closing.
 */
package com.soltenia.er;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

public class ReportRequest extends Activity
{
    private static final String TAG = "ER::ReportRequest";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        String packageName = getApplicationContext().getPackageName();
        android.util.Log.d(TAG, "packageName: " + packageName);
    	// getIdentifier returns 0 when no resource by that name exists, and then setContentView or
    	// findViewById fails below.
    	int r_layout_error_report = getResources().getIdentifier("error_report", "layout", packageName);
        int r_id_cancel = getResources().getIdentifier("cancel", "id", packageName);
        int r_id_send = getResources().getIdentifier("send", "id", packageName);
        int r_id_feedback = getResources().getIdentifier("feedback", "id", packageName);

        super.onCreate(savedInstanceState);

        setContentView(r_layout_error_report);

        findViewById(r_id_cancel).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                android.util.Log.d(TAG, "User canceled report send");
                cleanup();
                finish();
            }

        });

        EditText feedbackEdit = (EditText) findViewById(r_id_feedback);
        feedbackEdit.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event)
            {
                // Only the send action is handled; for other actions it returns false, so the
                // editor keeps its default behaviour.
                if (actionId == EditorInfo.IME_ACTION_SEND)
                {
                    android.util.Log.d(TAG, "User clicked send on soft keyboard");
                    sendReport();
                    finish();
                    return true;
                }
                return false;
            }
        });

        findViewById(r_id_send).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                android.util.Log.d(TAG, "Send button clicked");
                sendReport();
                finish();
            }
        });
    }

    /**
     * Reads the feedback field again by name, because onCreate keeps no reference to it.
     */
    void sendReport()
    {
        String packageName = getApplicationContext().getPackageName();

        int r_id_feedback = getResources().getIdentifier("feedback", "id", packageName);

        EditText edit = (EditText) findViewById(r_id_feedback);
        String feedback = null;
        if(edit.getText() != null)
            feedback = edit.getText().toString();

        Intent i = new Intent(this, Uploader.class);
        // Copies the crash type, project name, log and trace or dump path that ER put on the
        // intent.
        i.putExtras(getIntent().getExtras());

        // Prepend the contents of the breakpad data file to the user feedback.
        if((feedback != null && feedback.length() > 0))
        {
            try
            {
                // Reads a file named data inside the app's private breakpad directory. Each line
                // gets a newline and the feedback comes last, so lines "a" and "b" plus feedback
                // "x" give "a\nb\nx". On any error the feedback is sent unchanged.
                FileReader file = new FileReader(getApplicationContext().getFileStreamPath("breakpad").getAbsolutePath() + "/data");
                BufferedReader reader = new BufferedReader(file);
                String line = reader.readLine();
                StringBuilder stringBuilder = new StringBuilder();
                while ( line != null ){
                    stringBuilder.append( line );
                    stringBuilder.append( "\n" );
                    line = reader.readLine();
                }
                reader.close();

                stringBuilder.append(feedback);
                feedback = stringBuilder.toString();
            }
            catch ( Exception e)
            {

            }
            i.putExtra(Uploader.EXTRA_DESCRIPTION, feedback);
        }

        // Only the native and Java types are accepted here; -1, or the report-only type 2, reaches
        // the default case and throws.
        int crashType = getIntent().getIntExtra(Uploader.EXTRA_CRASH_TYPE, -1);

        switch(crashType)
        {
        case ER.CRASH_NATIVE:
            i.putExtra(Uploader.EXTRA_MINIDUMP_PATH,
                    getIntent().getStringExtra(Uploader.EXTRA_MINIDUMP_PATH));
            break;
        case ER.CRASH_JAVA:
            i.putExtra(Uploader.EXTRA_STACK_TRACE,
                    getIntent().getStringExtra(Uploader.EXTRA_STACK_TRACE));
            break;
        default:
            // invalid crash code
            throw new RuntimeException("Invalid crash code");
        }

        android.util.Log.d(TAG, "Starting upload service");
        // startService returns null when no matching service is found, so an Uploader that is not
        // declared fails loudly here.
        ComponentName cn = startService(i);
        if(cn == null)
            throw new RuntimeException("Unable to start service");
        android.util.Log.d(TAG, "Uploader started " + cn);
    }

    @Override
    public void onBackPressed()
    {
        android.util.Log.d(TAG, "User canceled report send (back key)");
        cleanup();
        finish();
    }

    private void cleanup()
    {
        // A Java crash has nothing on disk to delete, because its trace lives only in the intent
        // extras.
        int crashType = getIntent().getIntExtra(Uploader.EXTRA_CRASH_TYPE, -1);
        if(crashType == ER.CRASH_NATIVE)
        {
            File dump = new File(getIntent().getStringExtra(Uploader.EXTRA_MINIDUMP_PATH));
            dump.delete();
        }
    }
}
