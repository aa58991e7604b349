package com.zalsatix.utils.vimeo;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zalsatix.eventbrowser.IliApplication;
import com.zalsatix.eventbrowser.R;
import com.zalsatix.network.NetworkResponseHandler;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.concurrent.CountDownLatch;

/**
 * IntentService that uploads one video file per handled intent, shows its progress in a
 * notification and reports progress and completion through local broadcasts.
 */
public class UploadService extends IntentService{


    private static final String TAG = UploadService.class.getName();
    private static int notificationIdGen = 0;
    private boolean showProgress;
    private int notificationId;
    private Exception exception;
    // Counted down when the upload of the intent being handled has ended.
    private CountDownLatch uploadEnded;
    private File upFile;
    private String jsonDataToServer;
    private NotificationManager mNotificationManager;
    private NotificationCompat.Builder notiBuilder;

    public UploadService() {
        super("VimeoUploadService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The static counter gives each handled intent its own notification id, so uploads started
        // one after another do not overwrite each other's notification.
        notificationId = notificationIdGen++;
        exception = null;
        uploadEnded = new CountDownLatch(1);
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Log.e("Vimeo video upload", "Service Started");
        Bundle extras = intent.getExtras();
        // The intent must carry the extras "jsonToServer", "showProgress" and "filePath"; a
        // missing "filePath" makes the File constructor throw.
        jsonDataToServer = extras.getString("jsonToServer");
        showProgress = extras.getBoolean("showProgress");
        upFile = new File(extras.getString("filePath"));

        // From API 26 a notification shows only on a channel: the app's one channel, as for pushes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mNotificationManager.createNotificationChannel(new NotificationChannel("channel_id",
                    getString(R.string.channel_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
        notiBuilder = new NotificationCompat.Builder(this, "channel_id");

        Log.e("Vimeo video upload", "onHandleIntent():  - " + upFile.getAbsolutePath() + " - " + jsonDataToServer + " - " + showProgress);
        startUpload();
        // The upload goes on in callbacks on the main thread and in its own threads; the next
        // intent waits for its end, so it does not overwrite the fields this upload still uses.
        try {
            uploadEnded.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }


    protected void startUpload() {
        Log.e("Vimeo video upload", "startUpload(): start");
        generateUploadTicket();
    }

    private void generateUploadTicket(){
        Long fileSize = null;
        // The size stays null when the file is missing, is not a regular file or is empty.
        if(upFile != null && upFile.exists() && upFile.isFile() && upFile.length() != 0)
            fileSize = upFile.length();
        IliApplication.getInstance().getIliRequester().createVimeoUploadTicket(fileSize, new NetworkResponseHandler<UploadTicket>() {

            @Override
            public void onRequestAddedToQueue(int requestId) {

            }

            @Override
            public void handleCommonErrorBehaviour() {
                exception = new Exception("ERROR creating the upload ticket");
                endUpload();
            }

            // The notification content is created only once a ticket exists, because the progress
            // updates write into this same RemoteViews.
            @Override
            public void onSuccess(UploadTicket uploadTicket) {

                RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.upload_progress_not_done_notification);

                notiBuilder
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setContent(contentView);

                uploadVideo(uploadTicket, contentView);
            }

        });
    }

    /**
     * Starts two concurrent jobs: a polling thread that reads the uploaded byte count, and an
     * AsyncTask that sends the file. The poller alone decides when to finalize or to report that
     * the transfer failed.
     */
    private void uploadVideo(final UploadTicket uploadTicket, final RemoteViews contentView ) {
        final UploadVideoAsyncTask transfer = new UploadVideoAsyncTask(uploadTicket.getUploadLink());
        Runnable progressGetter = new Runnable() {
            @Override
            public void run() {

                while (true) {

                    Long uploaded = null;

                    try {
                        uploaded = IliApplication.getInstance().getIliRequester().checkVimeoUpload(uploadTicket.getUploadLink());
                    } catch (IOException e) {
                        Log.e("Vimeo Video Upload", e.getMessage() + "asd", e);
                    }

                    // A count equal to the file length, or a transfer that has ended with a 2xx
                    // status, ends polling and triggers finalization; a transfer that has ended
                    // otherwise ends it with an error. A null count (the check threw an
                    // IOException) is only checked again.
                    Integer status = transfer.status;
                    if (uploaded != null && uploaded.equals(upFile.length()) || status != null && status / 100 == 2) {
                        Log.e("Vimeo Video Upload", "IliActivity.onVimeoProgressUpdate.onPostExec(): cancel");
                        finalizeVimeoUpload(uploadTicket.getCompletePayload());
                        break;
                    } else if (status != null) {
                        exception = new Exception("ERROR sending the video file: " + status);
                        endUpload();
                        break;
                    } else if (uploaded != null) {
                        Log.e("Vimeo Video Upload", "IliActivity.onVimeoProgressUpdate.onPostExec(): " + uploaded);
                        updateProgress(uploaded, contentView);
                    }

                    // Waits one second between checks so the upload link is not polled
                    // continuously.
                    try {//esperamos 1 segundo entre cada intento
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                    }
                }

            }
        };
        new Thread(progressGetter).start();
        transfer.execute();
    }

    /**
     * Completes the upload with the ticket's payload; on success the returned URL is passed on to
     * the app server.
     */
    private void finalizeVimeoUpload(String completePayload) {
        IliApplication.getInstance().getIliRequester().completeVimeoUpload(completePayload, new NetworkResponseHandler<String>() {

            @Override
            public void onSuccess(String fullUrl) {
                uploadVideoInformationToIliServer(fullUrl);
            }

            @Override
            public void onRequestAddedToQueue(int requestId) {
            }

            @Override
            public void handleCommonErrorBehaviour() {
                exception = new Exception("ERROR completing the upload");
                endUpload();
            }
        });
    }

    private void uploadVideoInformationToIliServer(String fullUrl) {
        IliApplication.getInstance().getIliRequester().uploadVideoInformationToIliServer(jsonDataToServer, fullUrl, new NetworkResponseHandler<Boolean>() {

            @Override
            public void onSuccess(Boolean success) {
                // A false result is recorded in the exception field so that endUpload reports an
                // error.
                if (!success) {
                    exception = new Exception("ERROR uploading video data to main server");
                }
                endUpload();
            }

            @Override
            public void onRequestAddedToQueue(int requestId) {
            }

            @Override
            public void handleCommonErrorBehaviour() {
                Log.e(TAG, "uploadVideoInformationToIliServer error");
                exception = new Exception("ERROR uploading video data to main server");
                endUpload();
            }
        });
    }


    private class UploadVideoAsyncTask extends AsyncTask<Void,Void, Void> {

        private String uploadUrl;
        // The HTTP status of the transfer once it has ended, -1 when it failed before an answer.
        private volatile Integer status;

        UploadVideoAsyncTask(String uploadUrl) {
            this.uploadUrl = uploadUrl;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            status = IliApplication.getInstance().getIliRequester().uploadVideo(uploadUrl, upFile);
            return null;
        }
    }

    /**
     * Example: 5242880 of 10485760 bytes gives "5.00MB / 10.00MB (50.0%)" and a progress bar value
     * of 50.
     */
    private void updateProgress(Long currentUploadSize, RemoteViews contentView) {

        long totalLength = upFile.length();
        double progress = 1.0 * currentUploadSize / totalLength * 100;
        String loaded = new DecimalFormat("#0.00").format(currentUploadSize / 1024.0 / 1024.0);
        String total = new DecimalFormat("#0.00").format(totalLength / 1024.0 / 1024.0);
        String progressText = loaded + "MB / " + total + "MB ("
                + new DecimalFormat("#0.0").format(progress) + "%)";

        contentView.setProgressBar(R.id.progressBar, 100, (int) progress, false);
        contentView.setTextViewText(R.id.progressBarText, progressText);
        mNotificationManager.notify(notificationId, notiBuilder.build());

        // Listeners get both the current and the total size, so they can compute progress
        // themselves.
        Intent i = new Intent("com.zalsatix.utils.vimeo_upload.IliVimeoUploader.UPDATE");
        i.putExtra("currentUploadSize", currentUploadSize);
        i.putExtra("fileSize", upFile.length());
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }

    /**
     * Replaces the progress notification under the same id with one that tells of success or
     * failure, and broadcasts DONE, with "error" set when the exception field is non-null.
     */
    protected void endUpload() {
        Intent i = new Intent("com.zalsatix.utils.vimeo_upload.IliVimeoUploader.DONE");
        if (exception != null) {
            Log.e("Upload Video", exception.getMessage(), exception);
            i.putExtra("error", true);
        } else {
            Log.e("Upload Video", "Upload Complete");
            i.putExtra("error", false);
        }
        Log.e("Vimeo video upload", "UploadService.endUpload()");

        Bitmap largeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);

        notiBuilder = new NotificationCompat.Builder(this, "channel_id");
        notiBuilder.setSmallIcon(R.drawable.ic_stat_notification)
                .setLargeIcon(largeIcon)
                .setContentTitle(getString(R.string.videoUpload))
                .setContentText(getString(exception != null ? R.string.videoUploadError : R.string.videoUploadSuccessful));
        mNotificationManager.notify(notificationId, notiBuilder.build());
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
        uploadEnded.countDown();
    }


}
