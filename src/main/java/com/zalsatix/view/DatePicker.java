package com.zalsatix.view;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import java.util.Calendar;

/**
 * Date dialog that opens on today's date and hands the picked date to its listener, with the
 * month counted from 1.
 */
public class DatePicker extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    /**
     * Must be set before a date is picked, since onDateSet calls it unchecked; it is not restored
     * when the fragment is recreated.
     */
    private ResultListener resultListener;

    public void setResultListener(ResultListener resultListener) {
        this.resultListener = resultListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Calendar calendar = Calendar.getInstance();
        // Opens on today by the device's clock and time zone; the MONTH passed here is counted
        // from 0 too.
        return new DatePickerDialog(getActivity(), this, calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
    }

    @Override
    public void onDateSet(android.widget.DatePicker view, int year, int month, int dayOfMonth) {
        // The platform dialog counts months from 0.
        resultListener.onDateSelected(year, month + 1, dayOfMonth);
    }

    public interface ResultListener {
        void onDateSelected(int year, int month, int day);
    }
}
