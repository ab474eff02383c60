package com.galranix.auvilink.account;

import static org.junit.Assert.assertNotNull;

import com.galranix.auvilink.activity.LoginActivity;
import com.galranix.auvilink.testing.AppDriver;

/** Shared steps of the account tests. */
final class AccountSupport {

    private AccountSupport() {
    }

    /** Starts the app and waits for the login screen. */
    static LoginActivity startAtLogin() {
        AppDriver.start();
        LoginActivity login = AppDriver.waitForActivity(LoginActivity.class, 5000);
        assertNotNull("the app opens the login screen", login);
        return login;
    }
}
