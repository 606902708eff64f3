/*
 * Runs a full-screen, non-cancelable dialog that changes the Wi-Fi access point password through
 * the client returned by ClientManager.getClient(). onCreate reads the stored SSID and password
 * from preferences, then initView wires three masked password fields. Their focus and text
 * listeners keep three validity flags and style and enable the confirm button from them. On
 * confirm, onClick checks the new and repeated entries, setEffectImmediately matches the
 * old-password field against the stored password, and handlePasswordEffect sends the new password.
 * A response of 1 broadcasts the change, clears the stored entry for the SSID and closes the
 * dialog. Five fast taps on the title reveal the exit button when it starts hidden.
 */
package com.zenrafen.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.Util.PreferencesHelper;
import com.fh.util.ClientManager;
import com.fh.util.Dbug;
import com.fh.util.ToastUtils;
import com.jieli.lib.dv.control.connect.response.SendResponse;
import com.zenrafen.rxdrone.MainApplication;
import com.zenrafen.rxdrone.R;
import com.zenrafen.widget.AsteriskPasswordTransformationMethod;

/**
 *   description: 密码设置
 */
public class PwdDialog extends Dialog implements View.OnClickListener {
    private final String TAG = getClass().getSimpleName();
    /**
     * Set to true only when the device answers 1 to the password change request.
     */
    private boolean isChanged = false;//是否修改
    /**
     * When false, the old-password field is filled with the stored password and its flag starts
     * true, so the user only types the new password twice.
     */
    private boolean isInputOldPwd = true;// 是否需要输入旧密码
    private WaitingDialog waitingDialog;
    /**
     * Validity flags for the old, new and repeated fields; the listeners in initView enable the
     * confirm button only at moments when all three are true.
     */
    private boolean isOldPwdCorrect, isNewPwdCorrect, isNewPwdComfirmCorrect;//判断密码是否正确
    /**
     * Both values come from preferences in onCreate and default to an empty string when nothing is
     * stored.
     */
    private String currentSsid;
    private String currentPwd;
    private Context mContext;//上下文

    /**
     * Decides whether the exit button starts visible; the title tap gesture can still reveal it
     * later.
     */
    private boolean isExitEnable = true;//退出
    /**
     * Time of the previous title tap, 0 until the first tap; used with testTime to count fast
     * consecutive taps.
     */
    private long lastClickTime;
    private int testTime = 0;

    private NotifyDialog notifyDialog;
    private EditText pwdOldText;//旧密码输入框
    private EditText pwdEditText;//密码输入框
    private EditText pwdConfirmEditText;//确认新密码
    private ImageView pwdOldShowIv;//眼睛图标
    private ImageView pwdNewShowIv;//新密码眼睛图标
    private ImageView pwdNewComfirmShowIv;//确认新密码眼睛图标
    private ImageView pwdExit;//退出
    private TextView pwdBack;//标题
    private TextView tvConfirm; //确认按钮
    private TextView pwdOldErrTv;//旧密码格式错误提示语
    private TextView pwdNewErrTv;//新密码格式错误提示语
    private TextView pwdNewComfirmErrTv;//确认新密码格式错误提示语

    private LinearLayout pwdOldLinear;//旧密码输入框
    private LinearLayout pwdNewLinear;//新密码输入框
    private LinearLayout pwdNewComfirmLinear;//确认密码输入框

    public PwdDialog(@NonNull Context context) {
        // Defaults keep the old-password step and a visible exit button.
        super(context, R.style.Dialog_NoTitle);
        this.mContext = context;
    }

    /**
     * Lets the caller skip typing the old password while keeping the exit button.
     */
    public PwdDialog(@NonNull Context context, boolean isInputOldPwd) {
        super(context, R.style.Dialog_NoTitle);
        this.mContext = context;
        this.isInputOldPwd = isInputOldPwd;
    }

    /**
     * Also lets the caller hide the exit button, leaving a successful change or the title gesture
     * as ways out.
     */
    public PwdDialog(@NonNull Context context, boolean isInputOldPwd, boolean isExitEnable) {
        super(context, R.style.Dialog_NoTitle);
        this.mContext = context;
        this.isInputOldPwd = isInputOldPwd;
        this.isExitEnable = isExitEnable;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Back key and outside touches cannot close the dialog; only the exit button or a
        // successful change call dismiss.
        setCancelable(false);
        setContentView(R.layout.dialog_pwd);
        //  设置oncreate时窗口背景色的透明度
        getWindow().setDimAmount(1f);
        //  设置窗口弹出吧位置为中央 ，并且充满屏幕
        getWindow().setGravity(Gravity.CENTER);
        // Matching the parent in both directions makes the dialog cover the whole screen.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        setCanceledOnTouchOutside(false);
        // Read before initView because initView may copy currentPwd into the old-password field.
        currentSsid = PreferencesHelper.getSharedPreferences(MainApplication.getApplication()).getString("current_wifi_ssid", "");
        currentPwd = PreferencesHelper.getSharedPreferences(MainApplication.getApplication()).getString("current_wifi_pwd", "");

        // Must follow setContentView, since initView looks up every view by id in the inflated
        // layout.
        initView();
    }

    /**
     * 初始化控件
     */
    private void initView() {
        pwdOldText = findViewById(R.id.pwd_setting_old_pwd);
        pwdEditText = findViewById(R.id.pwd_setting_et);
        pwdConfirmEditText = findViewById(R.id.pwd_setting_comfir_et);
        pwdOldShowIv = findViewById(R.id.iv_old_pwd_show);
        pwdNewShowIv = findViewById(R.id.iv_new_pwd_show);
        pwdNewComfirmShowIv = findViewById(R.id.iv_new_pwd_comfir_show);
        pwdExit = findViewById(R.id.tv_pwd_back);
        pwdBack = findViewById(R.id.tv_pwd_title);
        pwdOldErrTv = findViewById(R.id.pwd_old_pwd_err);
        pwdNewErrTv = findViewById(R.id.pwd_new_pwd_err);
        pwdNewComfirmErrTv = findViewById(R.id.pwd_new_pwd_comfir_err);
        pwdOldLinear = findViewById(R.id.old_pwd_linear);
        pwdNewLinear = findViewById(R.id.new_pwd_linear);
        pwdNewComfirmLinear = findViewById(R.id.new_pwd_comfir_linear);
        tvConfirm = findViewById(R.id.tv_confirm_pwd);
        // All click handlers go to this dialog; onClick tells them apart by view id.
        if(tvConfirm != null){
            tvConfirm.setOnClickListener(this);
            pwdOldShowIv.setOnClickListener(this);
            pwdNewShowIv.setOnClickListener(this);
            pwdNewComfirmShowIv.setOnClickListener(this);
            pwdExit.setOnClickListener(this);
            pwdBack.setOnClickListener(this);
        }

        // All three fields start masked with asterisks; setShowPassword switches a field between
        // masked and plain.
        pwdOldText.setTransformationMethod(AsteriskPasswordTransformationMethod.getInstance());
        pwdEditText.setTransformationMethod(AsteriskPasswordTransformationMethod.getInstance());
        pwdConfirmEditText.setTransformationMethod(AsteriskPasswordTransformationMethod.getInstance());
        // On focus the box turns blue. On blur, 8 or more characters is valid, an empty field also
        // sets the flag true but shows the error hint, and 1 to 7 characters clears the flag,
        // greys out the confirm button and shows a toast. For example "abc" fails, while
        // "abcdefgh" passes.
        pwdOldText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b) {
                    pwdOldLinear.setBackgroundResource(R.drawable.bg_stroke_blue);
                    pwdOldText.setTextColor(ContextCompat.getColor(getContext(), R.color.black));
                } else {
                    if (pwdOldText.getText().toString().length() >= 8) {
                        pwdOldLinear.setBackgroundResource(R.drawable.bg_stroke_black);
                        pwdOldText.setTextColor(ContextCompat.getColor(getContext(), R.color.text_blue));
                        pwdOldErrTv.setVisibility(View.INVISIBLE);
                        isOldPwdCorrect = true;
                        if (isOldPwdCorrect && isNewPwdCorrect && isNewPwdComfirmCorrect) {
                            tvConfirm.setBackgroundResource(R.drawable.btn_rect_radius_selector_blue);
                            tvConfirm.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
                            tvConfirm.setEnabled(true);
                        }
                    } else if (pwdOldText.getText().toString().length() == 0) {
                        pwdOldLinear.setBackgroundResource(R.drawable.bg_stroke_red);
                        pwdOldText.setTextColor(ContextCompat.getColor(getContext(), R.color.colorText));
                        pwdOldErrTv.setVisibility(View.VISIBLE);
                        isOldPwdCorrect = true;
                        if (isOldPwdCorrect && isNewPwdCorrect && isNewPwdComfirmCorrect) {
                            tvConfirm.setBackgroundResource(R.drawable.btn_rect_radius_selector_blue);
                            tvConfirm.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
                            tvConfirm.setEnabled(true);
                        }
                    } else {
                        pwdOldLinear.setBackgroundResource(R.drawable.bg_stroke_red);
                        pwdOldText.setTextColor(ContextCompat.getColor(getContext(), R.color.colorText));
                        pwdOldErrTv.setVisibility(View.VISIBLE);
                        isOldPwdCorrect = false;
                        tvConfirm.setBackgroundResource(R.drawable.btn_rect_radius_selector_black);
                        tvConfirm.setTextColor(ContextCompat.getColor(getContext(), androidx.appcompat.R.color.dim_foreground_material_dark));
                        tvConfirm.setEnabled(false);
                        ToastUtils.show(R.string.msg_pwd_error);
                    }
                }
            }
        });
        // On blur an empty field only shows the hint without changing the flag, and 1 to 7
        // characters disables the button but leaves the flag to the text watcher below, which has
        // already set it false.
        pwdEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b) {
                    pwdNewLinear.setBackgroundResource(R.drawable.bg_stroke_blue);
                    pwdEditText.setTextColor(ContextCompat.getColor(getContext(), R.color.black));
                } else {
                    if (pwdEditText.getText().toString().length() >= 8) {
                        pwdNewLinear.setBackgroundResource(R.drawable.bg_stroke_black);
                        pwdNewErrTv.setVisibility(View.INVISIBLE);
                        isNewPwdCorrect = true;
                        if (isOldPwdCorrect && isNewPwdCorrect && isNewPwdComfirmCorrect) {
                            tvConfirm.setEnabled(true);
                        }
                    } else if (pwdEditText.getText().toString().length() == 0) {
                        pwdNewErrTv.setVisibility(View.VISIBLE);
                    } else {
                        pwdNewLinear.setBackgroundResource(R.drawable.bg_stroke_red);
                        pwdNewErrTv.setVisibility(View.VISIBLE);
                        tvConfirm.setEnabled(false);
                        ToastUtils.show(R.string.msg_pwd_error);

                    }
                }
            }
        });
        // Re-checks the length on every edit so isNewPwdCorrect follows the text live; deleting
        // the last character of "12345678" drops it to 7, clears the flag and greys out the
        // button.
        pwdEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (pwdEditText.getText().toString().length() >= 8) {
                    pwdNewLinear.setBackgroundResource(R.drawable.bg_stroke_black);
                    pwdEditText.setTextColor(ContextCompat.getColor(getContext(), R.color.text_blue));
                    isNewPwdCorrect = true;
                    if (isOldPwdCorrect && isNewPwdCorrect && isNewPwdComfirmCorrect) {
                        tvConfirm.setBackgroundResource(R.drawable.btn_rect_radius_selector_blue);
                        tvConfirm.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
                        tvConfirm.setEnabled(true);
                    }
                } else {
                    pwdNewLinear.setBackgroundResource(R.drawable.bg_stroke_red);
                    pwdEditText.setTextColor(ContextCompat.getColor(getContext(), R.color.colorText));
                    isNewPwdCorrect = false;
                    tvConfirm.setBackgroundResource(R.drawable.btn_rect_radius_selector_black);
                    tvConfirm.setTextColor(ContextCompat.getColor(getContext(), androidx.appcompat.R.color.dim_foreground_material_dark));
                    tvConfirm.setEnabled(false);
                }
            }
        });
        // Same rules as the new-password field, except that a short entry here also clears its
        // flag explicitly.
        pwdConfirmEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b) {
                    pwdNewComfirmLinear.setBackgroundResource(R.drawable.bg_stroke_blue);
                    pwdConfirmEditText.setTextColor(ContextCompat.getColor(getContext(), R.color.black));
                } else {
                    if (pwdConfirmEditText.getText().toString().length() >= 8) {
                        pwdNewComfirmLinear.setBackgroundResource(R.drawable.bg_stroke_black);
                        pwdNewComfirmErrTv.setVisibility(View.INVISIBLE);
                        isNewPwdComfirmCorrect = true;
                        if (isOldPwdCorrect && isNewPwdCorrect && isNewPwdComfirmCorrect) {
                            tvConfirm.setEnabled(true);
                        }
                    } else if (pwdConfirmEditText.getText().toString().length() == 0) {
                        pwdNewComfirmErrTv.setVisibility(View.VISIBLE);
                    } else {
                        pwdNewComfirmLinear.setBackgroundResource(R.drawable.bg_stroke_red);
                        pwdNewComfirmErrTv.setVisibility(View.VISIBLE);
                        isNewPwdComfirmCorrect = false;
                        tvConfirm.setEnabled(false);
                        ToastUtils.show(R.string.msg_pwd_error);
                    }
                }
            }
        });
        // Checks only the length of the repeated password; whether it equals the new one is
        // decided in onClick when confirm is pressed.
        pwdConfirmEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (pwdConfirmEditText.getText().toString().length() >= 8) {
                    pwdNewComfirmLinear.setBackgroundResource(R.drawable.bg_stroke_black);
                    pwdConfirmEditText.setTextColor(ContextCompat.getColor(getContext(), R.color.text_blue));
                    isNewPwdComfirmCorrect = true;
                    if (isOldPwdCorrect && isNewPwdCorrect && isNewPwdComfirmCorrect) {
                        tvConfirm.setBackgroundResource(R.drawable.btn_rect_radius_selector_blue);
                        tvConfirm.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
                        tvConfirm.setEnabled(true);
                    }
                } else {
                    pwdNewComfirmLinear.setBackgroundResource(R.drawable.bg_stroke_red);
                    pwdConfirmEditText.setTextColor(ContextCompat.getColor(getContext(), R.color.colorText));
                    isNewPwdComfirmCorrect = false;
                    tvConfirm.setBackgroundResource(R.drawable.btn_rect_radius_selector_black);
                    tvConfirm.setTextColor(ContextCompat.getColor(getContext(), androidx.appcompat.R.color.dim_foreground_material_dark));
                    tvConfirm.setEnabled(false);
                }
            }
        });
        // Prefilled text is never blurred by the user, so the flag is set here directly.
        if (!isInputOldPwd) {//不需要输入旧密码时自动填入当前密码
            pwdOldText.setText(currentPwd, TextView.BufferType.NORMAL);
            isOldPwdCorrect = true;
        }
        if (isExitEnable) {//是否显示退出按钮
            pwdExit.setVisibility(View.VISIBLE);
        } else {
            pwdExit.setVisibility(View.INVISIBLE);
        }
        // The button starts disabled and is enabled only by the listeners above once the flags
        // allow it.
        tvConfirm.setEnabled(false);

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_old_pwd_show:
                setShowPassword(pwdOldShowIv, pwdOldText);
                break;
            case R.id.iv_new_pwd_show:
                setShowPassword(pwdNewShowIv, pwdEditText);
                break;
            case R.id.iv_new_pwd_comfir_show:
                setShowPassword(pwdNewComfirmShowIv, pwdConfirmEditText);
                break;
            // Validation order: both fields empty, then equality of the two entries, then
            // difference from the stored password, then a minimum length of 8.
            case R.id.tv_confirm_pwd:
                String newPwd = pwdEditText.getText().toString();
                String newComfirmPwd = pwdConfirmEditText.getText().toString();

                // With both fields empty and a stored password present, the flow continues, and
                // handlePasswordEffect sends the empty new-password text.
                if (newPwd.length() == 0 && newComfirmPwd.length() == 0) { //都为空的情况
                    if (TextUtils.isEmpty(currentPwd)) {
                        ToastUtils.show(R.string.new_and_old_pwd_consistent);
                    } else {
                        setEffectImmediately();
                    }
                } else {
                    if (newPwd.equals(newComfirmPwd)) {   //新密码跟确认密码相等
                        // Rejects a new password equal to the stored one. With stored "abcd1234",
                        // entering "abcd1234" twice shows the consistency toast, while "abc" twice
                        // shows the length toast.
                        if (!(currentPwd != null && currentPwd.equals(newPwd))) {
                            if(newPwd.length() >= 8){
                                //没有之前的密码或者之前的密码和新密码不同
                                setEffectImmediately();
                            }else {
                                ToastUtils.show(R.string.pwd_lenth_limits);
                            }

                        } else {
                            ToastUtils.show(R.string.new_and_old_pwd_consistent);
                        }
                    } else {
                        ToastUtils.show(R.string.pwd_check_fail);
                    }
                }

                break;
            case R.id.tv_pwd_back:
                dismiss();
                break;
            // The first tap seeds lastClickTime so its gap is 0. Each tap within 300 ms of the
            // previous one raises testTime, and the fifth such tap makes it 5, which is above 4,
            // so the exit button appears. A slower tap resets the count to 0.
            case R.id.tv_pwd_title:// 快速连点5次显示退出按钮
                long curClickTime = System.currentTimeMillis();
                if (lastClickTime == 0) {
                    lastClickTime = curClickTime;
                }
                if (curClickTime - lastClickTime <= 300) {
                    if (++testTime > 4) {
                        pwdExit.setVisibility(View.VISIBLE);
                    }
                } else {
                    testTime = 0;
                }
                // Updated on every tap so each gap is measured from the previous tap, not from the
                // first one.
                lastClickTime = curClickTime;
                break;
        }

    }

    /**
     * The current mode is judged by comparing the input type with exactly
     * TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, so the first tap on a field from the layout shows its
     * text. The eye icon changes together with the mode.
     */
    private void setShowPassword(ImageView imageView, EditText mEditText) {
        if (mEditText.getInputType() != InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD) {
            imageView.setImageResource(R.mipmap.btn_pwd_eye_show);
            mEditText.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            mEditText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            // Moves the cursor to the end of the text after the input type and transformation are
            // replaced.
            mEditText.setSelection(mEditText.getText().toString().length());
        } else {
            imageView.setImageResource(R.mipmap.btn_pwd_eye);
            // Restores the text class plus the password variation, so the next tap sees a type
            // that differs from the visible one and shows the text again.
            mEditText.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
            mEditText.setTransformationMethod(AsteriskPasswordTransformationMethod.getInstance());
            mEditText.setSelection(mEditText.getText().toString().length());
        }
    }

    /**
     * 立即生效
     */
    private void setEffectImmediately() {
        // The old-password entry is trimmed before it is compared, so surrounding spaces typed by
        // the user do not cause a mismatch.
        String pwd = pwdOldText.getText().toString().trim();
        if (checkPassword(currentPwd, pwd)) {
            handlePasswordEffect(true);
        } else {
            Dbug.e(TAG, "Error: current pwd does not match input password");
            ToastUtils.show(R.string.input_pld_pws_error);
        }
    }

    /**
     * True when both values are empty, or when the input is non-empty and equals the stored value.
     * Stored "" with input "" gives true; stored "pass1234" with input "" gives false.
     */
    private boolean checkPassword(String old_pwd, String pwd) {
        return (TextUtils.isEmpty(pwd) && TextUtils.isEmpty(old_pwd)) || (!TextUtils.isEmpty(pwd) && pwd.equals(old_pwd));
    }

    /**
     * Sends the stored SSID and the trimmed new password; the result arrives later in onResponse,
     * where 1 is treated as success.
     */
    private void handlePasswordEffect(final boolean immediately) {
        final String password = pwdEditText.getText().toString().trim();
        ClientManager.getClient().tryToSetApAccount(currentSsid, password, immediately, new SendResponse() {
            @Override
            public void onResponse(Integer integer) {
                int errId;
                if (integer.intValue() == 1) {
                    // Success path for immediate changes: it announces the new account by
                    // broadcast, drops the preference entry keyed by the SSID and marks the
                    // application as having changed its password before closing.
                    isChanged = true;
                    if (immediately) {
                        MainApplication.getApplication().sendBroadcast(new Intent("com.jieli.dv.running2_account_change"));
                        PreferencesHelper.remove(MainApplication.getApplication(), currentSsid);
                        MainApplication.getApplication().isChangePwd = true;
                        if (waitingDialog != null && waitingDialog.isShowing()) {
                            waitingDialog.dismiss();
                        }
                        dismiss();
                    } else {
                        dismiss();
                    }
                } else {
                    // On any other response the dialog stays open so the user can retry, and a
                    // failure toast is shown.
                    if (immediately) {
                        if (waitingDialog != null && waitingDialog.isShowing()) {
                            waitingDialog.dismiss();
                        }
                    }
                    errId = R.string.setting_failed;
                    ToastUtils.show(errId);
                }
            }
        });
    }

    @Override
    public void show() {
        super.show();
        // Runs after super.show() because the views are created in onCreate during the first show;
        // it refills the field from the value read at creation each time the dialog is shown.
        if (!isInputOldPwd) {//不需要输入旧密码时自动填入当前密码
            pwdOldText.setText(currentPwd, TextView.BufferType.NORMAL);
        }
    }

    @Override
    public void dismiss() {
        // Only delegates to Dialog.dismiss; the exit button and the success callback both end
        // here.
        super.dismiss();
    }
}
