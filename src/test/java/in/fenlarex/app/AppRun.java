package in.fenlarex.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.VolleyError;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import in.fenlarex.app.helper.LocationHelper;
import in.fenlarex.app.helper.ProductHelper;
import in.fenlarex.app.services.CustomerApiHandler;
import in.fenlarex.app.utilities.VerifyUser;
import in.fenlarex.app.utilities.VolleyCallBackInterface;

/**
 * Runs the app's main looper under Robolectric while its background work (Volley, services)
 * answers, and reads what a screen shows.
 */
public final class AppRun {

    private AppRun() {
    }

    /**
     * As in a new app process: the app's singletons (static fields of their own class) are
     * made anew when next asked for. Surefire gives each test class a process of its own.
     */
    public static void freshProcess() {
        File root = new File("target/classes");
        List<File> dirs = new ArrayList<File>();
        dirs.add(new File(root, "in/fenlarex/app"));
        try {
            while (!dirs.isEmpty()) {
                File[] files = dirs.remove(0).listFiles();
                for (File file : files) {
                    if (file.isDirectory()) {
                        dirs.add(file);
                    } else if (file.getName().endsWith(".class")) {
                        String path = file.getPath().substring(root.getPath().length() + 1);
                        Class<?> c = Class.forName(path.replace(".class", "").replace(File.separatorChar, '.'),
                                false, AppRun.class.getClassLoader());
                        for (Field field : c.getDeclaredFields()) {
                            int mod = field.getModifiers();
                            if (Modifier.isStatic(mod) && !Modifier.isFinal(mod) && field.getType() == c) {
                                field.setAccessible(true);
                                field.set(null, null);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Starts the app as the launcher does. The device has no Play services ad-id service, so
     * binding to it fails as on such a device.
     */
    public static Activity launch() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        try {
            Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName())
                    .asSubclass(Activity.class);
            return Robolectric.buildActivity(launcher, launch).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * A user who has signed up with this number, as the tour leaves one: the customer is created
     * on the backend through the app's own call and the numbers are stored and verified.
     */
    public static void signUp(String mobile) {
        Context context = RuntimeEnvironment.getApplication();
        VerifyUser user = new VerifyUser(context);
        user.setMigrationStatus(true);
        user.setCustomerUserName(mobile);
        final boolean[] done = {false};
        CustomerApiHandler.createCustomer(context, new VolleyCallBackInterface() {
            @Override
            public void successCallback(Object response) {
                done[0] = true;
            }

            @Override
            public void failureCallback(VolleyError error) {
                throw new AssertionError("customer not created", error);
            }

            @Override
            public void otherCallback() {
                done[0] = true;
            }
        });
        if (!waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return done[0];
            }
        })) {
            throw new AssertionError("customer creation did not answer");
        }
        user.setPendingMobile(mobile);
        user.setLoginMobile(mobile);
        user.setVerifiedNumber(mobile);
    }

    /** Shops in this locality, as the locality picker sets it, once its products are loaded. */
    public static void shopIn(String location, String city) {
        final Context context = RuntimeEnvironment.getApplication();
        LocationHelper.getInstance(context).setLocality(city, "", location, "");
        if (!waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ProductHelper.getInstance(context).isProductsLoaded();
            }
        })) {
            throw new AssertionError("products of " + location + " not loaded");
        }
    }

    /** Runs the main looper, with real short sleeps, until the condition holds (or 10 s pass). */
    public static boolean waitFor(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 10000;
        try {
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) {
                    return true;
                }
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return false;
    }

    /** Moves the app's clock on, running what falls due on the main looper. */
    public static void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The screen as a person sees it: the activity's name and the texts that are shown. */
    public static String describe(Activity activity) {
        StringBuilder out = new StringBuilder(activity.getClass().getSimpleName());
        texts(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void texts(View view, StringBuilder out) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(" | ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                texts(group.getChildAt(i), out);
            }
        }
    }
}
