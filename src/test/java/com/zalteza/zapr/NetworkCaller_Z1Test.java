/*
 * Checks that NetworkCaller_Z1's profile and friends-list fetches leave responseResult false and
 * the status code at 0 when the connection fails.
 */
package com.zalteza.zapr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NetworkCaller_Z1Test {

    @Test
    public void failedProfileAndFriendsFetchesAreNotMarkedOk() {
        // The social site does not resolve here, so both fetches fail to connect.
        for (String method : new String[] {"fetch me", "fetch friends list"}) {
            NetworkCaller_Z1 nc = new NetworkCaller_Z1();
            nc.makeNetworkCall("1000", method, "Facebook");
            assertFalse(method, nc.responseResult);
            // A failed connection leaves status 0, not an HTTP code.
            assertEquals(method, 0, nc.getStatusCode());
        }
    }
}
