package in.fenlarex.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import in.fenlarex.app.activity.FireBaseChatActivity;
import in.fenlarex.app.activity.MainActivity;
import in.fenlarex.app.activity.S3UploadActivity;
import in.fenlarex.app.fragments.CameraPreview;
import in.fenlarex.app.model.FBChatMessage;
import in.fenlarex.app.services.S3UploadService;
import in.fenlarex.app.utilities.VerifyUser;
import standin.S3Server;
import standin.StandIns;

/**
 * Photo orders: the chat camera's pictures and shopping-list photos go to S3.
 */
@Config(shadows = {PhotoUploadTest.JpegCamera.class, PhotoUploadTest.MediaScanner.class})
public class PhotoUploadTest extends AppTest {

    private static final String BUCKET = "fenlarex-uploads";
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * The device camera: it takes a picture only while its preview runs, and its picture callback
     * gets a JPEG (Robolectric's hands it no bytes). As on a device, it cannot be opened while
     * another app holds it (busy), and it refuses a focus mode it does not list.
     */
    @Implements(Camera.class)
    public static class JpegCamera extends ShadowCamera {
        static boolean busy;
        @RealObject
        private Camera camera;

        @Implementation
        protected static Camera open() {
            if (busy) {
                throw new RuntimeException("Fail to connect to camera service");
            }
            return ShadowCamera.open();
        }

        @Implementation
        protected void setParameters(Camera.Parameters params) {
            if (!params.getSupportedFocusModes().contains(params.getFocusMode())) {
                throw new RuntimeException("setParameters failed");
            }
            super.setParameters(params);
        }

        @Resetter
        public static void free() {
            busy = false;
        }

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            if (!isPreviewing()) {
                throw new RuntimeException("takePicture failed");
            }
            jpeg.onPictureTaken(jpeg(), camera);
        }
    }

    /**
     * The device's media store: a file:// camera output of an app aimed below Android 11 is
     * scanned there first (Intent.maybeConvertFileToContentUri); the file stays the output.
     */
    @Implements(MediaStore.class)
    public static class MediaScanner {
        @Implementation
        protected static Uri scanFile(ContentResolver resolver, File file) {
            return Uri.fromFile(file);
        }
    }

    /** A signed-up user's launch: the splash goes on to the chat screen. */
    private static ActivityController<FireBaseChatActivity> chatFromTheLauncher(String mobile) {
        AppRun.signUp(mobile);
        Activity splash = AppRun.launch();
        AppRun.advance(4000);
        return Robolectric.buildActivity(FireBaseChatActivity.class,
                shadowOf(splash).getNextStartedActivity()).setup();
    }

    @Test
    public void chatCameraPhotosReachS3AndAFailedOneIsRetried() throws Exception {
        ActivityController<FireBaseChatActivity> screen = chatFromTheLauncher("9800000131");
        FireBaseChatActivity chat = screen.get();
        ListView list = (ListView) chat.findViewById(R.id.chatList);

        // The app is left and come back to while the camera panel is open.
        chat.findViewById(R.id.cameraButton).performClick();
        surfaceShown(chat);
        screen.pause().resume();
        surfaceShown(chat);
        camera(chat).getChildAt(1).performClick();
        String path = ((FBChatMessage) rowsReady(list, 1).getItemAtPosition(0)).content;
        assertTrue(path.contains("/Pictures/Instafrsh Pictures/IMG_"));
        assertArrayEquals(jpeg(), Files.readAllBytes(new File(path).toPath()));
        assertEquals(View.VISIBLE, shown(list, 0, R.id.imageUpload));
        runUpload(chat);
        assertTrue(lastKey().matches("9800000131/\\d{8}_\\d{6}"));
        assertArrayEquals(jpeg(), StandIns.s3.get(BUCKET, lastKey()));
        assertEquals(View.INVISIBLE, shown(list, 0, R.id.imageUpload));

        // Pictures are named and keyed by the second: the next one is taken a moment later.
        Thread.sleep(1100);
        // Full screen: the system camera writes the picture where it is told; S3 is down.
        StandIns.s3.stop();
        chat.findViewById(R.id.cameraButton).performClick();
        camera(chat).getChildAt(2).performClick();
        systemCamera(chat);
        rowsReady(list, 2);
        runUpload(chat);
        assertEquals(View.VISIBLE, shown(list, 1, R.id.retry));

        // The uploads table is keyed by the second: a person taps retry a moment after the first
        // upload, not within the same second.
        Thread.sleep(1100);
        StandIns.s3 = S3Server.start(StandIns.S3_PORT);
        list.getAdapter().getView(1, null, list).findViewById(R.id.retry).performClick();
        assertEquals(View.VISIBLE, shown(list, 1, R.id.imageUpload));
        runUpload(chat);
        assertArrayEquals(jpeg(), StandIns.s3.get(BUCKET, lastKey()));
        assertEquals(View.INVISIBLE, shown(list, 1, R.id.imageUpload));
        assertEquals(View.INVISIBLE, shown(list, 1, R.id.retry));
    }

    @Test
    public void theCameraPanelWaitsOutACameraThatAnotherAppHolds() throws Exception {
        ActivityController<FireBaseChatActivity> screen = chatFromTheLauncher("9800000133");
        FireBaseChatActivity chat = screen.get();

        // The panel opens with no picture and its shutter takes none; once the camera is free, the
        // app left and come back to takes one.
        JpegCamera.busy = true;
        chat.findViewById(R.id.cameraButton).performClick();
        surfaceShown(chat);
        camera(chat).getChildAt(1).performClick();
        screen.pause().resume();
        JpegCamera.busy = false;
        screen.pause().resume();
        surfaceShown(chat);
        camera(chat).getChildAt(1).performClick();
        rowsReady((ListView) chat.findViewById(R.id.chatList), 1);
    }

    @Test
    public void listPhotosGoThroughTheAddressScreenToS3WithTheLabel() throws Exception {
        String user = "9800000132";
        AppRun.signUp(user);
        new VerifyUser(context).setVerifiedNumber(user);
        AppRun.shopIn("Powai", "Mumbai");
        // The store closes and opens at one time, so the store-closed question is always asked.
        StandIns.backend.setConfig("config_start_delivery", "23:59:59");
        StandIns.backend.setConfig("config_end_delivery", "23:59:59");
        AppRun.launch();
        assertTrue(AppRun.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return context.getSharedPreferences("Config_File", Context.MODE_PRIVATE)
                        .getString("config_start_delivery", "").equals("23:59:59");
            }
        }));
        // Home, as the summary opens it after an order.
        Activity home = open(new Intent(context, MainActivity.class));

        // Saved as a new address.
        Activity address = listPhoto(home);
        ((EditText) address.findViewById(R.id.nameEdit)).setText("Asha");
        ((EditText) address.findViewById(R.id.houseEdit)).setText("12 Lake Road");
        // Declined at first and saved again, it stays one address.
        address.findViewById(R.id.deliverButton).performClick();
        storeClosed().getActionButton(DialogAction.NEGATIVE).performClick();
        address.findViewById(R.id.deliverButton).performClick();
        Activity upload = storeClosedYes(address);
        assertEquals(1, StandIns.backend.addresses(user).size());
        String label = "Asha | 12 Lake Road | Powai | Mumbai | " + user;
        shownSoon(upload, R.id.s3OrderSuccessful);
        assertTrue(lastKey().startsWith(user + "/"));
        assertEquals(label, StandIns.s3.metadata(BUCKET, lastKey()).get("x-amz-meta-label"));
        upload.findViewById(R.id.s3ContinueShoppingButton).performClick();
        assertEquals(FireBaseChatActivity.class.getName(), shadowOf(upload).getNextStartedActivity().getComponent().getClassName());

        // Delivered to the saved address, first with S3 down, then offline, then again.
        address = listPhoto(home);
        StandIns.s3.stop();
        address.findViewById(R.id.deliverButton).performClick();
        Activity retry = storeClosedYes(address);
        shownSoon(retry, R.id.s3UploadFailed);
        assertTrue(AppRun.describe(retry).contains(context.getString(R.string.s3_upload_generic_error)));
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        retry.findViewById(R.id.retryS3UploadButton).performClick();
        assertTrue(AppRun.describe(retry).contains(context.getString(R.string.s3_upload_internet_error)));
        shadowOf(connectivity).setActiveNetworkInfo(online);
        StandIns.s3 = S3Server.start(StandIns.S3_PORT);
        retry.findViewById(R.id.retryS3UploadButton).performClick();
        shownSoon(retry, R.id.s3OrderSuccessful);
        assertEquals(label, StandIns.s3.metadata(BUCKET, lastKey()).get("x-amz-meta-label"));
    }

    /** Home tile, "take a photo", on to the address screen. */
    private Activity listPhoto(Activity home) throws Exception {
        home.findViewById(R.id.shopListViewRL).performClick();
        Activity pick = open(shadowOf(home).getNextStartedActivity());
        pick.findViewById(R.id.takeListButton).performClick();
        systemCamera(pick);
        return open(shadowOf(pick).getNextStartedActivity());
    }

    private static S3UploadActivity storeClosedYes(Activity address) {
        storeClosed().getActionButton(DialogAction.POSITIVE).performClick();
        return (S3UploadActivity) open(shadowOf(address).getNextStartedActivity());
    }

    private static MaterialDialog storeClosed() {
        assertTrue(AppRun.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
                return dialog.isShowing() && dialog.getTitleView().getText().toString().equals("Store Closed");
            }
        }));
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    /** As the system camera does: writes a picture where it is told and answers OK. */
    private static void systemCamera(Activity from) throws Exception {
        Intent capture = shadowOf(from).getNextStartedActivity();
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Files.write(new File(output.getPath()).toPath(), jpeg());
        shadowOf(from).receiveResult(capture, Activity.RESULT_OK, null);
    }

    /** Runs the upload service that the camera or the retry started. */
    private void runUpload(FireBaseChatActivity chat) {
        Intent started = shadowOf(chat).getNextStartedService();
        while (!started.getComponent().getClassName().equals(S3UploadService.class.getName())) {
            started = shadowOf(chat).getNextStartedService();
        }
        Robolectric.buildIntentService(S3UploadService.class, started).create().handleIntent();
        AppRun.advance(100);
    }

    private static void shownSoon(final Activity screen, final int id) {
        assertTrue(AppRun.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return screen.findViewById(id).isShown();
            }
        }));
    }

    /** As the window does when the panel's preview surface appears: the preview starts on it. */
    private static void surfaceShown(FireBaseChatActivity chat) {
        CameraPreview preview = (CameraPreview) camera(chat).getChildAt(0);
        preview.surfaceCreated(preview.getHolder());
    }

    /** The key of the object S3 was sent last. */
    private static String lastKey() {
        List<String> keys = StandIns.s3.keys();
        return keys.get(keys.size() - 1).substring(BUCKET.length() + 1);
    }

    private static ViewGroup camera(FireBaseChatActivity chat) {
        AppRun.advance(100);
        return (ViewGroup) chat.getSupportFragmentManager().findFragmentById(R.id.sample_chat_fragment).getView();
    }

    /** The chat list once it holds this many rows. */
    private static ListView rowsReady(final ListView list, final int rows) {
        assertTrue(AppRun.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getCount() == rows;
            }
        }));
        return list;
    }

    /** The visibility of this view of the row as it is drawn now. */
    private static int shown(ListView list, int position, int id) {
        AppRun.advance(100);
        return list.getAdapter().getView(position, null, list).findViewById(id).getVisibility();
    }

    private static Activity open(Intent intent) {
        try {
            Activity next = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class), intent).setup().get();
            AppRun.advance(100);
            return next;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static byte[] jpeg() {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", out);
            return out.toByteArray();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
