/*
 * Robolectric tests of the message list: fetching from the gateway, storing in the Sms.db SQLite
 * table SmsList, and showing rows. rows reads what the laid-out list shows, and table reads the
 * stored rows, so each test can check the screen and the database. Messages are queued at the
 * gateway before logIn or an "update" broadcast, and settle then waits for the fetch. The tests
 * also cover a schema upgrade, reply parsing, read marks, deletes, the menu, push notifications, a
 * changed token and a file write. confirm and menu are shared with AccountTest.
 */
package com.soldezo.message;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class MessageTest extends AppTestBase {

    /** The list's rows from top to bottom: title, date, time and read mark. */
    static List<String> rows(Activity main) {
        RecyclerView list = main.findViewById(R.id.rv_list);
        // A fixed 320 by 400 pixel measure and layout makes the RecyclerView create its child
        // rows. Only rows that fit in that height are returned, which is enough for the two
        // messages used here.
        list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 320, 400);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            StringBuilder text = new StringBuilder();
            for (int id : new int[]{R.id.title, R.id.date, R.id.time, R.id.read}) {
                // Every field ends with '|'. An unread row therefore ends in "||", as in
                // "first|2026/01/02|08:00:00||".
                text.append(((TextView) row.findViewById(id)).getText()).append('|');
            }
            rows.add(text.toString());
        }
        return rows;
    }

    /** SmsList's rows by _DATETIME: title, content and read mark. */
    static List<String> table() {
        List<String> rows = new ArrayList<>();
        // Opens the file the app writes to, at version 3, and reads it directly.
        DBHelper helper = new DBHelper(context(), "Sms.db", null, 3);
        try (Cursor cursor = helper.getReadableDatabase()
                .rawQuery("SELECT _TITLE, _CONTENT, _READ FROM SmsList ORDER BY _DATETIME", null)) {
            while (cursor.moveToNext()) {
                // A stored empty read mark gives "first|one|". The expected values in the tests
                // show that fetched messages are stored with an empty string, not NULL.
                rows.add(cursor.getString(0) + "|" + cursor.getString(1) + "|" + cursor.getString(2));
            }
        } finally {
            // Closed in finally, so a failing query still releases the database before the next
            // test.
            helper.close();
        }
        return rows;
    }

    /** Logs in with two messages waiting at the gateway, a second apart, and waits for the list. */
    Activity mainWithTwoMessages() throws Exception {
        gateway.send(PHONE, "first", "one");
        // The pause puts the two messages in different seconds of their HH:mm:ss stamps. ORDER BY
        // _DATETIME and the list then have a fixed order.
        Thread.sleep(1100);
        gateway.send(PHONE, "second", "two");
        Activity main = logIn();
        // The list screen starts its fetch when it opens, so this extra settle waits for the
        // messages to land.
        settle();
        return main;
    }

    static void confirm() throws InterruptedException {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    static void menu(Activity main, int item) throws InterruptedException {
        main.findViewById(R.id.menu).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, item, item);
        settle();
    }

    @Test
    public void fetchStoresAndListsNewestAtBottom() throws Exception {
        Activity main = mainWithTwoMessages();
        assertEquals(List.of("first|one|", "second|two|"), table());
        List<String> rows = rows(main);
        // The older message is at the top. Its date and time have the yyyy/MM/dd and HH:mm:ss
        // shapes, and its read mark is empty.
        assertTrue(rows.get(0), rows.get(0).matches("first\\|\\d{4}/\\d\\d/\\d\\d\\|\\d\\d:\\d\\d:\\d\\d\\|\\|"));
        assertTrue(rows.get(1), rows.get(1).startsWith("second|"));
        // fetched messages come back from SQLite when the list opens again
        main.finish();
        // The gateway hands each message out once, so the rows on this second screen can only come
        // from SQLite.
        Activity again = launch(new Intent(context(), MainActivity.class));
        settle();
        assertEquals(rows, rows(again));
    }

    @Test
    public void olderDatabaseIsUpgraded() throws Exception {
        // Builds a version 2 Sms.db whose SmsList lacks the content, read and date-time columns.
        // The fetch can store only if the app's helper upgrades it.
        SQLiteDatabase old = context().openOrCreateDatabase("Sms.db", 0, null);
        old.execSQL("CREATE TABLE SmsList(_id INTEGER PRIMARY KEY AUTOINCREMENT, _TITLE VARCHAR(50))");
        old.setVersion(2);
        old.close();
        gateway.send(PHONE, "after", "upgrade");
        logIn();
        settle();
        assertEquals(List.of("after|upgrade|"), table());
    }

    @Test
    public void replyRules() throws Exception {
        String[] reply = {""};
        // A context on this exact path takes precedence over the gateway's "/" handler, so the
        // host and token checks are bypassed. Every fetch gets whatever reply[0] holds, and the
        // one-element array lets the lambda see each new value.
        gateway.server().createContext("/SmSendAppGet.aspx", exchange -> {
            byte[] bytes = reply[0].getBytes(UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        MySave.setLoginState(context());
        reply[0] = "false";
        Activity main = next(startApp());
        settle();
        // Fields: count, date, time, number, sender, title, content. This is the shape the
        // gateway's fetch page builds.
        reply[0] = "3|2026/01/02|08:00:00|1|school|only|sent";
        // The "update" broadcast makes the open list fetch again.
        context().sendBroadcast(new Intent("update"));
        settle();
        // A reply with a non-numeric count and a plain "false" reply must both leave the table and
        // the list unchanged.
        for (String bad : new String[]{"x|2026/01/03|08:00:00|2|school|bad|count", "false"}) {
            reply[0] = bad;
            context().sendBroadcast(new Intent("update"));
            settle();
        }
        assertEquals(List.of("only|sent|"), table());
        assertEquals(1, rows(main).size());
    }

    @Test
    public void tapShowsMessageAndMarksItRead() throws Exception {
        Activity main = mainWithTwoMessages();
        ((RecyclerView) main.findViewById(R.id.rv_list)).getChildAt(1).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        Activity content = launch(intent);
        assertEquals("second", ((TextView) content.findViewById(R.id.title)).getText().toString());
        assertEquals("two", ((TextView) content.findViewById(R.id.content)).getText().toString());
        assertTrue(((TextView) content.findViewById(R.id.date)).getText().toString().matches("\\d{4}/\\d\\d/\\d\\d"));
        assertTrue(((TextView) content.findViewById(R.id.time)).getText().toString().matches("\\d\\d:\\d\\d:\\d\\d"));
        content.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // The content screen's result is passed to the list by hand; only then does the list
        // refresh its read marks.
        shadowOf(main).receiveResult(intent, shadowOf(content).getResultCode(), null);
        assertTrue(rows(main).get(1).endsWith("|已讀|"));
        assertTrue(rows(main).get(0).endsWith("||"));
        // The read mark is stored in SQLite as well, and only for the tapped message.
        assertEquals(List.of("first|one|", "second|two|已讀"), table());
    }

    @Test
    public void longPressDeletesMessage() throws Exception {
        Activity main = mainWithTwoMessages();
        ((RecyclerView) main.findViewById(R.id.rv_list)).getChildAt(0).performLongClick();
        confirm();
        assertEquals(List.of("second|two|"), table());
        assertEquals(1, rows(main).size());
        assertTrue(rows(main).get(0).startsWith("second|"));
    }

    @Test
    public void menuDeletesAll() throws Exception {
        Activity main = mainWithTwoMessages();
        menu(main, 1);
        confirm();
        assertEquals(List.of(), table());
        assertEquals(List.of(), rows(main));
    }

    @Test
    public void menuOpensInfoPage() throws Exception {
        Activity main = logIn();
        menu(main, 2);
        WebView web = next(main).findViewById(R.id.webView);
        // The info page loads Config.webView with zoom and the built-in zoom controls turned on.
        assertEquals(Config.webView, shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().supportZoom());
        assertTrue(web.getSettings().getBuiltInZoomControls());
    }

    @Test
    public void pushNotifiesAndOpenListFetches() throws Exception {
        Activity main = logIn();
        settle(); // the first fetch ends before the message is sent
        gateway.send(PHONE, "pushed", "news");
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(
                new RemoteMessage.Builder("school@fcm.googleapis.com").addData("name", "學校").addData("message", "明天停課").build());
        // The notification uses the app's channel, with the data fields "name" and "message" as
        // its title and text.
        Notification notification = shadowOf(context().getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals(context().getString(R.string.channel_id), notification.getChannelId());
        assertEquals("學校", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("明天停課", notification.extras.getString(Notification.EXTRA_TEXT));
        // The push also makes the open list fetch, and this settle waits for it, so the queued
        // message is stored.
        settle();
        assertEquals(List.of("pushed|news|"), table());
        assertTrue(rows(main).get(0).startsWith("pushed|"));
    }

    @Test
    public void newTokenIsTheOneSent() throws Exception {
        Activity main = logIn();
        settle(); // the first fetch, with token-1, ends before the message is sent
        // the gateway bound token-1; a new token that it doesn't know gets no messages
        Robolectric.setupService(MyFirebaseMessagingService.class).onNewToken("token-2");
        // The new token is saved at once, and later fetches send it.
        assertEquals("token-2", MySave.getLoginDevice(main));
        gateway.send(PHONE, "kept", "back");
        context().sendBroadcast(new Intent("update"));
        settle();
        // The gateway does not link token-2 to PHONE, so it answers "false". Nothing is stored and
        // the message stays queued.
        assertEquals(List.of(), table());
    }

    @Test
    public void writesTextToDownloadFile() throws Exception {
        new Write(context());
        Write.WriteFileExample("舊訊息");
        // The text goes to the public Downloads folder, in a file named after the app_name string
        // plus ".txt".
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                context().getString(R.string.app_name) + ".txt");
        assertEquals("舊訊息", Files.readString(file.toPath()));
        assertTrue(ShadowToast.getTextOfLatestToast().contains(file.getName()));
    }
}
