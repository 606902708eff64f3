/*
 * The back button only finishes the screen. The send button finishes it only after the chooser has
 * been started.
 */
package com.zenrafen.rxdrone;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.fh.hdutil.PathUtil;

import java.io.File;

/**
 * Feedback screen opened from the settings' debug_send: the user writes a message and sends it,
 * with the debug log Debug.txt attached when there is one, through the system share sheet.
 */
public class FeedbackActivity extends AppCompatActivity {

    private EditText feedback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        feedback = (EditText) findViewById(R.id.feedback);
        findViewById(R.id.feedback_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.feedback_exit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });
    }

    private void send() {
        String text = feedback.getText().toString().trim();
        File log = new File(PathUtil.CRASH_PATH + File.separator + "Debug.txt");
        // With an empty message and no log file there is nothing to send, so the screen stays open
        // and nothing happens.
        if (TextUtils.isEmpty(text) && !log.isFile()) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        // Put even when empty, for the case where only the log is sent.
        intent.putExtra(Intent.EXTRA_TEXT, text);
        if (log.isFile()) {
            // The authority must equal the one declared for the FileProvider, or getUriForFile
            // throws IllegalArgumentException.
            Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileProvider", log);
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            // Lets the app picked in the chooser read the content URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        startActivity(Intent.createChooser(intent, getString(R.string.app_name)));
        finish();
    }
}
