/*
 * Robolectric tests of the two login steps against the gateway. The phone screen sends a member's
 * number and opens the verify screen. The verify screen checks the texted code, logs in and opens
 * the message list. The static helpers next and go fill a screen, tap its button and settle; the
 * other test classes reuse them. verifyScreen and backToLogin share the login and toVerify fields,
 * so backToLogin works only after verifyScreen in the same test.
 */
package com.soldezo.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends AppTestBase {

    @Test
    public void launcherShowsLoginScreen() throws Exception {
        Activity login = startApp();
        assertTrue(login instanceof LoginActivity);
        // These ids must all be present in the login layout.
        for (int id : new int[]{R.id.title, R.id.intro, R.id.phone, R.id.verify, R.id.spinner, R.id.next}) {
            assertNotNull(login.findViewById(id));
        }
    }

    /** Types the phone in Taiwan's region, taps next and waits for the gateway's answer. */
    static void next(Activity login, String phone) throws InterruptedException {
        ((Spinner) login.findViewById(R.id.spinner)).setSelection(0);
        ((EditText) login.findViewById(R.id.phone)).setText(phone);
        // Clearing the toasts first means assertToast sees only a toast this tap raised.
        ShadowToast.reset();
        login.findViewById(R.id.next).performClick();
        settle();
    }

    static void assertToast(int id) {
        // Compares the newest toast text with the string resource.
        assertEquals(context().getString(id), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void memberPhoneOpensVerify() throws Exception {
        Activity login = startApp();
        next(login, PHONE);
        // The class name is checked without launching the screen. getNextStartedActivity removes
        // the intent from the queue.
        assertEquals(VerifyActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertEquals(PHONE, MySave.getLoginNum(login));
        assertNotNull(gateway.lastCode(PHONE));
        // A fresh launch of the login screen fills in the phone saved by the earlier accepted
        // attempt.
        assertEquals(PHONE, ((EditText) startApp().findViewById(R.id.phone)).getText().toString());
    }

    @Test
    public void phoneRules() throws Exception {
        Activity login = startApp();
        // The inputs are tried in order. An empty field comes first, then 9 digits, then 10
        // characters with a letter, then a well-formed number that is not a member. Each must
        // produce its own toast.
        next(login, "");
        assertToast(R.string.phone_empty);
        next(login, "091234567");
        assertToast(R.string.phone_10);
        next(login, "09123a5678");
        assertToast(R.string.only_number);
        next(login, "0987654321");
        assertToast(R.string.phone_error);
        // The gateway keeps no code for a non-member, because it answers "false" before making
        // one.
        assertNull(gateway.lastCode("0987654321"));
        // With no active network the app refuses before sending, even for the member's number.
        shadowOf((ConnectivityManager) login.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        next(login, PHONE);
        assertToast(R.string.network_error);
        // Nothing has been taken from the queue in this test, so null proves that none of the
        // attempts opened a screen.
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void verifyImageOpensStep2() throws Exception {
        Activity login = startApp();
        // Here the verify screen opens without a phone having been sent.
        login.findViewById(R.id.verify).performClick();
        assertTrue(next(login) instanceof VerifyActivity);
    }

    /** Types the code and taps go. */
    static void go(Activity verify, String code) throws InterruptedException {
        ((EditText) verify.findViewById(R.id.code)).setText(code);
        // Cleared for the same reason as in next: the newest toast must be this tap's.
        ShadowToast.reset();
        verify.findViewById(R.id.go).performClick();
        settle();
    }

    /**
     * Set by verifyScreen and read by backToLogin.
     */
    private Activity login;
    private Intent toVerify;

    /** Step 1 with a member's phone; returns step 2. */
    private Activity verifyScreen() throws Exception {
        login = startApp();
        next(login, PHONE);
        // Peeking leaves the intent for next(login) to launch, and keeps it to match the result
        // that backToLogin hands over.
        toVerify = shadowOf(login).peekNextStartedActivity();
        return next(login);
    }

    /** Hands step 2's result to step 1, as Android does when step 2 closes. */
    private void backToLogin(Activity verify) {
        // Only the result code is handed over; no data intent goes with it.
        shadowOf(login).receiveResult(toVerify, shadowOf(verify).getResultCode(), null);
    }

    @Test
    public void textedCodeOpensMessageList() throws Exception {
        Activity verify = verifyScreen();
        go(verify, gateway.lastCode(PHONE));
        assertTrue(MySave.getLoginState(verify));
        assertTrue(verify.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(verify).getNextStartedActivity().getComponent().getClassName());
        backToLogin(verify);
        // Login finishes only after receiving the verify screen's result. The success path
        // therefore needs both screens to close.
        assertTrue(login.isFinishing());
    }

    @Test
    public void codeRules() throws Exception {
        Activity verify = verifyScreen();
        go(verify, "");
        assertToast(R.string.code_empty);
        // Three digits trip the length check (code_4) before anything is sent.
        go(verify, "123");
        assertToast(R.string.code_4);
        // The wrong code must differ from the texted one: if the gateway happened to text "0000",
        // "1111" is used instead.
        String wrong = gateway.lastCode(PHONE).equals("0000") ? "1111" : "0000";
        go(verify, wrong);
        assertToast(R.string.validate_error);
        assertFalse(MySave.getLoginState(verify));
        // regain: after the confirm dialog, back to step 1
        verify.findViewById(R.id.regain).performClick();
        MessageTest.confirm();
        assertTrue(verify.isFinishing());
        backToLogin(verify);
        // The result from regain leaves step 1 open and shows the fail toast.
        assertFalse(login.isFinishing());
        assertToast(R.string.fail);
    }
}
