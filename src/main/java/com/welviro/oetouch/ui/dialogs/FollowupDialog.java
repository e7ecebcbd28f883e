/*
 * Prompts for a follow-up date and notes, then tells a listener either the chosen date and notes
 * or that no follow-up is wanted. The dialog inflates a custom layout whose date button opens
 * DatePickerFragment with this dialog as its listener, and onDateSelected writes the new date back
 * into the field and the button label. Notes are copied into a field on each text change, so the
 * positive button reports whatever is typed at that moment. Date and notes survive recreation
 * through the state bundle, and the listener is fetched again in onActivityCreated.
 */
package com.welviro.oetouch.ui.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.welviro.oetouch.util.DateFormatter;
import com.welviro.oetouch.util.KeyboardUtils;
import com.welviro.oetouch.ui.views.RuledEditText;
import com.welviro.sdk.ui.dialogs.ListenerDialogFragment;
import com.welviro.sdk.util.UIOutlet;
import com.welviro.sdk.util.UIUtils;
import com.johnstonesupply.oetouch.R;

import java.util.Calendar;
import java.util.Date;

public class FollowupDialog extends ListenerDialogFragment
        implements TextWatcher, View.OnClickListener, DatePickerFragment.OnDateSelectedListener
{
    /**
     * Used only after connectUIOutlets runs on the inflated layout in onCreateDialog.
     */
    @UIOutlet(R.id.date_btn)
    private Button dateButton;

    @UIOutlet(R.id.notes_input)
    private RuledEditText notesInput;

    private Date date;
    private String notes;
    private FollowupListener listener;

    public static void open(FragmentManager fm, Date date, String notes, FollowupListener listener)
    {
        FollowupDialog dialog = new FollowupDialog();
        dialog.date = date;
        dialog.notes = notes;
        dialog.setListener(listener);
        dialog.show(fm, "followup_dt_dialog");
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // Runs first so that restored date and notes are the values put into the views built
        // below.
        restoreState(savedInstanceState);

        Activity activity = getActivity();
        LayoutInflater inflater = activity.getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.view_followup_dialog, null);
        UIUtils.connectUIOutlets(dialogView, this);

        // With no date from open or from saved state, defaults to now, so the button label and
        // onScheduled both get a date.
        if (date == null)
        {
            date = new Date();
        }
        dateButton.setText(DateFormatter.formatDate(date));
        dateButton.setOnClickListener(this);

        // The text is set before the watcher is added, so this initial text does not pass through
        // afterTextChanged; notes already holds it.
        notesInput.setText(notes);
        notesInput.addTextChangedListener(this);
        KeyboardUtils.showKeyboard(activity, notesInput);


        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.title_followup_prompt)
               .setView(dialogView)
               .setPositiveButton(R.string.label_schedule,
                                  new DialogInterface.OnClickListener()
                                  {
                                      @Override
                                      public void onClick(DialogInterface dialog, int which)
                                      {
                                          notifyScheduled();
                                      }
                                  })
               .setNegativeButton(R.string.label_dont_schedule,
                                  new DialogInterface.OnClickListener()
                                  {
                                      @Override
                                      public void onClick(DialogInterface dialog, int which)
                                      {
                                          notifyNotScheduled();
                                      }
                                  });

        return builder.create();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        listener = getListener(FollowupListener.class);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (date != null)
        {
            outState.putLong("followup_date", date.getTime());
        }
        if (notes != null)
        {
            outState.putString("followup_notes", notes);
        }
    }

    private void restoreState(Bundle savedInstanceState)
    {
        if (savedInstanceState != null)
        {
            // A default of 0 marks an absent date, which leaves date unset here and lets
            // onCreateDialog default it to now.
            long dt = savedInstanceState.getLong("followup_date", 0);
            if (dt > 0)
            {
                date = new Date(dt);
            }
            notes = savedInstanceState.getString("followup_notes");
        }
    }

    @Override
    public void onClick(View view)
    {
        // The picker opens on the date currently held, and its result comes back through
        // onDateSelected.
        DatePickerFragment.open(getFragmentManager(), date, "date_dialog", this);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count)
    {

    }

    @Override
    public void afterTextChanged(Editable s)
    {
        // Keeps notes in step with the input, so onSaveInstanceState and notifyScheduled use the
        // latest text without reading the view.
        notes = s.toString();
    }

    @Override
    public void onDateSelected(String tag, Calendar newDate)
    {
        if (newDate != null)
        {
            // The picker's Calendar carries the current time of day, so the stored Date combines
            // the chosen day with that time.
            date = newDate.getTime();
            dateButton.setText(DateFormatter.formatDate(date));
        }
    }

    /**
     * Skipped without error when getListener returned null; the same holds for notifyNotScheduled.
     */
    private void notifyScheduled()
    {
        if (listener != null)
        {
            listener.onScheduled(date, notes);
        }
    }

    private void notifyNotScheduled()
    {
        if (listener != null)
        {
            listener.onNotScheduled();
        }
    }

    public interface FollowupListener
    {
        void onScheduled(Date date, String notes);
        void onNotScheduled();
    }
}
