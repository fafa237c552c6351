/*
 * Wraps a platform alert dialog that cannot be cancelled by back or outside taps, built on the
 * activity returned by Application.topViewController. The dialog has a title, a message and one
 * negative button. show displays it, and pressing the button cancels it.
 */
package com.altero.pugpig.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.altero.pugpig.app.Application;

import java.lang.reflect.Method;

public class AlertView implements DialogInterface.OnClickListener
{
    private AlertDialog dialog;

    @SuppressWarnings("unused")
    public AlertView(String title, String message, Object delegate, String cancelButton, String... otherButtons)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder((Activity) Application.topViewController())
                .setTitle(title).setCancelable(false).setMessage(message).setNegativeButton(cancelButton, this);
        // setIconAttribute is looked up by reflection so a builder without that method still
        // works; any failure just leaves the dialog without the icon.
        try
        {
            Method m = builder.getClass().getMethod("setIconAttribute", Integer.TYPE);
            m.invoke(builder, android.R.attr.alertDialogIcon);
        }
        catch(Exception ignored) {}
        dialog = builder.create();
    }
    public void show()
    {
        dialog.show();
    }
    /**
     * This object is also the negative button's listener, so a press only cancels the dialog.
     */
    public void onClick(DialogInterface dialogInterface, int i)
    {
        dialogInterface.cancel();
    }
}
