/*
 * Base of the app's Robolectric tests, run before and after each one. It brings up a fresh
 * SmsGateway per test with PHONE as its only member and tears it down after settling. Subclasses
 * and the other test classes share its static helpers. launch, startApp and next start activities
 * from intents. logIn walks both login steps with the code the gateway generated. settle is called
 * after every action that may reach the network, so its results are in place before the test
 * checks them.
 */
package com.soldezo.message;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.AsyncTask;
import android.os.Looper;

import gateway.SmsGateway;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URI;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Installs the app's content providers, starts the gateway stand-in, points the app's HTTP at it and starts activities the way Android does. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * The only number startGateway registers as a member, so the gateway sends codes and messages
     * only for it.
     */
    static final String PHONE = "0912345678";
    /**
     * A path relative to the working directory. The same file serves as the server's key store and
     * as the client's trust store, so the app's TLS checks accept the gateway's certificate.
     */
    static final String KEY_STORE = "stubs/gateway/gateway.p12";
    SmsGateway gateway;

    @Before
    public void startGateway() throws Exception {
        // as Android does when the app's process starts (Robolectric leaves it out)
        for (ProviderInfo provider : context().getPackageManager()
                .getPackageInfo(context().getPackageName(), PackageManager.GET_PROVIDERS).providers) {
            // Each provider named in the app's own manifest is loaded by class name and registered
            // under its declared authority.
            Robolectric.setupContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class), provider.authority);
        }
        // The host is taken from Config.codeGet, so requests naming that host are answered and any
        // other host gets 404.
        gateway = new SmsGateway(URI.create(Config.codeGet).getHost());
        System.setProperty("https.proxyHost", "127.0.0.1");
        // The proxy port exists only after start, so this property is set from its return value.
        // From here on the app's HTTPS traffic is tunnelled to the gateway's pages.
        System.setProperty("https.proxyPort", String.valueOf(gateway.start(KEY_STORE, "gateway".toCharArray())));
        System.setProperty("javax.net.ssl.trustStore", KEY_STORE);
        System.setProperty("javax.net.ssl.trustStorePassword", "gateway");
        // Only PHONE is a member. Any other number gets "false" when it asks for a code.
        gateway.addMember(PHONE);
    }

    @After
    public void stopGateway() throws Exception {
        // a fetch still under way would end after the test, in the next one's main thread
        settle();
        gateway.stop();
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the activity that the intent names, as Android would. */
    static Activity launch(Intent intent) throws ClassNotFoundException {
        // The component's class must be an Activity subclass on the test class path; otherwise
        // forName or asSubclass throws.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the activity through create, start, postCreate, resume and visible, as a
        // normal launch does.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Starts the app from its launcher, as the host does. */
    static Activity startApp() throws ClassNotFoundException {
        return launch(context().getPackageManager().getLaunchIntentForPackage(context().getPackageName()));
    }

    /** Starts the next activity that the given one asked for. */
    static Activity next(Activity from) throws ClassNotFoundException {
        // getNextStartedActivity removes the intent from the queue. Callers that need it again
        // peek first, as AccountTest and LoginTest do.
        return launch(shadowOf(from).getNextStartedActivity());
    }

    /** Logs in from the launcher with the code that the gateway texted; returns the message list it opens. */
    Activity logIn() throws Exception {
        // Saving token-1 before login means the verify step sends it, and the gateway binds
        // token-1 to PHONE. Tests then switch to token-2 to get a token the gateway does not know.
        Robolectric.setupService(MyFirebaseMessagingService.class).onNewToken("token-1");
        Activity login = startApp();
        LoginTest.next(login, PHONE);
        Activity verify = next(login);
        // The code is the one the gateway generated for PHONE during step 1.
        LoginTest.go(verify, gateway.lastCode(PHONE));
        return next(verify);
    }

    /** Lets the app's HTTP calls (AsyncTasks, run one at a time) and what they post to the main thread end. */
    static void settle() throws InterruptedException {
        // Each round runs what the main thread has queued. It then puts a marker on the serial
        // executor and waits for it; since that executor runs tasks in order, the marker ends only
        // after every earlier task. Three rounds cover chains of up to three tasks. For example, a
        // fetch's result starts a second task, whose result starts a third, and the last idle runs
        // the third's result.
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            CountDownLatch done = new CountDownLatch(1);
            AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
            // The wait gives up after 60 seconds without failing the test, and settle goes on.
            done.await(60, TimeUnit.SECONDS);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
