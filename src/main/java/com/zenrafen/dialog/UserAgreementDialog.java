/*
 * Shows a modal agreement prompt whose text has two tappable terms, with a checkbox that must be
 * ticked before the accept button reports acceptance. The checkbox starts from the
 * "has_agreed_with_agreement" preference, read both when views are built and on each show; this
 * class only reads that preference. A listener field keeps isShowCheckBox equal to the checkbox
 * state, and the two buttons and both term links all report through OnUserAgreementListener. Back
 * presses and outside taps never close it, so the listener's receiver decides when it goes away.
 */
package com.zenrafen.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.Util.PreferencesHelper;
import com.zenrafen.rxdrone.MainApplication;
import com.zenrafen.rxdrone.R;

public class UserAgreementDialog extends Dialog {
    private final String tag = this.getClass().getSimpleName();
    private Context mContext;
    private CheckBox mCheckBox;
    private View mDividerView;
    private TextView mNegativeButtonText, mTitle;
    private TextView mUserAgreementText;
    private TextView mPositiveButtonText;
    private OnUserAgreementListener mOnUserAgreementListener;
    /**
     * Kept equal to the checkbox state by onCheckedChangeListener; it gates the tv_agree button
     * and the reset in dismiss.
     */
    private boolean isShowCheckBox = false;

    /**
     * Only references are stored here; views are looked up in onCreate, after the first show
     * begins.
     */
    public UserAgreementDialog(Context context, OnUserAgreementListener onTemplateDetailListener) {
        super(context);
        mContext = context;
        mOnUserAgreementListener = onTemplateDetailListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before the content view is added, so this precedes
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Together with the next settings, neither the back key nor a touch outside closes the
        // dialog.
        setCancelable(false);
        setContentView(R.layout.dialog_user_agreement);
        // A dim amount of 1 blacks out everything behind the dialog.
        getWindow().setDimAmount(1.f);
        setCanceledOnTouchOutside(false);
        initView();
    }

    private void initView() {
        mTitle = findViewById(R.id.tv_title);
        mNegativeButtonText = findViewById(R.id.tv_agree);
        mPositiveButtonText = findViewById(R.id.tv_refuse);
        mUserAgreementText = findViewById(R.id.user_agreement_text);
        mDividerView = findViewById(R.id.divider_id);
        mCheckBox = findViewById(R.id.agreement_checkbox);
        // The listener is attached before setChecked below, so the stored preference also sets
        // isShowCheckBox.
        mCheckBox.setOnCheckedChangeListener(onCheckedChangeListener);
        View lineView = findViewById(R.id.line_id);
        boolean checked = PreferencesHelper.getSharedPreferences(MainApplication.getApplication())
                .getBoolean("has_agreed_with_agreement", false);
        mCheckBox.setChecked(checked);
        // The view with id tv_agree is held in mNegativeButtonText yet calls onPositiveClick, and
        // only while the box is ticked; otherwise it shows a short toast using the read_policy
        // string.
        mNegativeButtonText.setOnClickListener(v -> {
            if (isShowCheckBox) {
                if (mOnUserAgreementListener != null) {
                    mOnUserAgreementListener.onPositiveClick();
                }
            } else {
                Toast.makeText(getContext(), R.string.read_policy, Toast.LENGTH_SHORT).show();
            }
        });
        // The view with id tv_refuse calls onNegativeClick with no checkbox requirement.
        mPositiveButtonText.setOnClickListener(v -> {
            if (mOnUserAgreementListener != null) {
                mOnUserAgreementListener.onNegativeClick();
            }
        });

        setSpannableText(mUserAgreementText);
    }

    @Override
    public void show() {
        // On the first show, onCreate has not run yet, so mCheckBox is null and initView reads the
        // preference itself; on later shows this restores the stored state.
        boolean checked = PreferencesHelper.getSharedPreferences(MainApplication.getApplication())
                .getBoolean("has_agreed_with_agreement", false);
        if (mCheckBox != null) {
            mCheckBox.setChecked(checked);
        }
        super.show();
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Unticking fires the change listener, which sets isShowCheckBox back to false until the
        // box is ticked again.
        if (isShowCheckBox) {
            mCheckBox.setChecked(false);
        }
    }

    private final CompoundButton.OnCheckedChangeListener onCheckedChangeListener = (buttonView, isChecked) -> {
        isShowCheckBox = isChecked;
    };

    private void setSpannableText(TextView userAgreementText) {
        String serviceAgreement = mContext.getString(R.string.user_agreement);
        String privacyPolicy = mContext.getString(R.string.privacy_policy);
        // The full sentence is built from four string resources: the agree_with text and a space,
        // the agreement title, the user_agree text, then the privacy title.
        String allText = mContext.getString(R.string.agree_with) + " " + serviceAgreement + mContext.getString(R.string.user_agree) + privacyPolicy;
        // indexOf returns the first occurrence, so each span covers the first place its term
        // appears in allText.
        int indexOfServiceAgreement = allText.indexOf(serviceAgreement);
        int indexOfPrivacyPolicy = allText.indexOf(privacyPolicy);
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(allText);
        // Taps on the agreement title report type 1; updateDrawState draws it blue and underlined.
        ClickableSpan clickableSpanServiceAgreement = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                if (mOnUserAgreementListener != null) {
                    mOnUserAgreementListener.onTextClick(1);
                }
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(mContext.getResources().getColor(android.R.color.holo_blue_light));
                ds.setUnderlineText(true);
            }
        };
        // Taps on the privacy title report type 2, drawn the same way.
        ClickableSpan clickableSpanPrivacyPolicy = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                if (mOnUserAgreementListener != null) {
                    mOnUserAgreementListener.onTextClick(2);
                }
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(mContext.getResources().getColor(android.R.color.holo_blue_light));
                ds.setUnderlineText(true);
            }
        };
        // A span runs from the term's start to start plus its length, e.g. a 10-character title
        // starting at index 8 covers 8 to 18. Exclusive flags keep text inserted at either edge
        // outside the span.
        spannableStringBuilder.setSpan(clickableSpanServiceAgreement, indexOfServiceAgreement,
                indexOfServiceAgreement + serviceAgreement.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableStringBuilder.setSpan(clickableSpanPrivacyPolicy, indexOfPrivacyPolicy,
                indexOfPrivacyPolicy + privacyPolicy.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        userAgreementText.setText(spannableStringBuilder);
        // Without LinkMovementMethod the TextView does not pass taps to the ClickableSpans.
        userAgreementText.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Receives every user action from this dialog.
     */
    public interface OnUserAgreementListener {
        /**
         * Called from the tv_refuse view.
         */
        void onNegativeClick();

        /**
         * Called from the tv_agree view, only when the checkbox is ticked.
         */
        void onPositiveClick();

        /**
         * Called with 1 for the agreement title and 2 for the privacy title.
         */
        void onTextClick(int type);
    }
}
