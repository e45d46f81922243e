/*
 * Checks AccountState.login directly against a stub server that is started once for the class and
 * stopped after all tests. A consumer's wrong password must throw and leave no session, and then
 * the right password signs in and stores the username in preferences. An agent account with no
 * subscription must be refused with ExpiredSubscriptionException and stay signed out.
 */
package com.aldevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.aldevex.account.AccountState;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.exceptions.ExpiredSubscriptionException;
import com.aldevex.stubserver.StubServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Sign-in (LoginFragment's and AgentLoginActivity's AccountState.login) against the server's users. */
@RunWith(RobolectricTestRunner.class)
public class AccountLoginIsolatedTest {
    private static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StubServer.start(StubServer.DEFAULT_PORT);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void consumerSignsInAndAWrongPasswordIsRefused() throws Exception {
        // The refusal must come as an AldeVexException. If login returns normally, fail ends the
        // test before the right password is tried.
        try {
            AccountState.getInstance().login("jamie@example.com", "not-the-password");
            fail("a wrong password was accepted");
        } catch (AldeVexException expected) {
            assertFalse(AccountState.isLoggedIn());
        }
        AccountState.getInstance().login("jamie@example.com", "Spring2024!");
        assertTrue(AccountState.isLoggedIn());
        // The stored username is the visible trace of a successful login. Reading it with a null
        // default means a missing key also fails the assertion.
        assertEquals("jamie@example.com", BaseApplication.getPreferences().getString("username", null));
    }

    @Test
    public void agentWithoutASubscriptionIsRefused() throws Exception {
        try {
            AccountState.getInstance().login("dana.whitfield@example.com", "Keys&Oak10");
            fail("an agent without a subscription was signed in");
        } catch (ExpiredSubscriptionException expected) {
            assertFalse(AccountState.isLoggedIn());
        }
    }
}
