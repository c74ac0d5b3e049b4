/*
 * Screen where the user types a four-character verification code, which is sent with the phone
 * number and device string saved by MySave. Pressing go checks the network first, then the length,
 * and calls verify only for exactly four characters. A true reply marks the user logged in, opens
 * MainActivity and finishes with RESULT_OK. The verify button finishes at once; regain finishes
 * only after its confirmation dialog is accepted.
 */
package com.soldezo.message;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageView;

import java.util.HashMap;
import java.util.Objects;

public class VerifyActivity extends AppCompatActivity {
    /**
     * Holds this activity as a Context for the lambdas below.
     */
    private final AppCompatActivity activity = this;
    private AppCompatEditText code;
    private AppCompatImageView verify;
    private AppCompatImageView regain;
    private AppCompatImageView go;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify);

        init();
        verify.setOnClickListener(v -> finish());
        regain.setOnClickListener(v -> {
            MyTool.showDialog(activity, R.string.sure_regain_validate, VerifyActivity.this::finish);
        });
        go.setOnClickListener(v -> {
            // requireNonNull throws if the field has no Editable; length counts chars, so any four
            // characters pass.
            int codeLength = Objects.requireNonNull(code.getText()).toString().length();
            // Network is checked before length, so offline even an empty code shows the network
            // error; online, "12345" shows code_4 and "1234" goes to verify.
            if (MyTool.checkNetwork(activity)) {
                if (codeLength == 0)
                    MyTool.showToast(activity, R.string.code_empty);
                else if (codeLength != 4)
                    MyTool.showToast(activity, R.string.code_4);
                else
                    verify();
            } else {
                MyTool.showToast(activity, R.string.network_error);
            }
        });
    }

    private void init() {
        code = findViewById(R.id.code);
        AppCompatImageView title = findViewById(R.id.title);
        AppCompatImageView intro = findViewById(R.id.intro);
        verify = findViewById(R.id.verify);
        regain = findViewById(R.id.regain);
        go = findViewById(R.id.go);

        // English images replace the layout's defaults for every non-Chinese locale; Chinese
        // locales keep the defaults.
        if (MyTool.isNotZh(activity)) {
            title.setImageResource(R.mipmap.verify_title_en);
            intro.setImageResource(R.mipmap.verify_txt_en);
            verify.setImageResource(R.mipmap.verify_step2_en);
            regain.setImageResource(R.mipmap.verify_reget_en);
        }
    }

    private void verify() {
        HashMap<String, String> map = new HashMap<>();
        map.put("validatecode", Objects.requireNonNull(code.getText()).toString());
        map.put("phone", MySave.getLoginNum(activity));
        map.put("deicetoken", MySave.getLoginDevice(activity));
        MyApi verify = new MyApi(activity, Config.codePut, map, true, result -> {
            // Login state is saved before MainActivity starts; any reply other than "true" leaves
            // the user on this screen with an error toast.
            if (Boolean.parseBoolean(result)) {
                MySave.setLoginState(activity);
                startActivity(new Intent(activity, MainActivity.class));
                setResult(RESULT_OK);
                finish();
            } else {
                MyTool.showToast(activity, R.string.validate_error);
            }
        });
        verify.start();
    }
}
