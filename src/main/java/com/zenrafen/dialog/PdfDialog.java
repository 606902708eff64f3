/*
 * Shows a file from the app's assets in a full-screen WebView dialog and records agreement in
 * preferences. The exit label stores false under has_agreed_with_agreement and closes. The sure
 * label stores true only when the file name contains "policy", then closes. Back presses and
 * outside touches cannot close it, so the two labels decide how it ends.
 */
package com.zenrafen.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.Util.PreferencesHelper;
import com.zenrafen.rxdrone.MainApplication;
import com.zenrafen.rxdrone.R;

public class PdfDialog extends Dialog {

    private Context m_context;
    private LayoutInflater inflater;
    String fileName;
    private TextView mExit;
    private TextView mSure;
    private TextView mPageText;
    WebView webview;

    public PdfDialog(Context context,String fileName) {
        super(context, R.style.Dialog);
        m_context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.dialog_pdf, null, false);
        // requestWindowFeature must come before setContentView; the window rejects feature
        // requests once content has been added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(view);
        this.setCancelable(false);
        this.fileName=fileName;
        mExit=(TextView) view.findViewById(R.id.exit_text);
        mSure=(TextView) view.findViewById(R.id.sure_text);
        mPageText=(TextView) view.findViewById(R.id.page_text);
        webview=(WebView)view.findViewById(R.id.website_webview);
        mExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Declining always clears the stored agreement, whatever file is shown.
                PreferencesHelper.putBooleanValue(MainApplication.getApplication(),
                        "has_agreed_with_agreement",false);
                PdfDialog.this.dismiss();
            }
        });
        mSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Example: a file name containing "policy" records true, while any other name
                // closes without writing, leaving the stored flag as it was.
                if(fileName.contains("policy"))
                PreferencesHelper.putBooleanValue(MainApplication.getApplication(),
                        "has_agreed_with_agreement",true);
                PdfDialog.this.dismiss();
            }
        });
        // Stretches the window to fill both dimensions, in place of the size the dialog style
        // would give it.
        WindowManager.LayoutParams mlp = getWindow().getAttributes();
        mlp.width = WindowManager.LayoutParams.MATCH_PARENT;
        mlp.height = WindowManager.LayoutParams.MATCH_PARENT;
        mlp.gravity = Gravity.CENTER;
        getWindow().setAttributes(mlp);
        getWindow().setBackgroundDrawableResource(R.drawable.dialog_bg);
        webview.loadUrl("file:///android_asset/"+fileName);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Takes a string resource ID and replaces the exit label text; the null check covers a layout
     * without that view.
     */
    public void setExitText(int id) {
        if (mExit != null)
            mExit.setText(id);
    }
}
