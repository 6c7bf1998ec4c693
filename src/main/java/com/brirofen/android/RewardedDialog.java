/*
 * Builds a yes/no alert after a reward. Yes goes through showPrizedAppDialog, which either shows
 * another dialog that takes over the dismiss listener or opens the offer wall. No and cancel both
 * show the prized wall and dismiss. create also keeps the given listener in a static field.
 */
package com.brirofen.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/*******************************************************************************
 * Dialog to notify about Rewarded.
 ******************************************************************************/

class RewardedDialog
{
    /**
     * Each call to create overwrites this with its listener, so it holds the most recent one.
     */
    static DialogInterface.OnDismissListener onDismissListener;

    static AlertDialog create(
        final Context context,
        final DialogInterface.OnDismissListener listener )
    {
        final AlertDialog alertDialog = new AlertDialog.Builder( context ).create();
        alertDialog.setMessage( context.getString(R.string.stma_congratulations) );
        // setButton and setButton2 fill the positive and negative buttons of the alert.
        alertDialog.setButton( context.getString(R.string.stma_yes), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick( DialogInterface dialog, int which )
            {
                showPrizedAppDialog(context, alertDialog, listener);
            }
        });
        alertDialog.setButton2(context.getString(R.string.stma_no), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                showPrizedWall(context, dialog);
            }
        });
        // Cancelling with the back key takes the same path as pressing No.
        alertDialog.setCancelable(true);
        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                showPrizedWall(context, dialog);
            }
        });
        onDismissListener = listener;
        return alertDialog;
    }

    /**
     * When BriroFen.showPrizedAppDialog returns false, the offer wall opens; when it returns true,
     * any dismiss listener on the alert is cleared first, so dismissing the alert does not fire
     * it. The alert is dismissed either way.
     */
    static void showPrizedAppDialog(
        final Context context,
        final AlertDialog alertDialog,
        final DialogInterface.OnDismissListener listener)
    {
        if(! BriroFen.showPrizedAppDialog(context, listener)) {
            BriroFen.showOfferWall(null);
        } else {
            alertDialog.setOnDismissListener(null);
        }
        alertDialog.dismiss();
    }

    /**
     * Dismisses whichever dialog triggered it after the wall is shown.
     */
    static void showPrizedWall(
        Context context,
        DialogInterface dialog)
    {
        BriroFen.showPrizedWall(context);
        dialog.dismiss();
    }
}
