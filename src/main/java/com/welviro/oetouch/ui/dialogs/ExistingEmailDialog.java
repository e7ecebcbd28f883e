/*
 * Asks what to do with an email address that already exists and reports the answer, with the
 * address, to a listener. open stores the address, registers the listener through the base class
 * and shows the dialog. The address is saved to and restored from the state bundle, and the
 * listener is fetched again in onActivityCreated after recreation. The positive button reports
 * replace as false and the negative button reports it as true.
 */
package com.welviro.oetouch.ui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;

import com.welviro.sdk.ui.dialogs.ListenerDialogFragment;
import com.johnstonesupply.oetouch.R;

public class ExistingEmailDialog extends ListenerDialogFragment
{
    private String email;
    private ExistingEmailListener listener;

    public static void open(FragmentManager fm, String email, ExistingEmailListener listener)
    {
        ExistingEmailDialog dialog = new ExistingEmailDialog();
        dialog.email = email;
        dialog.setListener(listener);
        dialog.show(fm, "email_addr");
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState)
    {
        // Restores the address only after recreation; a fresh instance keeps the value set by
        // open.
        if (savedInstanceState != null)
        {
            email = savedInstanceState.getString("email_addr");
        }

        Context ctx = getContext();
        return new AlertDialog.Builder(ctx)
                .setTitle(R.string.title_existing_email)
                .setMessage(R.string.msg_existing_email)
                .setPositiveButton(R.string.choice_add_to,
                                   new DialogInterface.OnClickListener()
                                   {
                                       @Override
                                       public void onClick(DialogInterface dialog, int which)
                                       {
                                           notifyChoice(false);
                                       }
                                   })
                .setNegativeButton(R.string.choice_replace,
                                   new DialogInterface.OnClickListener()
                                   {
                                       @Override
                                       public void onClick(DialogInterface dialog, int which)
                                       {
                                           notifyChoice(true);
                                       }
                                   })
                .create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Writes the address even when it is null; putString accepts null, so a later restore
        // gives null back.
        outState.putString("email_addr", email);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // Recreated instances get their listener only here, so a button tapped before this point
        // finds the field unset.
        listener = getListener(ExistingEmailListener.class);
    }

    /**
     * When getListener returned null the choice is dropped without any error.
     */
    private void notifyChoice(boolean replace)
    {
        if (listener != null)
        {
            listener.onChoice(email, replace);
        }
    }

    public interface ExistingEmailListener
    {
        void onChoice(String email, boolean replace);
    }
}
