/*
 * Shows one message passed in through intent extras, and reports RESULT_OK when the user backs
 * out, which the list screen uses as its cue to redraw.
 */
package com.soldezo.message;

import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.KeyEvent;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;

public class ContentActivity extends AppCompatActivity {
    private AppCompatTextView title, date, time, content;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_content);
        init();
        setText();
    }

    private void init() {
        title = findViewById(R.id.title);
        date = findViewById(R.id.date);
        time = findViewById(R.id.time);
        content = findViewById(R.id.content);
        // Lets long message text scroll inside the view itself.
        content.setMovementMethod(new ScrollingMovementMethod());
    }

    private void setText() {
        Bundle bundle = getIntent().getExtras();
        // With no extras, every field keeps its layout default.
        if (bundle == null) return;
        title.setText(bundle.getString("title"));
        date.setText(bundle.getString("date"));
        time.setText(bundle.getString("time"));
        content.setText(bundle.getString("content"));
    }
    //當按下返回鍵，回傳RESULT_OK
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the back key is intercepted; other keys go to the default handling.
        if(keyCode == KeyEvent.KEYCODE_BACK){
            setResult(RESULT_OK);
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
