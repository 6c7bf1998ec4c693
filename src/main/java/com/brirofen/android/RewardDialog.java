/*
 * Full-screen notice with Close and Collect buttons that cannot be cancelled, so only the buttons
 * end it. Collect starts the app of a fixed package if it is installed, and otherwise opens its
 * store page. Every dismissal calls the listener given to the constructor. On Collect, the
 * dismissal comes after the launch.
 */
package com.brirofen.android;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

/*******************************************************************************
 * Dialog to notify about reward.
 ******************************************************************************/

class RewardDialog
    extends Dialog
    implements
    View.OnClickListener
{
    RewardDialog(
        Context context,
        DialogInterface.OnDismissListener listener )
    {
        // The listener is set in the constructor, so it fires on any dismissal, whichever button
        // caused it.
        super( context, android.R.style.Theme_Black_NoTitleBar );
        setOnDismissListener( listener );
    }

    private Button stma_reward_close_b;
    private Button stma_reward_collect_b;

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        // Lets the device lock while this dialog keeps the screen on.
        getWindow().addFlags( android.view.WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON );
        setContentView( R.layout.stma_dialog_reward );

        stma_reward_close_b = (Button) findViewById( R.id.stma_reward_close_b );
        stma_reward_collect_b = (Button) findViewById( R.id.stma_reward_collect_b );

        stma_reward_close_b.setOnClickListener( this );
        stma_reward_collect_b.setOnClickListener( this );
        
        // Blocks the back key and outside touches, so the two buttons are the only way out.
        setCancelable( false );
    }

    @Override
    public void onClick( View v )
    {
        final int id = v.getId();
        if ( id == R.id.stma_reward_close_b )
        {
            dismiss();
        }
        else if ( id == R.id.stma_reward_collect_b )
        {
            collect();
        }
    }

    /**
     * getLaunchIntentForPackage returns null when the package is not installed, and that case
     * opens the store page, as does an ActivityNotFoundException from the launch; dismiss follows
     * in both cases.
     */
    private void collect()
    {
        final PackageManager pm = getContext().getPackageManager();
        final Intent launchIntent = pm.getLaunchIntentForPackage("com.brirofen.prized.android");

        try
        {
            if (launchIntent != null){
                getContext().startActivity(launchIntent);
            }
            else{
                launchMarketPrized();
            }
        }
        catch (final ActivityNotFoundException e){
            launchMarketPrized();
        }
        dismiss();
    }
    
    /**
     * Tries the market scheme first and falls back to the web page when no app handles it.
     */
    private void launchMarketPrized()
    {
        try
        {
            getContext().startActivity( new Intent( Intent.ACTION_VIEW,
                Uri.parse( "market://details?id=com.brirofen.prized.android" ) ) );
        }
        catch ( android.content.ActivityNotFoundException anfe )
        {
            getContext().startActivity( new Intent( Intent.ACTION_VIEW,
                Uri.parse( "http://play.google.com/store/apps/details?id=com.brirofen.prized.android" ) ) );
        }
    }
}
