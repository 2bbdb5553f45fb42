package in.fenlarex.app.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import in.fenlarex.app.activity.FireBaseChatActivity;
import in.fenlarex.app.helper.OrderHelper;
import in.fenlarex.app.services.S3UploadService;
import in.fenlarex.app.utilities.VerifyUser;
import in.instafresh.app.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Full-screen camera preview with a shutter button and a button that hands off to the system
 * camera app; either path uploads the photo, records it as pending, posts it to the chat and
 * closes the fragment.
 */
public class CameraFragment extends Fragment {

    private String TAG = "CAMERA_CALLBACK";
    private ImageView shutterButton;
    private File destination;
    private static final int PICK_Camera_IMAGE = 3;
    private FrameLayout sample_chat_fragment;
    private VerifyUser verifyUser;
    private String phone;
    private Camera mCamera;
    private CameraPreview mPreview;
    private RelativeLayout rl1;

    @Override

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Camera.open() returns null when the camera is busy or missing: the preview stays blank
        // and the camera is set up when onResume opens it.
        mCamera = getCameraInstance();//інтегруємо камеру
        mPreview = new CameraPreview(getActivity(), mCamera);//створюємо об'єкт класу CameraPreview,передаємо його у конструктор як аргумент


        View view = inflater.inflate(R.layout.fragment_cameraview, container, false);
        rl1 = (RelativeLayout) view.findViewById(R.id.rl1);
        RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

        mPreview.setLayoutParams(layout);

        rl1.addView(mPreview);
        shutterButton = new ImageView(getActivity());
        ImageView systemCameraButton = new ImageView(getActivity());


        setUpCamera();

        // After one tap the shutter is replaced with a no-op listener so repeated taps cannot call
        // takePicture while a capture is in progress; mPicture restores the real listener. With no
        // camera open the tap does nothing.
        shutterButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mCamera == null) {
                    return;
                }
                mCamera.takePicture(null, null, mPicture);

                shutterButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        // Ignore taps while the picture is being taken

                    }

                });

            }

        });

        // Looked up in the host activity, not this fragment's view, so it is null unless the
        // activity layout has that id.
        sample_chat_fragment = (FrameLayout) getActivity().findViewById(R.id.sample_chat_fragment);
        systemCameraButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                try {
                    // If the temp file cannot be created, the system camera is not started.
                    destination = createTempImageFile();
                } catch (Exception e) {
                    return;
                }
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(destination));
                startActivityForResult(intent, PICK_Camera_IMAGE);
            }

        });

        TextView tv = new TextView(getActivity());
        tv.setText("Tap to send a photo of your order");
        tv.setTextSize(16f);
        tv.setTextColor(getResources().getColor(R.color.white));

        Picasso.with(getActivity()).load(R.drawable.camera_send).into(shutterButton);
        Picasso.with(getActivity()).load(R.drawable.full_screen).into(systemCameraButton);

        // Sizes are raw pixels, not dp, so the buttons look smaller on dense screens.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(180, 180);
        RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(80, 80);
        RelativeLayout.LayoutParams lp3 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        lp2.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        lp2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        lp2.setMargins(30, 0, 0, 30);
        lp3.addRule(RelativeLayout.CENTER_HORIZONTAL);
        lp3.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        lp3.setMargins(0, 30, 0, 0);
        shutterButton.setAlpha(0.7f);
        systemCameraButton.setAlpha(1f);
        shutterButton.setLayoutParams(lp);
        systemCameraButton.setLayoutParams(lp2);
        tv.setLayoutParams(lp3);
        rl1.addView(shutterButton);
        rl1.addView(systemCameraButton);
        rl1.addView(tv);
        return rl1;

    }

    /**
     * Returns null instead of throwing when the camera cannot be opened; callers must check.
     */
    public static Camera getCameraInstance(){
        Camera c = null;
        try {
            c = Camera.open(); // пытаемся получить камеру
        }
        catch (Exception e){
            // камера занята или недоступна, получим ошибку

        }
        return c; // возвращаем камеру
    }


    @Override
    public void onPause() {
        super.onPause();
        // Releasing on pause frees the camera for other apps; onResume reopens it because mCamera
        // is then null.
        releaseCamera();              // release the camera immediately on pause event
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reopens the camera and sets it up as onCreateView does; a camera still not available
        // leaves the preview blank until the next resume.
        if (mCamera == null) {
            mCamera = getCameraInstance();
            // The new preview takes the place of the one holding the released camera, below the
            // buttons.
            CameraPreview oldPreview = mPreview;
            mPreview = new CameraPreview(getActivity(), mCamera);
            mPreview.setLayoutParams(oldPreview.getLayoutParams());
            rl1.removeView(oldPreview);
            rl1.addView(mPreview, 0);
            setUpCamera();
        }
    }

    /**
     * Sets up an open camera; with none open (busy or missing) it does nothing. Picks the supported
     * picture size with the largest width; a later size only wins if strictly wider, so ties keep
     * the earlier one.
     */
    private void setUpCamera() {
        if (mCamera == null) {
            return;
        }
        Camera.Parameters params = mCamera.getParameters();

        List<Camera.Size> pictureSizes = params.getSupportedPictureSizes();
        Camera.Size widestSize = pictureSizes.get(0);
        for(int i=0;i<pictureSizes.size();i++) {
            if(pictureSizes.get(i).width > widestSize.width)
                widestSize = pictureSizes.get(i);
        }

        params.setPictureSize(widestSize.width, widestSize.height);

        params.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
        params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        params.setSceneMode(Camera.Parameters.SCENE_MODE_AUTO);
        params.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);
        params.setExposureCompensation(0);
        params.setPictureFormat(ImageFormat.JPEG);
        params.setJpegQuality(80);
        // Rotation 90 tags the JPEG for a portrait-held back camera; setParameters failures here
        // are swallowed, so unsupported modes leave the camera on its defaults.
        params.setRotation(90);
        try {
            mCamera.setParameters(params);
        }
        catch (Exception e){}
    }

    private void releaseCamera() {
        if (mCamera != null){
            mCamera.release();        // release the camera for other applications
            mCamera = null;
        }
    }

    /**
     * Saves the JPEG, restarts the preview (takePicture stops it), then uploads and posts the file;
     * when the file cannot be made or written, the panel closes with nothing sent.
     */
    private Camera.PictureCallback mPicture = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {

            File pictureFile = getOutputMediaFile(MEDIA_TYPE_IMAGE);

            if (pictureFile == null){
                Log.d(TAG, "Error creating media file, check storage permissions: ");
                ((FireBaseChatActivity) getActivity()).onBackPressed();
                return;
            }

            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(pictureFile);
                fos.write(data);
                fos.close();
                mCamera.startPreview();
            } catch (FileNotFoundException e) {
                Log.d(TAG, "File not found: " + e.getMessage());
                ((FireBaseChatActivity) getActivity()).onBackPressed();
                return;
            } catch (IOException e) {
                Log.d(TAG, "Error accessing file: " + e.getMessage());
                // Only opening the stream throws FileNotFoundException, so fos is set here.
                try {
                    fos.close();
                } catch (IOException closing) {
                }
                ((FireBaseChatActivity) getActivity()).onBackPressed();
                return;
            }
            verifyUser = new VerifyUser(getActivity());
            phone = verifyUser.getPendingMobile();
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
            // Upload key is the pending mobile number plus a second-resolution timestamp, e.g.
            // 9876543210/20240101_120000; two photos in one second share a key.
            String fileNameParm = phone + "/" + timeStamp;
            Intent i = new Intent(getActivity(), S3UploadService.class);
            String fileName = pictureFile.getAbsolutePath();
            i.putExtra("in.fenlarex.app.activity.PARAM1", fileName);
            i.putExtra("in.fenlarex.app.activity.PARAM2", fileNameParm);
            i.putExtra("in.fenlarex.app.activity.MODE", "in.fenlarex.app.activity.UPLOAD");
            getActivity().startService(i);
            OrderHelper fileNameDBHelper = OrderHelper.getInstance(getActivity());
            fileNameDBHelper.insertPending(fileName);
            ((FireBaseChatActivity) getActivity()).addTemp(fileName);
            ((FireBaseChatActivity) getActivity()).sendImageChatMessage(fileName, fileNameParm);
            // Re-arms the shutter with the same one-shot guard used in onCreateView.
            shutterButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    mCamera.takePicture(null, null, mPicture);

                    shutterButton.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            // Ignore taps while the picture is being taken

                        }

                    });

                }

            });
            ((FireBaseChatActivity) getActivity()).onBackPressed();
        }
    };

    public static final int MEDIA_TYPE_IMAGE = 1;
    public static final int MEDIA_TYPE_VIDEO = 2;

    /** Create a file Uri for saving an image or video */
    private static Uri getOutputMediaFileUri(int type){
        return Uri.fromFile(getOutputMediaFile(type));
    }

    /**
     * Returns null for an unknown type or when the directory cannot be created; the name has
     * second resolution, so two captures in one second overwrite each other.
     */
    private static File getOutputMediaFile(int type){
        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), "Instafrsh Pictures");
        // This location works best if you want the created images to be shared
        // between applications and persist after your app has been uninstalled.

        // Create the storage directory if it does not exist
        if (! mediaStorageDir.exists()){
            if (! mediaStorageDir.mkdirs()){
                Log.d("Instafrsh Pictures", "failed to create directory");
                return null;
            }
        }

        // Create a media file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        File mediaFile = null;
        if (type == MEDIA_TYPE_IMAGE){
            mediaFile = new File(mediaStorageDir.getPath() + File.separator +
                    "IMG_"+ timeStamp + ".jpg");
        } else if(type == MEDIA_TYPE_VIDEO) {
            mediaFile = new File(mediaStorageDir.getPath() + File.separator +
                    "VID_"+ timeStamp + ".mp4");
        } else {
            return null;
        }
        return mediaFile;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any non-OK result, including cancel, just closes the fragment without uploading.
        if (requestCode == PICK_Camera_IMAGE) {
            if (resultCode == Activity.RESULT_OK) {
                verifyUser = new VerifyUser(getActivity());
                phone = verifyUser.getPendingMobile();
                String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                String fileNameParm = phone + "/" + timeStamp;
                Intent i = new Intent(getActivity(), S3UploadService.class);
                i.putExtra("in.fenlarex.app.activity.PARAM1", destination.getAbsolutePath());
                i.putExtra("in.fenlarex.app.activity.PARAM2", fileNameParm);
                i.putExtra("in.fenlarex.app.activity.MODE", "in.fenlarex.app.activity.UPLOAD");
                getActivity().startService(i);
                OrderHelper fileNameDBHelper = OrderHelper.getInstance(getActivity());
                fileNameDBHelper.insertPending(destination.getAbsolutePath());
                ((FireBaseChatActivity) getActivity()).addTemp(destination.getAbsolutePath());
                ((FireBaseChatActivity) getActivity()).sendImageChatMessage(destination.getAbsolutePath(), fileNameParm);
                getActivity().onBackPressed();
            }
            else{
                getActivity().onBackPressed();
            }
        }
    }

    /**
     * createTempFile appends a random part to the prefix, so names stay unique even within the
     * same second.
     */
    private File createTempImageFile() throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        // App-specific external directory, which needs no storage permission from API 19 on.
        File storageDir = getActivity().getExternalFilesDir(null);
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );
        return image;
    }

}
