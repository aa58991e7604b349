/*
 * Runs the QR scanner from both ends. A live stream's tile page asks for a code through the
 * bridge. The scanner is then built from the intent the stream started and is granted the camera
 * permission. A result fed in finishes the scanner with RESULT_OK, and that result, handed back to
 * the stream, must reach the page as evaluated JavaScript. A second test checks that an empty
 * permission answer does not close the scanner.
 */
package com.zalsatix.utils;

import static com.zalsatix.eventbrowser.chat.ChatTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.zalsatix.AppTestRunner;
import com.zalsatix.eventbrowser.livestream.LiveStreamActivity;
import com.zalsatix.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

@RunWith(AppTestRunner.class)
public class QRCodeScannerJobTest {

    /** J19: a tile page asks for a QR code; once the camera may be used, the code read goes back to the page's script. */
    @Test
    public void scannedCodeGoesBackToTheTilePage() throws Exception {
        LiveStreamActivity stream = openStream("Live now").get();
        AppHost.waitFor("the tile tab", () -> find(stream.getWindow().getDecorView(), "About the show") != null);
        // The two callback names go with the request; the final assertion expects the script to
        // name the first one, onSeat, together with the code read.
        bridge(stream, "readQRCode", "onSeat", "onNoSeat");
        Intent request = AppHost.nextStartedActivity();
        // Building the scanner from the very intent the stream started keeps the request data it
        // carries.
        ActivityController<QRCodeScannerActivity> scanner = Robolectric.buildActivity(QRCodeScannerActivity.class, request).setup();
        AppHost.answerPermissionRequest(scanner, true);

        // A decoded result is handed straight to handleResult, in place of a frame from the
        // camera.
        scanner.get().handleResult(new Result("Seat 12", null, null, BarcodeFormat.QR_CODE));
        assertTrue(scanner.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(scanner.get()).getResultCode());
        // Robolectric does not carry a finished activity's result back by itself; returnResult
        // delivers it and idles the main looper, so the page's script has run before it is read.
        AppHost.returnResult(stream, request, Activity.RESULT_OK, shadowOf(scanner.get()).getResultIntent());
        // getLastEvaluatedJavascript holds only the newest script, so the callback must be the
        // last script the stream evaluated.
        String script = shadowOf(find(stream.getWindow().getDecorView(), WebView.class)).getLastEvaluatedJavascript();
        assertTrue(script, script.contains("onSeat") && script.contains("Seat 12"));
    }

    @Test
    public void anInterruptedCameraPermissionRequestLeavesTheScannerOpen() {
        QRCodeScannerActivity scanner = Robolectric.buildActivity(QRCodeScannerActivity.class).setup().get();
        // an interrupted request answers with empty arrays
        scanner.onRequestPermissionsResult(shadowOf(scanner).getLastRequestedPermission().requestCode, new String[0], new int[0]);
        assertFalse(scanner.isFinishing());
    }
}
