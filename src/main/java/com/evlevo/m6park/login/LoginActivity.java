/*
 * Login screen that checks the typed user name and password, hides the keyboard, and hands both
 * with the device id to a LoginAccesser that reports back through update. A true result marks the
 * activity RESULT_OK, broadcasts a login-ok intent, toasts a greeting with the stored user name
 * and closes the screen, while false shows a failure toast. The register link opens RegistActivity
 * and the back arrow closes this screen.
 */
package com.evlevo.m6park.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evlevo.m6park.BaseActivity;
import com.evlevo.m6park.COM;
import com.evlevo.m6park.R;
import com.evlevo.m6park.Settings;
import com.evlevo.m6park.ToastAPI;
import com.evlevo.m6park.accesser.LoginAccesser;
import com.evlevo.m6park.utils.DialogAPI;

import java.util.Observable;

public class LoginActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Holds this activity itself, set in onCreate, and is passed wherever a Context or Activity is
     * needed.
     */
    Activity context;
    EditText uname;
    EditText password;
    Button login;
    TextView regist;
    LinearLayout back;
    /**
     * Accesser for the latest login attempt; null until the first valid tap on the login button.
     */
    LoginAccesser mAccesser;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        // The lookups in initView find nothing unless layout_login is already in place, and this
        // class sets it only in initContentView, so initView must run after super.onCreate.
        initView();
    }

    public void initView() {
        login = (Button) findViewById(R.id.button3);
        uname = (EditText) findViewById(R.id.uname);
        password = (EditText) findViewById(R.id.password);
        regist = (TextView) findViewById(R.id.login_regist);
        back = (LinearLayout) findViewById(R.id.layoutArrowback);
        back.setOnClickListener(this);
        regist.setOnClickListener(this);
        login.setOnClickListener(this);
    }

    @Override
    public int initContentView() {
        setContentView(R.layout.layout_login);
        return 0;
    }

    @Override
    public void initParams() {

    }

    /**
     * Does nothing when context is null; otherwise opens this screen with no extras.
     */
    public static void startActivity(Context context) {
        if (context != null) {
            Intent intent = new Intent(context, LoginActivity.class);
            context.startActivity(intent);
        }

    }

    @Override
    public void update(Observable observable, Object data) {
        // The dialog is hidden for any notification before the payload is checked, so a null or
        // non-Boolean payload still dismisses it and is otherwise ignored.
        DialogAPI.hideProgressDialog();
        if (data != null && data instanceof Boolean) {
            Boolean result = (Boolean) data;
            if (result) {
                // The result is set before finish so the caller receives RESULT_OK, and loginOK
                // runs before finish while the activity can still broadcast and toast.
                setResult(RESULT_OK);
                loginOK();
                finish();
            } else {
                ToastAPI.showShort(context, R.string.Login_failed);
            }
        }
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.layoutArrowback:
                finish();
                break;
            case R.id.button3:
                String name = uname.getText().toString();
                String psw = password.getText().toString();
                // Spaces are removed anywhere in the name, e.g. " a b " becomes "ab"; the password
                // is used exactly as typed, so a password of only spaces passes the empty check.
                name = name.replace(" ", "");

                // trim also strips tabs and other control characters, so a name made only of those
                // is rejected as empty too.
                if (name.trim().equals("")) {
                    ToastAPI.showShort(context, R.string.login_toast1);
                    return;
                } else if (psw.equals("")) {
                    ToastAPI.showShort(context, R.string.login_toast2);
                    return;
                }
                // The keyboard is closed before the progress dialog appears, using the password
                // field's window token.
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(password.getWindowToken(), 0);

                // An earlier accesser is cancelled before the field is replaced, so a second tap
                // does not leave the previous one running.
                if (mAccesser != null) {
                    mAccesser.cancel();
                }

                mAccesser = new LoginAccesser();
                mAccesser.addObserver(this);
                // The dialog is shown before start so it is already up when update can hide it.
                DialogAPI.ProgressDialog(context, context, 0, true);
                mAccesser.start(context, name, psw, COM.getDeviceIdAll(context));
                break;
            case R.id.login_regist:
                RegistActivity.startActivity(context);
                break;

            default:
                break;
        }

    }

    public void loginOK() {
        if (context != null) {
            Intent intent = new Intent("M6PARK_BROADCAST_LOGIN_OK");
            sendBroadcast(intent);

            // The greeting reads the user name from Settings rather than the typed text, so it
            // shows whatever is stored under KEY_USERNAME at this moment.
            String toast = getResources().getString(R.string.tablogin_taost);
            ToastAPI.showShort(this, Settings.getInstance().getString(Settings.KEY_USERNAME) + toast);
        }
    }

}
