/*
 * Registration screen that checks the user name and the two password entries locally and, only
 * when every check passes, sends the name, password and device id to a RegistAccesser. Checks run
 * in a fixed order and the first failure shows its own toast and stops: name byte length, allowed
 * characters, leading digit, password length, then password match. Results come back through
 * update, which only dismisses the progress dialog.
 */
package com.evlevo.m6park.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.evlevo.m6park.BaseActivity;
import com.evlevo.m6park.COM;
import com.evlevo.m6park.R;
import com.evlevo.m6park.ToastAPI;
import com.evlevo.m6park.accesser.RegistAccesser;
import com.evlevo.m6park.utils.DialogAPI;

import java.io.UnsupportedEncodingException;
import java.util.Observable;

public class RegistActivity extends BaseActivity implements View.OnClickListener {
    Activity context;
    EditText user_name;
    EditText psw_1;
    EditText psw_2;
    EditText email;
    Button register_btn;
    /**
     * Accesser for the most recent registration request; replaced on each valid tap.
     */
    RegistAccesser mAccesser;
    LinearLayout back;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        // initView depends on layout_regist having been set through initContentView before this
        // call, or its lookups find nothing.
        initView();
    }

    public void initView() {
        user_name = (EditText) findViewById(R.id.uname);
        register_btn = (Button) findViewById(R.id.regist_btn);
        psw_1 = (EditText) findViewById(R.id.regist_password);
        psw_2 = (EditText) findViewById(R.id.regist_password1);
        email = (EditText) findViewById(R.id.email);
        back = (LinearLayout) findViewById(R.id.layoutArrowback);
        back.setOnClickListener(this);
        register_btn.setOnClickListener(this);
    }

    @Override
    public int initContentView() {
        setContentView(R.layout.layout_regist);
        return 0;
    }

    /**
     * Does nothing when context is null; otherwise opens this screen with no extras.
     */
    public static void startActivity(Context context) {
        if (context != null) {
            Intent intent = new Intent(context, RegistActivity.class);
            context.startActivity(intent);
        }

    }

    @Override
    public void initParams() {

    }

    @Override
    public void update(Observable observable, Object data) {
        // Whatever the accesser reports, only the progress dialog is closed here and the screen
        // stays open.
        DialogAPI.hideProgressDialog();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.layoutArrowback:
                finish();
                break;
            case R.id.regist_btn:
                // Spaces are stripped before measuring and matching, so "ab cd" is checked as
                // "abcd".
                String un = user_name.getText().toString().replace(" ", "");
                // user name length is measured in GBK bytes
                int bytes = 0;
                try {
                    // Letters, digits and underscore take one GBK byte and CJK characters two, so
                    // "abcd" and a two-character Chinese name both give 4 and pass, while "abc"
                    // gives 3 and fails.
                    bytes = un.getBytes("GBK").length;
                } catch (UnsupportedEncodingException e) {
                    // If GBK were unsupported, bytes stays 0 and the range check below rejects
                    // every name.
                    e.printStackTrace();
                }
                String password = psw_1.getText().toString();
                String password1 = psw_2.getText().toString();
                // The accepted range is 4 to 20 bytes inclusive, e.g. at most 20 Latin characters
                // or 10 CJK characters.
                if (!(bytes >= 4 && bytes <= 20)) {
                    ToastAPI.showShort(context, R.string.Register_toast3);
                    return;
                }
                // Allows only ASCII letters, digits, underscore and CJK ideographs from U+4E00 to
                // U+9FA5; any other character, such as a hyphen, fails.
                if (!un.matches("^[a-zA-Z0-9_\u4e00-\u9fa5]+$")) {
                    ToastAPI.showShort(context, R.string.Register_toast1);
                    return;
                } else if (un.matches("^[0-9].*")) {
                    ToastAPI.showShort(context, R.string.Register_toast2);
                    return;
                }
                // Length counts chars, not bytes, and only the first field is measured; the second
                // must equal it exactly, with no trimming.
                if (password.length() < 6) {
                    ToastAPI.showShort(context, R.string.Register_toast4);
                    return;
                } else if (!password.equals(password1)) {
                    ToastAPI.showShort(context, R.string.Register_toast5);
                    return;
                }


                // The name and password are read again from the fields; they equal un and password
                // because the same stripping is applied.
                String name = user_name.getText().toString().replace(" ", "");
                String psw = psw_1.getText().toString();

                if (mAccesser != null) {
                    mAccesser.cancel();
                }
                mAccesser = new RegistAccesser();
                mAccesser.addObserver(this);
                DialogAPI.ProgressDialog(context, context, 0, false);
                mAccesser.start(name, psw, COM.getDeviceIdAll(context));
                break;

            default:
                break;
        }
    }

}
