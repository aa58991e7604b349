/*
 * Shows a modal dialog that reports transfer progress as megabytes and a percentage. create
 * returns null for a destroyed or finishing activity, so callers must check the result before
 * using it. The constructor inflates the layout and shows the dialog at once. update can then be
 * called any number of times, and close or the hide button dismisses the dialog. Back presses and
 * outside touches cannot cancel it.
 */
package com.zalsatix.view;

import android.app.AlertDialog;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalsatix.eventbrowser.IliActivity;
import com.zalsatix.eventbrowser.R;

import java.text.DecimalFormat;

public class IliProgressBar {

    public static IliProgressBar create(IliActivity activity) {

        // Activity.isDestroyed exists only from API 17, so older devices check only isFinishing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            if(activity.isDestroyed()) {
                return null;
            }
        }

        if(activity.isFinishing()) {
            return null;
        }

        return new IliProgressBar(activity);
    }

    private AlertDialog adb;
    private TextView progressBarText;
    private ProgressBar progressBar;

    private IliProgressBar(IliActivity activity){
        LayoutInflater inflater = LayoutInflater.from(activity);
        View layout = inflater.inflate(R.layout.progress_bar_template, null);

        progressBarText = (TextView)layout.findViewById(R.id.progressBarText);
        progressBar = (ProgressBar)layout.findViewById(R.id.progressBar);

        Button hideBtn = (Button)layout.findViewById(R.id.progressBarHideBtn);
        hideBtn.setVisibility(View.VISIBLE);
        hideBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // adb is assigned later in the constructor, which always happens before the button
                // can be clicked.
                if(adb.isShowing()) {
                    adb.dismiss();
                }
            }
        });

        adb = new AlertDialog.Builder(activity, R.style.AppSpecializedDialogs).create();
        adb.setView(layout);
        adb.setCanceledOnTouchOutside(false);
        adb.setCancelable(false);
        adb.show();
    }

    public void close(){
        if(adb != null && adb.isShowing()) {
            adb.dismiss();
        }
    }

    /**
     * Example: 5,242,880 of 10,485,760 bytes gives "5.00MB / 10.00MB (50.0%)" and progress 50; the
     * bar's value truncates the percentage, so 99.9 becomes 99.
     */
    public void update(long bytesSoFar, long sizeOfFile) {

        double percent = (((double)bytesSoFar / sizeOfFile)*100.0d);
        String mbSoFar = new DecimalFormat("#0.00").format((double)bytesSoFar / 1024 / 1024);
        String mbTotal = new DecimalFormat("#0.00").format((double)sizeOfFile / 1024 / 1024);
        String percentText = new DecimalFormat("#0.0").format(percent);
        String progressText = mbSoFar + "MB / "+mbTotal+"MB ("+percentText+"%)";
        progressBarText.setText(progressText);
        progressBar.setProgress((int)percent);
    }

}
