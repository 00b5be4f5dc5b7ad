/*
 * Tests that AndriodUUIDHelper's advertising id fetch, run where Google Play services is absent,
 * still calls its listener, passing null. A latch lets the test thread wait up to 10 seconds for
 * the callback, which may come from another thread.
 */
package com.common.android.analyticscenter;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.common.android.analyticscenter.utils.AndriodUUIDHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Without Google Play services the advertising id lookup fails, and the listener still hears
 * the end of the fetch, with no id.
 */
@RunWith(RobolectricTestRunner.class)
public class AndriodUUIDHelperTest {

    @Test
    public void listenerHearsTheEndOfTheFetchWithoutPlayServices() throws Exception {
        final CountDownLatch done = new CountDownLatch(1);
        // A one-element array so the lambda can write it; starting at "unset" rather than null
        // means assertNull proves the listener really set null.
        final String[] id = {"unset"};
        AndriodUUIDHelper.setListener(gaid -> {
            id[0] = gaid;
            done.countDown();
        });
        AndriodUUIDHelper.initGPAdverstingId(RuntimeEnvironment.getApplication());
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertNull(id[0]);
    }
}
