/*
 * Turns a camera or gallery activity result into an uploaded image. extractFileFromIntent resolves
 * the image file and stores its EXIF orientation in the static ANGLE, and uploadPhoto then builds
 * an instance with that angle. upload decodes a rotated bitmap and sends it through the
 * application's requester, either as a profile picture or as a general image with jsonData. A
 * progress dialog is shown for the request; the network callbacks dismiss it and show a result
 * alert. On success the profile is refetched, and a ProfilePicture activity is handed the new
 * bitmap.
 */
package com.zalsatix.utils;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import com.zalsatix.eventbrowser.IliActivity;
import com.zalsatix.eventbrowser.IliApplication;
import com.zalsatix.eventbrowser.R;
import com.zalsatix.eventbrowser.exceptions.ImageProcessingException;
import com.zalsatix.eventbrowser.page.sidebar.ProfilePicture;
import com.zalsatix.model.dynamicauthentication.GeneralResponse;
import com.zalsatix.model.jsonobjects.getProfile.Profile;
import com.zalsatix.network.NetworkResponseHandler;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

public class IliPhotoUploader {


    /**
     * Request codes that extractFileFromIntent and isPhotoResult dispatch on.
     */
    private static final int GALLERY_CODE = 46;
    private static final int TAKE_PHOTO_CODE = 52;
    private static final String TAG = IliPhotoUploader.class.getName();
    /**
     * Static hand-off: extractFileFromIntent writes it, and uploadPhoto reads it right after for
     * the constructor, so the two calls must happen in that order.
     */
    private static int ANGLE = 0;
    private Exception exception;
    /**
     * Held weakly so this uploader does not keep the activity reachable; every use checks for null
     * first.
     */
    private WeakReference<IliActivity> context;
    private String jsonData = null;
    private boolean forProfilePicture = false;
    private File imageFile;
    private int rotationAngle;
    private ProgressDialog progress;

    private IliPhotoUploader(IliActivity context, String jsonData, File imageFile, int rotationAngle, boolean forProfilePicture) {
        this.context = new WeakReference<>(context);
        this.jsonData = jsonData;
        this.imageFile = imageFile;
        this.rotationAngle = rotationAngle;
        this.forProfilePicture = forProfilePicture;
    }

    public static void uploadPhoto(IliActivity context, int requestCode, String jsonData, Intent data, boolean forProfilePicture) throws ImageProcessingException {
        File imageFile = extractFileFromIntent(context, data, requestCode);

        new IliPhotoUploader(context, jsonData, imageFile, ANGLE, forProfilePicture).upload(forProfilePicture);
    }

    public static File extractFileFromIntent(Context context, Intent data, int requestCode) throws ImageProcessingException {
        File imageFile;
        // For a camera result the image is always the fixed temp.jpg in the app's external
        // pictures directory, and data is not read, so it may be null on this path.
        if (requestCode == TAKE_PHOTO_CODE) {
            File filesDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            //The image we're working with.
            imageFile = new File(filesDir, "temp.jpg");

            if (!imageFile.exists()) {
                throw new ImageProcessingException("File does not exist");
            }
        } else if (requestCode == GALLERY_CODE) {
            Uri selectedImage = data.getData();

            if (selectedImage == null) {
                throw new ImageProcessingException("Selected image was null");
            }

            // MediaStore's DATA column holds the file-system path behind the content Uri.
            String[] filePathColumn = {MediaStore.Images.Media.DATA};

            Cursor cursor = context.getContentResolver().query(selectedImage, filePathColumn, null, null, null);
            if (cursor == null) {
                throw new ImageProcessingException("Cursor was null");
            }

            // No row, or a null MediaStore DATA column (as some content providers give), leaves no
            // path to read the image from.
            String imagePath = cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndex(filePathColumn[0])) : null;
            cursor.close();
            if (imagePath == null) {
                throw new ImageProcessingException("No file path for the selected image");
            }

            imageFile = new File(imagePath);
        } else {
            throw new ImageProcessingException("Failed to extract image.");
        }
        // Reset first, so a failed orientation read leaves 0 rather than the previous image's
        // angle.
        ANGLE = 0;
        try {
            ANGLE = IliBitmapUtils.findPhotoOrientation(imageFile.getAbsolutePath());
        } catch (IOException e) {
            Log.e("PHTO ORIENTATIOn", e.toString(), e);
        }

        return imageFile;
    }

    private void upload(boolean forProfilePicture) throws ImageProcessingException {

        // The bitmap is decoded with rotationAngle applied before either upload path sees it.
        Bitmap bitmap = IliBitmapUtils.getBitmapFromFile(imageFile, rotationAngle);
        if (forProfilePicture) {
            uploadProfilePicture(bitmap);
        } else {
            uploadImage(bitmap);
        }
    }

    private void uploadProfilePicture(Bitmap bitmap) throws ImageProcessingException {
        handlePreExecute();
        // Success and the common-error callback both end in handlePostExecute, which dismisses the
        // progress dialog and shows the matching alert. A server failure also shows the server's
        // message as a toast.
        IliApplication.getInstance().getIliRequester().uploadProfilePicture(bitmap, new NetworkResponseHandler<Boolean>() {
            @Override
            public void onSuccess(Boolean successful) {
                handlePostExecute(bitmap, true);
            }

            @Override
            public void handleCommonErrorBehaviour() {
                handlePostExecute(bitmap, false);

            }

            @Override
            public void onServerFailed(GeneralResponse.Error error) {
                super.onServerFailed(error);

                if(context.get() != null){
                    Toast.makeText(context.get(), error.getMessage(context.get()), Toast.LENGTH_LONG).show();
                }
            }


            // The request id is not used.
            @Override
            public void onRequestAddedToQueue(int requestID) {

            }

        });
    }

    private void uploadImage(Bitmap bitmap) throws ImageProcessingException {
        handlePreExecute();
        // Same flow as the profile upload, except jsonData is sent along with the bitmap.
        IliApplication.getInstance().getIliRequester().uploadImage(jsonData, bitmap, new NetworkResponseHandler<Boolean>() {
            @Override
            public void onSuccess(Boolean successful) {
                handlePostExecute(bitmap, true);
            }

            @Override
            public void handleCommonErrorBehaviour() {
                handlePostExecute(bitmap, false);

            }

            @Override
            public void onServerFailed(GeneralResponse.Error error) {
                super.onServerFailed(error);
                if(context.get() != null){
                    Toast.makeText(context.get(), error.getMessage(context.get()), Toast.LENGTH_LONG).show();
                }
            }



            @Override
            public void onRequestAddedToQueue(int requestID) {

            }
        });
    }

    private void handlePreExecute() {
        if(context.get() != null) {
            // The dialog exists only if the activity was still alive here, which is why
            // cancelProgress checks for null.
            progress = new ProgressDialog(context.get(), R.style.AppSpecializedDialogs);
            progress.setMessage(context.get().getString(R.string.uploading_photo));
            progress.show();
        }
    }

    private void handlePostExecute(Bitmap bitmap, boolean success) {

        cancelProgress();

        final IliActivity activity = context.get();
        // No dialog is built for an activity that is gone or closing.
        if (activity != null && !activity.isFinishing()) {

            AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AppSpecializedDialogs)
                    .setPositiveButton(R.string.ok, null).setCancelable(true);
            if (!success) {
                builder.setMessage(R.string.photoUploadError).show();

            } else {
                if (forProfilePicture) {
                    builder.setMessage(R.string.profilePhotoSuccess).show();
                } else {
                    builder.setMessage(R.string.photoUploadSuccessful).show();
                }

                // The new bitmap is pushed to the activity only for profile uploads, and only when
                // the activity implements ProfilePicture.
                if (forProfilePicture && activity instanceof ProfilePicture) {
                    ((ProfilePicture) activity).onProfilePictureChange(bitmap);

                }

                // The profile is refetched after any successful upload, profile picture or not.
                Profile.fetchProfile(activity);

            }

        }

    }

    private void cancelProgress() {

        // The dialog is only created when the activity was still available
        if (progress != null && progress.isShowing()) {

            progress.cancel();

        }


    }


    /**
     * Lets callers tell whether an activity result should be routed to uploadPhoto.
     */
    public static boolean isPhotoResult(int requestCode) {
        return requestCode == TAKE_PHOTO_CODE || requestCode == GALLERY_CODE;
    }
}
