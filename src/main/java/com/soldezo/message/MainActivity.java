/*
 * Message list screen backed by the local SQLite table. On start it asks the server for new
 * messages, inserts them into the table, and reloads the whole list from the table in date-time
 * order, so smsList mirrors the table after each fetch. A broadcast named update, sent when a push
 * message arrives, repeats the fetch. Tapping an item opens its detail and marks it read, a long
 * press deletes it after confirmation, and the menu leads to settings, delete-all and the info
 * page.
 */
package com.soldezo.message;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.util.Log;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;

public class MainActivity extends AppCompatActivity {

    private final static String TAG = "MainActivity";
    /**
     * The adapter holds this same list instance, so it must be cleared and refilled in place,
     * never reassigned.
     */
    private List<Sms> smsList = new ArrayList<>();
    private final AppCompatActivity activity = this;
    private FreiAdapter mAdapter;
    private SwipeRefreshLayout swiper;
    private JSONArray array;
    private RecyclerView recyclerView;
    /**
     * Created in onCreate and closed in onDestroy; close only releases connections, and the helper
     * opens a new one on the next get call.
     */
    private DBHelper DH = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        openDB();
        init();
        // The fetch is asynchronous; its callback later inserts rows and reloads smsList.
        appGet(false);
        swiper = findViewById(R.id.swiper);
        swiper.setOnRefreshListener(() -> {
                  swiper.setRefreshing(false);
        });
        //RecyclerView
        recyclerView =  findViewById(R.id.rv_list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this,RecyclerView.VERTICAL,false);
        //有固定的size,設定為固定增加改變item優化效能
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        mAdapter = new FreiAdapter(smsList);
        //從底部開始
        layoutManager.setStackFromEnd(true);
        recyclerView.setAdapter(mAdapter);
        queryDB();
        closeDB();
        for (Sms e : smsList) {
            Log.d("TEST",e.toString());
        }
        mAdapter.notifyDataSetChanged();
        //RecycleView點擊
        mAdapter.setOnItemClickListener((view, position) -> {
            Intent intent = new Intent(view.getContext(),ContentActivity.class);
            Sms sms = smsList.get(position);
            int id = sms.get_id();
            intent.putExtra("title",sms.get_title());
            intent.putExtra("content",sms.get_content());
            intent.putExtra("date",sms.get_date());
            intent.putExtra("time",sms.get_time());
            intent.putExtra("read",sms.get_read());
            startActivityForResult(intent,87);
            //更新資料庫已讀狀態
            smsList.get(position).set_read("已讀");
            SQLiteDatabase db = DH.getWritableDatabase();
            db.execSQL("UPDATE SmsList SET _READ = '已讀' WHERE _id = " + id);
        });
        mAdapter.setOnItemLongClickListener((view, position) -> {
            int id = smsList.get(position).get_id();
            //dialog選項
            AlertDialog.Builder builder=new AlertDialog.Builder(this);
            builder.setMessage(R.string.delete_one)
                    .setPositiveButton("確定",(dialog, which) -> {
                        SQLiteDatabase db = DH.getWritableDatabase();
                        db.execSQL("DELETE FROM SmsList WHERE _id = " + id);
                        db.close();
                        // The row is removed from the table by its id and from the list by the
                        // position captured at long press.
                        smsList.remove(position);
                        mAdapter.notifyDataSetChanged();
                    })
                    .setNegativeButton("取消",(dialog, which) -> {})
                    .show();
        });
    }
    private void openDB() {
        DH = new DBHelper(this, DBHelper._DBName, null, DBHelper._DBVersion);
        Log.d("TEST",DH.getDatabaseName()+"資料庫open");
    }
    private void closeDB(){
        DH.close();
    }
    //查詢資料庫，依 _DATETIME 排序
    private void queryDB() {
        try {
            SQLiteDatabase db = DH.getReadableDatabase();
            // Index 3, the combined date-time column, is read only for sorting; the constructor
            // below takes the other columns by position.
            Cursor cur =  db.rawQuery("SELECT * FROM SmsList ORDER BY _DATETIME ;", null);
            // Clearing before the loop makes this a full reload, so items added elsewhere are
            // replaced by what the table holds.
            smsList.clear();
            while (cur.moveToNext()){
                Sms sms = new Sms(cur.getInt(0), cur.getString(1),
                        cur.getString(2),cur.getString(4), cur.getString(5),cur.getString(6));
                smsList.add(sms);
            }
            Log.d("TEST",smsList.toString());
            cur.close();
            db.close();
        }
        catch (SQLiteException e){
            e.printStackTrace();
        }
    }

    private void init() {
        RelativeLayout layout = findViewById(R.id.layout);
        //更換背景
        if(MyTool.isNotZh(activity)){
            layout.setBackgroundResource(R.mipmap.main_bg_en);
        }
        AppCompatButton menu = findViewById(R.id.menu);
        menu.setOnClickListener(v ->
            new AlertDialog.Builder(activity)
                    .setItems(R.array.menu,(dialog, which) -> {
                        switch (which){
                            //設定
                            case 0:
                                // Request 56: settings returning RESULT_OK is treated as logout in
                                // onActivityResult.
                                startActivityForResult(new Intent(activity,SettingActivity.class),56);
                                break;
                            case 1:
                                //點到刪除所有訊息
                                MyTool.showDialog(activity,R.string.sure_delete_all,
                                        () -> {
                                    smsList.clear();
                                    SQLiteDatabase db = DH.getWritableDatabase();
                                    db.execSQL("DELETE FROM SmsList");
                                    db.close();
                                    mAdapter.notifyDataSetChanged();
                                });
                                break;
                            case 2:
                                //資訊頁面
                                startActivity(new Intent(activity, InfoActivity.class));
                                break;
                            default:
                                break;
                        }
                    }).show()
        );
        IntentFilter intentFilter = new IntentFilter("update");
        // Registered here and unregistered in onDestroy, so pushes refresh the list only while
        // this activity exists.
        registerReceiver(myBroadcastReceiver,intentFilter);
    }

    private void appGet(boolean received){
        HashMap<String,String> hashMap = new HashMap<>();
        hashMap.put("phone",MySave.getLoginNum(activity));
        // The value is the push token stored by the messaging service.
        hashMap.put("deicetoken",MySave.getLoginDevice(activity));

        MyApi myApi = new MyApi(activity,Config.appGet+"?issort=1",hashMap,false,
                result -> {
                    Log.d("TEST","result="+result);
                    // Reply format: a count, then six pipe-separated fields per message, of which
                    // field 1 is date, 2 time, 5 title and 6 content, while 3 and 4 are not read.
                    // A reply without a pipe is ignored.
                    if(result.contains("|")){
                        String text =result.substring(result.indexOf("|")+1);
                        // The -1 limit keeps trailing empty fields, so an empty last content still
                        // counts toward the six.
                        String array[]=text.split("\\|", -1);
                        //取得新訊數量
                        text = result.substring(0,result.indexOf("|"));
                        int smsCount;
                        try {
                            smsCount = Integer.parseInt(text);
                        } catch (NumberFormatException e) {
                            Log.w(TAG, "invalid message count: " + text);
                            return;
                        }
                        //每則訊息佔6欄，數量不可超過實際回傳的欄位
                        smsCount = Math.min(smsCount, array.length / 6);
                        for (int i = 1; i <= smsCount; i++) {
                            // Message i occupies the block starting at i*6-6; for i = 2 the date
                            // is at 6, time 7, title 10 and content 11.
                            String title = array[i*6-2];
                            String content = array[i*6-1];
                            String date = array[i*6-6];
                            String time = array[i*6-5];
                            // Read state starts as an empty string, not the text written when a
                            // message is opened.
                            Sms sms = new Sms(0,title,content,date,time,"");
                            SQLiteDatabase db = DH.getWritableDatabase();
                            ContentValues values = new ContentValues();
                            values.put("_TITLE",sms.get_title());
                            values.put("_CONTENT",sms.get_content());
                            values.put("_DATETIME",sms.get_date()+" "+sms.get_time());
                            values.put("_DATE",sms.get_date());
                            values.put("_TIME",sms.get_time());
                            values.put("_READ",sms.get_read());
                            db.insert("SmsList", null, values);
                            Log.d("TEST", "新訊息 存資料庫");
                            smsList.add(sms);
                        }
                        // The reload replaces the items just appended with the table contents in
                        // date order.
                        queryDB();
                        mAdapter.notifyDataSetChanged();
                        // Scrolls to the last item, which is the newest.
                        recyclerView.scrollToPosition(mAdapter.getItemCount()-1);
                    }

        });
        myApi.start();

    }
    //監聽 有新訊息更新介面
    private final BroadcastReceiver myBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            appGet(true);
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK) return;
        switch (requestCode){
            // Logout: return to the login screen and close this one.
            case 56:
                //登出
                startActivity(new Intent(activity,LoginActivity.class));
                finish();
                break;
            case 87:
                //更新列表
                mAdapter.notifyDataSetChanged();
                break;
            default:break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in init().
        unregisterReceiver(myBroadcastReceiver);
        closeDB();
    }
}
