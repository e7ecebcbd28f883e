/*
 * Shows a platform date picker opened on a given date and reports the chosen year, month and day
 * to a listener, together with the tag the picker was opened with. A static open call builds the
 * fragment, stores the date and tag in fields, registers the listener through the base class and
 * shows it under that tag. The tag and the date's millisecond time go into the state bundle and
 * are read back in onCreateDialog. The listener is fetched again through getListener in
 * onActivityCreated, so a recreated fragment can still deliver its result.
 */
package com.welviro.oetouch.ui.dialogs;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;
import android.widget.DatePicker;

import com.welviro.sdk.ui.dialogs.ListenerDialogFragment;

import java.util.Calendar;
import java.util.Date;

public class DatePickerFragment extends ListenerDialogFragment implements DatePickerDialog.OnDateSetListener
{
    private Calendar date;
    private String dateTag;
    private OnDateSelectedListener listener;

    /**
     * Converts with toCalendar first, so a null Date opens the picker on the current date.
     */
    public static void open(FragmentManager fm, Date date, String tag, OnDateSelectedListener listener)
    {
        DatePickerFragment.open(fm, toCalendar(date), tag, listener);
    }

    public static void open(FragmentManager fm, Calendar date, String tag, OnDateSelectedListener listener)
    {
        DatePickerFragment fragment = new DatePickerFragment();
        fragment.date = date;
        fragment.dateTag = tag;
        fragment.setListener(listener);

        fragment.show(fm, tag);
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // Must run before the date fields are read: after recreation the fields start unset and
        // only the bundle holds the values, while on a first show the values come from open.
        restoreState(savedInstanceState);
        return new DatePickerDialog(getActivity(), this,
                                    date.get(Calendar.YEAR),
                                    date.get(Calendar.MONTH),
                                    date.get(Calendar.DAY_OF_MONTH));
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (dateTag != null)
        {
            outState.putString("date_tag", dateTag);
        }
        if (date != null)
        {
            outState.putLong("date_time", date.getTimeInMillis());
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        listener = getListener(OnDateSelectedListener.class);
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day)
    {
        if (listener != null)
        {
            // A fresh Calendar keeps the current time of day and time zone, and only year, month
            // and day are replaced; month is zero-based, exactly as the picker hands it over.
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.YEAR, year);
            cal.set(Calendar.MONTH, month);
            cal.set(Calendar.DAY_OF_MONTH, day);

            listener.onDateSelected(dateTag, cal);
        }
    }

    private void restoreState(Bundle state)
    {
        if (state != null)
        {
            dateTag = state.getString("date_tag");

            // A missing key reads as 0, which the check below treats as absent, leaving date at
            // the current time.
            long dtime = state.getLong("date_time");

            date = Calendar.getInstance();
            if (dtime > 0)
            {
                date.setTimeInMillis(dtime);
            }
        }
    }

    private static Calendar toCalendar(Date date)
    {
        Calendar cal = Calendar.getInstance();
        if (date != null)
        {
            cal.setTime(date);
        }
        return cal;
    }

    public interface OnDateSelectedListener
    {
        void onDateSelected(String tag, Calendar date);
    }
}
