/*
 * Checks the customer manager's sign-in. A successful sign-in stores the access token, phone and
 * customer id, and a second client built on the same Application reads them back and sends the
 * token. clearCustomer resets the state. A wrong confirmation code returns the server's error and
 * stores nothing, and a wrong developer token is refused with rc 2. Each test builds clients
 * directly, so none of them connects the real-time connection.
 */
package com.jalrano.ordertrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CustomerManagerTest {

    @Rule
    public final StandIn standIn = new StandIn();

    /**
     * One Application is shared so that a client built later reads back what an earlier client
     * stored.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void signInKeepsTheTokenPhoneAndIdAcrossClients() throws Exception {
        JalranoCustomerManager customer = new JalranoClient(app, null, "aaaaa", "-1100").getCustomerManager();
        assertFalse(customer.isSignedIn());

        JSONObject result = customer.signIn("111", null, "aaa", "-1100");
        assertTrue(customer.isSignedIn());
        // getCredentials returns exactly the access_token from the sign-in reply.
        assertEquals(result.getString("access_token"), customer.getCredentials());

        // A client made later, as on the app's next start, reads them back and sends the token.
        JalranoClient later = new JalranoClient(app, null, "aaaaa", "-1100");
        JalranoCustomerManager stored = later.getCustomerManager();
        assertEquals(result.getString("access_token"), stored.getCredentials());
        assertEquals("111", stored.getPhone());
        assertEquals(42, stored.getCustomerId());
        // The order lookup works only if the stored token is sent, which proves the second client
        // picked it up.
        assertEquals("assigned", stored.api.watchOrderWithAccessToken("asdfg")
                .getJSONObject("shared_location").getJSONObject("order").getString("status"));

        stored.clearCustomer();
        assertFalse(stored.isSignedIn());
        // After clearCustomer the customer id reads 0 and the client is signed out.
        assertEquals(0, stored.getCustomerId());
    }

    @Test
    public void aWrongCodeReturnsTheErrorAndStoresNothing() throws Exception {
        JalranoCustomerManager customer = new JalranoClient(app, null, "aaaaa", "-1100").getCustomerManager();
        JSONObject result = customer.signIn("111", null, "bad", "-1100");

        assertEquals("wrong phone or confirmation code", result.getString("error"));
        assertFalse(customer.isSignedIn());
        // A failed sign-in leaves the phone as the empty string, not the number just tried.
        assertEquals("", customer.getPhone());
    }

    @Test
    public void aWrongDeveloperTokenIsRefused() throws Exception {
        JSONObject result = new JalranoClient(app, null, "wrong", "-1100").getCustomerManager()
                .signIn("111", null, "aaa", "-1100");
        assertEquals(2, result.getInt("rc"));
        assertEquals("invalid developer access token or merchant id", result.getString("error"));
        // A refused sign-in carries no access_token at all.
        assertNull(result.opt("access_token"));
    }
}
