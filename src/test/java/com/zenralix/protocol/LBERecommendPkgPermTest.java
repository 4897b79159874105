/*
 * Runs LBERecommendPkgPerm under Robolectric, checking that an unknown channel gives an empty
 * response before any network call, and that the private buildUserHabitInfo records the channel
 * and an identifier.
 */
package com.zenralix.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.zenralix.protocol.LBERecommendPkgPermProtoBuf.UserHabitInfo;

import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LBERecommendPkgPermTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void unknownChannelGetsEmptyResponseWithoutCallingTheService() throws Exception {
        // Binding port 0 and then closing the socket yields a port number that nothing is
        // listening on.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // any call to the service would fail on this closed port and throw
        LBERecommendPkgPerm.setProxy(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", closedPort)));
        try {
            assertEquals(0, LBERecommendPkgPerm.getRecommendPerms(
                    new String[] {"com.example.camera"}, context, "no-such-channel").getPkgPermsCount());
        } finally {
            // The proxy is static state, so it is reset even if the assertion fails, which keeps
            // later tests off the closed port.
            LBERecommendPkgPerm.setProxy(null);
        }
    }

    @Test
    public void habitInfoMarksTheChannelIndex() throws Exception {
        // Reflection is needed because the method is private, and invoke with a null target works
        // only because it is static.
        Method build = LBERecommendPkgPerm.class.getDeclaredMethod(
                "buildUserHabitInfo", Context.class, String.class, int.class);
        build.setAccessible(true);
        UserHabitInfo habit = (UserHabitInfo) build.invoke(null, context, "channel", 2);

        // Channel index 2 gives a click list of length 3 in which only that slot is 1.
        assertEquals(Arrays.asList(0, 0, 1), habit.getCntOfUsrClickList());
        assertEquals("channel", habit.getIdentityInfo().getChannel());
        // The IMEI field must be exactly 40 upper-case hex digits.
        assertTrue(habit.getIdentityInfo().getImei().matches("[0-9A-F]{40}"));
    }
}
