/*
 * Phone-number login screen. If a login is already saved, it jumps straight to the message list;
 * otherwise the user picks a region, enters a number, and the number is checked against the
 * server. A positive answer stores the number and opens the verification screen with request code
 * 87, and a successful result from that screen closes this one. The entered number is saved on
 * every pause and restored on the next start.
 */
package com.soldezo.message;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatSpinner;

import java.util.HashMap;
import java.util.Locale;
import java.util.Objects;

public class LoginActivity extends AppCompatActivity {
    private final AppCompatActivity activity = this;
    private AppCompatImageView verify,next;
    private AppCompatSpinner spinner;
    private AppCompatEditText phone;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Checked before setContentView, so a logged-in user never sees this layout.
        if (MySave.getLoginState(activity)) {
            startActivity(new Intent(activity, MainActivity.class));
            finish();
            return;
        }
        setContentView(R.layout.activity_login);
        Log.d("TEST", "是最新版");
        init();
        setSpinner();
        setNext();
        // The step-one image skips the server check and opens verification directly, under the
        // same request code.
        verify.setOnClickListener(view ->
                startActivityForResult(new Intent(activity,VerifyActivity.class),87));
    }

    private void init() {
        AppCompatImageView title = findViewById(R.id.title);
        AppCompatImageView intro = findViewById(R.id.intro);
        phone = findViewById(R.id.phone);
        verify = findViewById(R.id.verify);
        spinner = findViewById(R.id.spinner);
        next = findViewById(R.id.next);

        //依語系更換圖片
        if(MyTool.isNotZh(activity)) {
            title.setImageResource(R.mipmap.login_title_en);
            intro.setImageResource(R.mipmap.login_txt_en);
            verify.setImageResource(R.mipmap.login_step1_en);
        }

        // Restores whatever was typed last time, which onPause saves even if login never finished.
        phone.setText(MySave.getLoginNum(activity));
    }

    private void setSpinner() {
        ArrayAdapter adapter = new ArrayAdapter<>
                (activity,android.R.layout.simple_spinner_item,getResources().getStringArray(R.array.region));
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the Taiwan entry; every other position counts as a foreign region
                // here and in login().
                if(position ==0) {
                    phone.setHint(R.string.tw_phone_hint);
                }else{
                    phone.setHint(R.string.other_phone_hint);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
        //手機語系為中文，預設選台灣
        if(MyTool.getLocale(activity).contains(Locale.TRADITIONAL_CHINESE.toString())) {
            spinner.setSelection(0);
        }else {
            spinner.setSelection(1);
        }
    }
    /**
     * 下一步按鍵顏色變化
     */
    private void setNext(){
        // Swaps to the pressed image on touch down and restores the normal image on release.
        next.setOnTouchListener((v, event) -> {
            switch (event.getAction()) {
                case(MotionEvent.ACTION_DOWN):
                    next.setImageResource(R.mipmap.login_next2);
                    break;
                case(MotionEvent.ACTION_UP):
                    next.setImageResource(R.mipmap.login_next);
                    break;
            }
            // Returning false leaves the event unconsumed, so the click listener below still
            // fires.
            return false;
        });
        next.setOnClickListener(v -> {
            // Checks run in order: network, empty, ten-digit length for Taiwan only, then digits
            // only. For example, a nine-digit Taiwan number stops at the length toast, while nine
            // digits for another region goes on to login.
            int num = Objects.requireNonNull(phone.getText()).toString().length();
            if(MyTool.checkNetwork(activity)) {
                if (num==0) {
                    MyTool.showToast(activity,R.string.phone_empty);
                }
                //台灣手機是10位，國外手機位數不一致不做判斷
                else if((spinner.getSelectedItemPosition() == 0)&& num!=10){
                    MyTool.showToast(activity,R.string.phone_10);
                }
                //手機只能數字
                else if(TextUtils.isDigitsOnly(phone.getText().toString())){
                    login();
                }else {
                    MyTool.showToast(activity,R.string.only_number);
                }
            }else {
                MyTool.showToast(activity,R.string.network_error);
            }

        });
    }
    private void login() {
        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("phone",Objects.requireNonNull(phone.getText()).toString());
        hashMap.put("device",getString(R.string.android));
        // Region is sent as tw for position 0 and ot otherwise.
        hashMap.put("region",spinner.getSelectedItemPosition() == 0 ? "tw":"ot");

        MyApi api = new MyApi(activity, Config.codeGet, hashMap,true,
                result -> {
                    //回傳true表示已加入會員
                    if(Boolean.parseBoolean(result)) {
                        MySave.setLoginNum(activity ,phone.getText().toString());
                        startActivityForResult(new Intent(activity,VerifyActivity.class),87);
                    }else {
                        // 無此手機，請確認是否輸入錯誤
                        MyTool.showToast(activity,R.string.phone_error);
                    }
                });
        api.start();
    }
    @Override
    protected void onPause() {
        super.onPause();
        MySave.setLoginNum(activity ,Objects.requireNonNull(phone.getText()).toString());
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any non-OK result, from any request code, shows the failure toast.
        if(resultCode != RESULT_OK) {
            MyTool.showToast(this,R.string.fail);
        }else {
            if (requestCode == 87) {
                finish();
            }
        }
    }

}
