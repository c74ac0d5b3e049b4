/*
 * Robolectric tests of the account flows against the gateway server that AppTestBase starts. They
 * cover a saved login skipping straight to the list, the settings summaries and the validity
 * status, deleting the account, and a gateway outage during login. The tests drive the app through
 * the shared helpers (logIn, next, settle, and MessageTest's menu and confirm). Every step that
 * reaches the network is followed by settle before its result is checked. Results between
 * activities are handed over by hand with receiveResult, because Robolectric does not deliver
 * them.
 */
package com.soldezo.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceFragmentCompat;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class AccountTest extends AppTestBase {

    @Test
    public void savedLoginGoesStraightToList() throws Exception {
        // Marks the app as logged in before launch, so the login screen finishes at once and
        // starts MainActivity instead of asking for a phone.
        MySave.setLoginState(context());
        Activity login = startApp();
        assertTrue(login.isFinishing());
        assertTrue(next(login) instanceof MainActivity);
    }

    static PreferenceFragmentCompat settings(Activity settings) throws InterruptedException {
        // Settling first lets the activity's pending main-thread work and requests end, so the
        // fragment in the R.id.setting container is in place and its summaries are filled.
        settle();
        return (PreferenceFragmentCompat) ((AppCompatActivity) settings).getSupportFragmentManager().findFragmentById(R.id.setting);
    }

    static CharSequence summary(PreferenceFragmentCompat settings, int key) {
        // The key argument is a string resource id, turned into the preference key text the
        // fragment was built with.
        return settings.findPreference(context().getString(key)).getSummary();
    }

    @Test
    public void settingsShowPhoneVersionsAndStatus() throws Exception {
        Activity main = logIn();
        // Menu entry 0 opens the settings screen that next(main) then launches.
        MessageTest.menu(main, 0);
        PreferenceFragmentCompat settings = settings(next(main));
        assertEquals(PHONE, summary(settings, R.string.phone));
        assertEquals(context().getString(R.string.app_ver_name, "1.5.6"), summary(settings, R.string.app_version));
        assertEquals(context().getString(R.string.version, Build.VERSION.RELEASE), summary(settings, R.string.android_version));
        assertEquals(context().getString(R.string.valid), summary(settings, R.string.status));
        // a token that the gateway has not bound
        Robolectric.setupService(MyFirebaseMessagingService.class).onNewToken("token-2");
        // A new settings screen is opened, so the status summary is worked out again with token-2
        // now saved.
        settings = settings(launch(new Intent(context(), SettingActivity.class)));
        assertEquals(context().getString(R.string.invalid), summary(settings, R.string.status));
    }

    static void deleteAccount(PreferenceFragmentCompat settings) throws InterruptedException {
        // Clicking the preference only opens a confirm dialog. confirm presses its positive
        // button, and settle then waits for the gateway's reply and what the app does with it.
        settings.findPreference(context().getString(R.string.delete_account)).performClick();
        MessageTest.confirm();
        settle();
    }

    @Test
    public void deleteAccountLogsOut() throws Exception {
        Activity main = logIn();
        MessageTest.menu(main, 0);
        // peek leaves the intent queued so next(main) can still launch it; the intent itself is
        // kept to match the result handed back at the end.
        Intent toSettings = shadowOf(main).peekNextStartedActivity();
        Activity activity = next(main);
        PreferenceFragmentCompat settings = settings(activity);
        // the gateway refuses a token that it has not bound
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        service.onNewToken("token-2");
        // The clear request carries token-2, which the gateway never bound, so it is refused: the
        // screen stays open, a token error is shown and the login is kept.
        deleteAccount(settings);
        LoginTest.assertToast(R.string.token_error);
        assertFalse(activity.isFinishing());
        assertTrue(MySave.getLoginState(context()));

        // With token-1 saved again, the gateway finds and removes the binding made at login, so
        // the second delete succeeds.
        service.onNewToken("token-1");
        deleteAccount(settings);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertFalse(MySave.getLoginState(context()));
        // Deletion also empties the saved number to "", not only the login flag.
        assertEquals("", MySave.getLoginNum(context()));
        // The settings screen's RESULT_OK is passed to the list screen here. Only then does the
        // list finish and open the login screen.
        shadowOf(main).receiveResult(toSettings, Activity.RESULT_OK, null);
        assertTrue(main.isFinishing());
        assertTrue(next(main) instanceof LoginActivity);
        // started again, the app shows the login screen
        assertFalse(startApp().isFinishing());
    }

    @Test
    public void gatewayDownClosesWaitDialogAndToasts() throws Exception {
        Activity login = startApp();
        // Stopping the gateway before tapping next makes the phone request fail, which exercises
        // the error path rather than the phone checks.
        gateway.stop();
        LoginTest.next(login, PHONE);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        LoginTest.assertToast(R.string.unknown_error);
        // A null here means the verify screen was never requested.
        assertEquals(null, shadowOf(login).getNextStartedActivity());
    }
}
