package com.soldezo.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;

public class LoginTest extends AppTestBase {

    @Test
    public void launcherShowsLoginScreen() throws Exception {
        Activity login = startApp();
        assertTrue(login instanceof LoginActivity);
        for (int id : new int[]{R.id.title, R.id.intro, R.id.phone, R.id.verify, R.id.spinner, R.id.next}) {
            assertNotNull(login.findViewById(id));
        }
    }
}
