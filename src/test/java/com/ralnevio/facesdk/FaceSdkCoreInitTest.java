/*
 * Checks the SDK core's start-up life cycle under Robolectric. Each init reports through a
 * callback whose latch the tests wait on, and the tests then check isInitialized, deinitialize and
 * the service URL rules. setUp clears the shared singleton so each test gets a fresh core.
 * tearDown resets the static CoreVerifier state the tests change, so a failed assertion does not
 * leave the loading flag set or a core held for the next test.
 */
package com.ralnevio.facesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import codes.InitStatus;

import errors.InitError;

import face.detection.CoreVerifier;
import face.detection.FaceDetectorModule;

@RunWith(RobolectricTestRunner.class)
public class FaceSdkCoreInitTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private FaceSdkCore sdk;

    @Before
    public void setUp() {
        // Clearing the static field before getInstance forces a new core; without it, state from
        // an earlier test carries over.
        FaceSdkCore.instance = null;
        sdk = FaceSdkCore.getInstance();
    }

    @After
    public void tearDown() {
        // initErrorPaths sets loading to true, and a failed assertion there skips its own reset,
        // so it is cleared here as well.
        CoreVerifier.loading = false;
        CoreVerifier.deinitialize();
    }

    @Test
    public void initThenDeinitialize() throws Exception {
        Outcome outcome = init(context);

        assertTrue(outcome.success);
        assertNull(outcome.error);
        assertTrue(sdk.isInitialized());
        // The first deinitialize returns true because there is a core to release; repeating it
        // once nothing is left returns false.
        assertTrue(sdk.deinitialize());
        assertFalse(sdk.isInitialized());
        assertFalse(sdk.deinitialize());
    }

    @Test
    public void initErrorPaths() throws Exception {
        // A null context fails with CONTEXT_IS_NULL, and the helper still requires the callback
        // within the timeout, so this failure also arrives through the callback.
        assertEquals(InitStatus.CONTEXT_IS_NULL, init(null).error.getErrorCode());

        // Marking the verifier as loading makes init answer IN_PROGRESS_ALREADY; the flag is reset
        // at once so that the later inits in this test can proceed.
        CoreVerifier.loading = true;
        assertEquals(InitStatus.IN_PROGRESS_ALREADY, init(context).error.getErrorCode());
        CoreVerifier.loading = false;

        // a core that is already held by a running detector cannot be had
        new FaceDetectorModule(context, null);
        // The init fails with MISSING_CORE without marking the SDK initialised, and releasing the
        // verifier afterwards lets the next init succeed.
        assertEquals(InitStatus.MISSING_CORE, init(context).error.getErrorCode());
        assertFalse(sdk.isInitialized());
        CoreVerifier.deinitialize();

        assertTrue(init(context).success);
        // This second init on an initialised SDK is checked without waiting on the latch, so its
        // callback must run before init returns.
        Outcome again = new Outcome();
        sdk.init(context, again);
        assertTrue("answered at once", again.success);
    }

    @Test
    public void serviceUrlRules() {
        // A trailing slash is stripped, an invalid URL clears the custom value so the default is
        // used, and setting the default itself also reads as null.
        assertNull("the default reads as null", sdk.getCustomServiceUrl());
        sdk.setServiceUrl("http://10.0.0.5:8080/");
        assertEquals("http://10.0.0.5:8080", sdk.getCustomServiceUrl());
        assertEquals("http://10.0.0.5:8080", sdk.getServiceUrl());
        sdk.setServiceUrl("not a url");
        assertNull(sdk.getCustomServiceUrl());
        assertEquals(CaptureController.DEFAULT_SERVICE_URL, sdk.getServiceUrl());
        sdk.setServiceUrl(CaptureController.DEFAULT_SERVICE_URL);
        assertNull(sdk.getCustomServiceUrl());
    }

    /**
     * Waits up to 10 seconds for the callback, so a missing answer fails the test instead of
     * hanging it; the fields written before countDown are visible after await returns.
     */
    private Outcome init(Context context) throws InterruptedException {
        Outcome outcome = new Outcome();
        sdk.init(context, outcome);
        assertTrue(outcome.done.await(10, TimeUnit.SECONDS));
        return outcome;
    }

    private static final class Outcome implements callback.InitCallback {
        final CountDownLatch done = new CountDownLatch(1);
        boolean success;
        InitError error;

        @Override
        public void onInitCompleted(boolean success, InitError error) {
            this.success = success;
            this.error = error;
            done.countDown();
        }
    }
}
