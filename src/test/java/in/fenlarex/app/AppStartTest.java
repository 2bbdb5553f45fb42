package in.fenlarex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import in.fenlarex.app.activity.ProductTour;

/**
 * The start: the launcher activity on a fresh install fetches the config from the backend and
 * opens the product tour. Run alone it is the README's start command and prints the screen.
 */
public class AppStartTest extends AppTest {

    @Test
    public void freshInstallFetchesConfigAndOpensTheTour() {
        final Context context = RuntimeEnvironment.getApplication();
        Activity splash = AppRun.launch();

        assertTrue(AppRun.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return context.getSharedPreferences("Config_File", Context.MODE_PRIVATE)
                        .contains("config_update_date");
            }
        }));
        AppRun.advance(4000);

        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(ProductTour.class.getName(), next.getComponent().getClassName());
        Activity tour = Robolectric.buildActivity(ProductTour.class, next).setup().get();
        System.out.println("Landed on: " + AppRun.describe(tour));
    }
}
