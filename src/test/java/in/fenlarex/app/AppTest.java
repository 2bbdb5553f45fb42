package in.fenlarex.app;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandIns;

/**
 * A test of the app under Robolectric: the stand-ins run for the whole class, and each test
 * starts in a new app process.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    @BeforeClass
    public static void startStandIns() throws Exception {
        StandIns.startAll();
    }

    @AfterClass
    public static void stopStandIns() {
        StandIns.stopAll();
    }

    @Before
    public void newProcess() {
        AppRun.freshProcess();
    }
}
