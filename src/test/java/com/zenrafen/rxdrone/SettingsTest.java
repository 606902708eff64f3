/*
 * Robolectric tests for the settings screen and the screens reached from it: stored settings,
 * avoidance switch, language, agreement pages, help, and the hidden debug share and feedback. The
 * main screen's buttons only record intents, so clickOnMain returns the next started intent and
 * each test builds the target activity from it. click runs the main looper after every tap so that
 * posted work finishes before any assertion. Stored choices are read back from the "data"
 * preferences and from fields of MainApplication.
 */
package com.zenrafen.rxdrone;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.Util.PreferencesHelper;
import com.fh.hdutil.AppUtils;
import com.fh.hdutil.PathUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Settings (J38), language (J39), agreement pages (J2), help (J41), debug log and feedback (J43). */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /** The main screen, and the activity its button starts. */
    private static Intent clickOnMain(MainActivity main, int id) {
        // Robolectric does not launch the started activity; the caller must build it from the
        // returned intent.
        main.findViewById(id).performClick();
        return shadowOf(main).getNextStartedActivity();
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        // Idling makes handlers and toasts posted by the click take effect before the next line.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean checked(Activity a, int id) {
        // Used only for views that are CompoundButtons; any other view would fail the cast.
        return ((CompoundButton) a.findViewById(id)).isChecked();
    }

    @Test
    public void eachSettingIsKeptAndLeftWhereTheFlightScreenReadsIt() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The stored version message is what the settings screen reads to show the firmware
        // version.
        PreferencesHelper.putStringValue(main, "device_version_msg", "firmware_version:V1.0.2;product_type:AC52");
        Intent toSettings = clickOnMain(main, R.id.linear_set);
        assertEquals(SettingActivity.class.getName(), toSettings.getComponent().getClassName());
        ActivityController<SettingActivity> first = Robolectric.buildActivity(SettingActivity.class, toSettings).setup();
        SettingActivity s = first.get();
        // Only the firmware_version part is shown, with a leading space.
        assertEquals(" V1.0.2", ((TextView) s.findViewById(R.id.wifi_version_a)).getText().toString());
        click(s, R.id.right_mode);
        click(s, R.id.classical_mode);
        click(s, R.id.switch_save);
        click(s, R.id.switch_hold);
        click(s, R.id.switch_roll);
        click(s, R.id.switch_light);
        // Resetting the parameters is confirmed by a toast, checked right after the click.
        click(s, R.id.set_resetparm);
        assertEquals(s.getString(R.string.reset_suc), ShadowToast.getTextOfLatestToast());
        click(s, R.id.save_4k);
        click(s, R.id.save_1080p);
        click(s, R.id.orentation_landscape);
        // Choosing the landscape orientation closes the settings screen.
        assertTrue(s.isFinishing());
        // The rest of the lifecycle runs so that anything the screen saves while closing is
        // written before the preferences are read.
        first.pause().stop().destroy();

        // Each default passed to the getters below is the opposite of the expected value, so a
        // missing key fails the test; for example operateMode defaults to 2 but must read 0.
        SharedPreferences data = s.getSharedPreferences("data", 0);
        assertTrue(data.getBoolean("right", false));
        assertEquals(0, data.getInt("operateMode", 2));
        assertTrue(data.getBoolean("saveparam", false));
        assertFalse(data.getBoolean("hold_mode", true));
        assertTrue(data.getBoolean("roll_mode", false));
        assertEquals(128, data.getInt("trim1", 0));
        assertEquals(2, data.getInt("orentation_mode", 0));
        // The resolution choices also go to static and application fields, which is where the
        // flight screen reads them.
        assertEquals(3, MainApplication.PICTURE_SIZE);
        assertEquals(1920, MainApplication.getApplication().videoWidthSave);

        MainApplication.getApplication().isRollShow = false; // as at the next start
        // A new screen is built from the same intent; each control must come back in the state the
        // clicks above left it in.
        SettingActivity again = Robolectric.buildActivity(SettingActivity.class, toSettings).setup().get();
        assertTrue(checked(again, R.id.right_mode));
        assertTrue(checked(again, R.id.classical_mode));
        assertTrue(checked(again, R.id.switch_save));
        assertFalse(checked(again, R.id.switch_hold));
        assertTrue(checked(again, R.id.switch_roll));
        assertTrue(checked(again, R.id.switch_light));
        assertTrue(checked(again, R.id.save_4k));
        assertTrue(checked(again, R.id.save_1080p));
        assertTrue(checked(again, R.id.orentation_landscape));
    }

    @Test
    public void avoidanceIsSwitchedOnThroughItsDialogAndOffAtOnce() {
        // A device description with bizhang_state set to true is given to the application before
        // the screen is built.
        MainApplication.getApplication().setDeviceDesc(AppUtils.parseDeviceDescTxt("{\"bizhang_state\":true}"));
        SettingActivity s = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // Switching avoidance on shows a warning dialog; the switch and isBzShow change only after
        // OK is pressed.
        click(s, R.id.switch_bz);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(s.getString(R.string.bz_msg), ((TextView) dialog.findViewById(R.id.warring_text)).getText().toString());
        dialog.findViewById(R.id.dialog_ok).performClick();
        assertTrue(checked(s, R.id.switch_bz));
        assertTrue(MainApplication.getApplication().isBzShow);
        // Switching it off takes effect at once, with no dialog.
        click(s, R.id.switch_bz);
        assertFalse(checked(s, R.id.switch_bz));
        assertFalse(MainApplication.getApplication().isBzShow);
    }

    @Test
    public void choosingGermanShowsTheScreensInGerman() {
        ActivityController<MainActivity> mainController = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = mainController.get();
        Intent toSettings = clickOnMain(main, R.id.mian_setting);
        // The main screen is paused and stopped so that restarting it below runs its start and
        // resume path again, as returning to it would.
        mainController.pause().stop();
        SettingActivity s = Robolectric.buildActivity(SettingActivity.class, toSettings).setup().get();
        click(s, R.id.language_de);
        assertTrue(s.isFinishing());
        // A default of -1 makes a missing key fail; the German choice is stored as 2.
        assertEquals(2, s.getSharedPreferences("data", 0).getInt("languageMode", -1));
        mainController.start().resume();
        // The main screen shows the new language after it resumes, without being rebuilt.
        assertEquals("Einstellungen", ((TextView) main.findViewById(R.id.mian_setting)).getText().toString());
        SettingActivity back = Robolectric.buildActivity(SettingActivity.class, toSettings).setup().get();
        assertEquals("Einstellungen", ((TextView) back.findViewById(R.id.setting)).getText().toString());
        assertTrue(checked(back, R.id.language_de));
    }

    @Test
    public void germanChosenBeforeIsShownAtTheNextStart() {
        MainApplication app = MainApplication.getApplication();
        // commit writes synchronously, so both stored values exist before the main screen is
        // created.
        app.getSharedPreferences("data", 0).edit().putInt("languageMode", 2).commit();
        PreferencesHelper.putStringValue(app, "language_code", "7");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Einstellungen", ((TextView) main.findViewById(R.id.hfun_settingBtn)).getText().toString());
        SettingActivity s = Robolectric.buildActivity(SettingActivity.class, clickOnMain(main, R.id.hfun_settingBtn)).setup().get();
        assertEquals("Einstellungen", ((TextView) s.findViewById(R.id.setting)).getText().toString());
        assertEquals("Deutsch", ((TextView) s.findViewById(R.id.language_de)).getText().toString());
    }

    @Test
    public void agreementAndPolicyPagesOpenFromSettings() {
        SettingActivity s = Robolectric.buildActivity(SettingActivity.class).setup().get();
        click(s, R.id.user_agreement_set);
        // Each page opens in a dialog with a WebView; the English asset is expected under the
        // test's default locale.
        WebView page = ShadowDialog.getLatestDialog().findViewById(R.id.website_webview);
        assertEquals("file:///android_asset/user_agreement_en.html", shadowOf(page).getLastLoadedUrl());
        click(s, R.id.user_policy_set);
        page = ShadowDialog.getLatestDialog().findViewById(R.id.website_webview);
        assertEquals("file:///android_asset/user_policy_en.html", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void helpPagesAndPdfManualOpen() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, clickOnMain(main, R.id.linear_help)).setup().get();
        ViewPager pager = help.findViewById(R.id.help_viewpager);
        // Both the adapter and the pager hold a single help page.
        assertEquals(1, pager.getAdapter().getCount());
        assertEquals(1, pager.getChildCount());

        // The PDF screen is built from the intent started by the main screen's help_rc button.
        PdfActivity pdf = Robolectric.buildActivity(PdfActivity.class, clickOnMain(main, R.id.help_rc)).setup().get();
        // The manual chosen for the language is handed to the PDF view (PdfRenderer has no native
        // part under Robolectric, so the page itself stays blank here).
        assertTrue(new File(pdf.getCacheDir(), "help_en.pdf").isFile());
    }

    @Test
    public void debugTapsCountAgainAfterAPause() throws Exception {
        SettingActivity s = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // This single tap comes before the pause; the nine after it are enough on their own, just
        // as the eight in hiddenDebugShareAndFeedback are.
        click(s, R.id.setting);
        Thread.sleep(3900); // the taps are timed by the wall clock
        for (int n = 0; n < 9; n++) {
            click(s, R.id.setting);
        }
        assertEquals(android.view.View.VISIBLE, s.findViewById(R.id.user_debug_send).getVisibility());
    }

    @Test
    public void hiddenDebugShareAndFeedback() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        SettingActivity s = Robolectric.buildActivity(SettingActivity.class, clickOnMain(main, R.id.hfun_settingBtn)).setup().get();
        // Eight quick taps on the title reveal the hidden debug share button.
        for (int n = 0; n < 8; n++) {
            click(s, R.id.setting);
        }
        TextView share = s.findViewById(R.id.user_debug_send);
        assertEquals(android.view.View.VISIBLE, share.getVisibility());
        // The log file name and its content follow what the share button looks for.
        File log = new File(PathUtil.CRASH_PATH, "Debug.txt");
        // Bugly's crash path cannot run on this JVM (it ends the process), so the log is written
        // as MainApplication's crash callback leaves it.
        log.getParentFile().mkdirs();
        try (FileWriter w = new FileWriter(log)) {
            w.write("--CrashType=0");
        }
        share.performClick();
        // The share goes through a chooser whose wrapped send intent must carry the log as a
        // stream.
        Intent chooser = shadowOf(s).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));

        // The debug_send button opens the feedback screen, built from its intent.
        click(s, R.id.debug_send);
        Intent toFeedback = shadowOf(s).getNextStartedActivity();
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class, toFeedback).setup().get();
        ((TextView) feedback.findViewById(R.id.feedback)).setText("it wobbles");
        click(feedback, R.id.feedback_exit);
        // Leaving feedback starts a chooser; its wrapped intent carries the typed text and an
        // attachment.
        Intent sent = shadowOf(feedback).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("it wobbles", sent.getStringExtra(Intent.EXTRA_TEXT));
        assertNotNull(sent.getParcelableExtra(Intent.EXTRA_STREAM));
    }
}
