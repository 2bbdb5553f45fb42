/*
 * Turns a picked or camera-taken photo of a shopping list into a smaller JPEG and passes its path
 * on to the address screen. Each button starts an outside activity with its own request code.
 * onActivityResult matches the code, runs scaleDown on the returned picture and starts
 * AddressActivity only when a file was written. The camera path shares capturedFile between the
 * click and the result.
 */
package in.fenlarex.app.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Toast;

import in.fenlarex.app.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The user picks or takes a photo of a shopping list. The photo is scaled down into a file, and
 * AddressActivity in UPLOAD mode gets that file's path to send it with the chosen address.
 */
public class UploadListActivity extends AppCompatActivity {

    /**
     * Request codes that tell onActivityResult whether the picture came from the picker or the
     * camera.
     */
    private static final int PICK_LIST_IMAGE = 1;
    private static final int TAKE_LIST_IMAGE = 2;
    /**
     * The longer side of the scaled picture stays at or below this many pixels.
     */
    private static final int MAX_SIDE = 1280;
    /**
     * Set when the camera starts and read back in onActivityResult, where the camera's full-size
     * photo is found.
     */
    private File capturedFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.screens_upload_list_title);
        setContentView(R.layout.activity_upload_list);

        findViewById(R.id.pickListButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                startActivityForResult(intent, PICK_LIST_IMAGE);
            }
        });

        findViewById(R.id.takeListButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The camera app writes into this empty file through EXTRA_OUTPUT, and without
                    // a file the camera is not started.
                    capturedFile = File.createTempFile("LIST_CAPTURE_", ".jpg", getExternalFilesDir(null));
                } catch (IOException e) {
                    Toast.makeText(UploadListActivity.this, "Unable to take a photo", Toast.LENGTH_SHORT).show();
                    return;
                }
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(capturedFile));
                startActivityForResult(intent, TAKE_LIST_IMAGE);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker or camera ends here silently, without the error toast.
        if (resultCode != RESULT_OK) {
            return;
        }
        String scaledPath = null;
        // The picker hands back the chosen picture as a content URI in the result, and a missing
        // one falls through to the toast.
        if (requestCode == PICK_LIST_IMAGE && data != null && data.getData() != null) {
            scaledPath = scaleDown(data.getData());
        } else if (requestCode == TAKE_LIST_IMAGE && capturedFile != null) {
            scaledPath = scaleDown(Uri.fromFile(capturedFile));
            // Only the scaled copy is sent on.
            capturedFile.delete();
        }
        if (scaledPath == null) {
            Toast.makeText(this, "Unable to read the picture", Toast.LENGTH_SHORT).show();
            return;
        }
        Intent addressIntent = new Intent(this, AddressActivity.class);
        addressIntent.putExtra("in.fenlarex.app.activity.MODE", "in.fenlarex.app.activity.UPLOAD");
        addressIntent.putExtra("in.fenlarex.app.activity.PARAM1", scaledPath);
        startActivity(addressIntent);
    }

    /**
     * Decodes the picture at a power-of-two reduction that brings its longer side to MAX_SIDE or
     * less, and writes it as a JPEG under the app's Pictures folder. Returns the file's path, or
     * null when the picture cannot be read or written.
     */
    private String scaleDown(Uri uri) {
        InputStream in = null;
        FileOutputStream out = null;
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            in = getContentResolver().openInputStream(uri);
            // With inJustDecodeBounds set, this pass fills only outWidth and outHeight and
            // allocates no pixels. The stream is used up, so a second one is opened for the real
            // decode.
            BitmapFactory.decodeStream(in, null, bounds);
            in.close();

            int sampleSize = 1;
            // Halves until the longer side fits. A 4000x3000 picture gives 4000, 2000, then 1000,
            // so sampleSize is 4 and the result is about 1000x750. When the bounds could not be
            // read the sizes are not positive, the loop never runs, and the decode below returns
            // null.
            while (Math.max(bounds.outWidth, bounds.outHeight) / sampleSize > MAX_SIDE) {
                sampleSize *= 2;
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = sampleSize;
            in = getContentResolver().openInputStream(uri);
            Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
            if (bitmap == null) {
                return null;
            }

            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
            File scaledFile = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), "LIST_" + timeStamp + ".jpg");
            out = new FileOutputStream(scaledFile);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
            // The pixels are freed at once, as only the written file is used from here.
            bitmap.recycle();
            return scaledFile.getAbsolutePath();
        } catch (IOException e) {
            return null;
        } finally {
            // Both streams are closed on every exit, and a failing close is ignored because the
            // result is already decided.
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
            }
        }
    }
}
