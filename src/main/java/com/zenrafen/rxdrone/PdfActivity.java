/*
 * Opens a help PDF stored in the app's assets. It picks the Chinese or English file from the
 * app-wide language mode and keeps a page counter in the text view current as the user scrolls.
 * The activity registers itself as the viewer's page-change, load and draw listener, so the viewer
 * calls onPageChanged after each move. A touch on the exit view closes the screen. On a
 * configuration change, the resource locale is reset from the same language mode before the
 * framework handles the change.
 */
package com.zenrafen.rxdrone;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.fh.hdutil.AppUtils;
import com.fh.util.Dbug;
import com.joanzapata.pdfview.PDFView;
import com.joanzapata.pdfview.listener.OnDrawListener;
import com.joanzapata.pdfview.listener.OnLoadCompleteListener;
import com.joanzapata.pdfview.listener.OnPageChangeListener;

import java.io.File;
import java.util.Locale;

/**
 * 显示pdf的activity，使用的是pdfview库
 */
public class PdfActivity extends AppCompatActivity implements OnPageChangeListener, OnLoadCompleteListener, OnDrawListener {
    PDFView pdfView;
    TextView text;
    ImageButton exit;
    String pdfName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdf_help);
        pdfView = findViewById(R.id.pdfView);
        text = findViewById(R.id.text);
        exit = findViewById(R.id.exit);
        String appLanguage = AppUtils.getAppLanguage();
        // Mode 0 always shows the Chinese file and mode -1 follows the system locale. Every other
        // mode falls back to the English file.
        if (MainApplication.getApplication().languageMode == 0) {
            displayFromAssets("help.pdf");
        } else if (MainApplication.getApplication().languageMode == -1) {
            Locale locale;
            // API 24 added a locale list. Older versions only expose the single locale field, so
            // newer systems read the first entry of the list instead.
            if (Build.VERSION.SDK_INT >= 24) {
                locale = Resources.getSystem().getConfiguration().getLocales().get(0);
            } else {
                locale = Resources.getSystem().getConfiguration().locale;
            }
            appLanguage = locale.getLanguage() + "-" + locale.getCountry();
            // A system locale of zh-CN builds the tag "zh-CN", which passes both tests and picks
            // help.pdf. A locale of en-US passes neither and picks help_en.pdf.
            if (appLanguage.contains("CN") || appLanguage.contains("zh")) {
                displayFromAssets("help.pdf");
            } else {
                displayFromAssets("help_en.pdf");
            }
        } else {
            displayFromAssets("help_en.pdf");
        }
        // finish runs on the first touch event delivered, the press, rather than waiting for
        // release.
        exit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                finish();
                return false;
            }
        });
        Dbug.e("et", "pdf");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        DisplayMetrics dm = PdfActivity.this.getResources().getDisplayMetrics();
        Configuration conf = PdfActivity.this.getResources().getConfiguration();
        // US stays in place for any mode outside 0 to 9, including -1. So the system-locale mode
        // does not carry into resources here.
        conf.locale = Locale.US;
        if (MainApplication.getApplication().languageMode == 0) {
            conf.locale = Locale.CHINESE;
        } else if (MainApplication.getApplication().languageMode == 1) {
            conf.locale = Locale.ENGLISH;
        } else if (MainApplication.getApplication().languageMode == 2) {
            conf.locale = Locale.GERMAN;
        } else if (MainApplication.getApplication().languageMode == 3) {
            conf.locale = Locale.FRENCH;
        } else if (MainApplication.getApplication().languageMode == 4) {
            conf.locale = Locale.JAPANESE;
        } else if (MainApplication.getApplication().languageMode == 5) {
            conf.locale = Locale.ITALIAN;
        } else if (MainApplication.getApplication().languageMode == 6) {
            conf.locale = new Locale("ru", "RU");
        } else if (MainApplication.getApplication().languageMode == 7) {
            conf.locale = new Locale("pl", "PL");
        } else if (MainApplication.getApplication().languageMode == 8) {
            conf.locale = new Locale("es", "ES");
        } else if (MainApplication.getApplication().languageMode == 9) {
            conf.locale = Locale.KOREAN;
        }

        // The chosen locale is written into resources before the super call, so the framework
        // receives the updated configuration rather than the incoming one.
        this.getResources().updateConfiguration(conf, dm);
        super.onConfigurationChanged(this.getResources().getConfiguration());
    }

    private void display(String pdfName, boolean jumpToFirstPage) {
        if (jumpToFirstPage) {
            this.pdfName = pdfName;
            this.setTitle(pdfName);
        }
        // The argument is used as a directory, so the file loaded is qcl.pdf inside it. The name
        // and title are stored only when jumpToFirstPage is set.
        File file = new File(pdfName, "qcl.pdf");
        pdfView.fromFile(file).defaultPage(1).onPageChange(this).load();


    }


    @Override
    public void loadComplete(int nbPages) {

    }

    @Override
    public void onPageChanged(int page, int pageCount) {
        // Shows the page reported by the callback over the total, for example 3/10 for page 3 of
        // 10.
        text.setText(page + "/" + pageCount);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private void displayFromAssets(String assetFileName) {
        // The viewer opens on page 1 with vertical swiping and no minimap. It reports page
        // changes, load completion and layer drawing back to this activity.
        pdfView.fromAsset(assetFileName)
                .defaultPage(1)
                .onPageChange(this)
                .onLoad(this)
                .onDraw(this)
                .showMinimap(false)
                .swipeVertical(true)
                .enableSwipe(true)
                .load();
    }

    private void displayFromFile(File file) {
        // Uses the same viewer setup as the asset loader, but reads from a file and opens on page
        // 6.
        pdfView.fromFile(file)
                .defaultPage(6)
                .onPageChange(this)
                .onLoad(this)
                .onDraw(this)
                .showMinimap(false)
                .swipeVertical(true)
                .enableSwipe(true)
                .load();
    }


    @Override
    public void onLayerDrawn(Canvas canvas, float pageWidth, float pageHeight, int displayedPage) {

    }
}
