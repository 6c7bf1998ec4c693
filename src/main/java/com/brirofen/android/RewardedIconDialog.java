/*
 * Translucent full-screen dialog showing an icon that slides in when it starts. After 8000 ms,
 * unless it was closed first, the icon slides out and the dialog dismisses itself. Tapping the
 * icon passes the stored dismiss listener to BriroFen.showRewardedDialog and clears its own before
 * dismissing, so the listener travels on rather than firing here. The closing flag, set by a tap
 * or a cancel, stops the delayed hide from running a second close.
 */
package com.brirofen.android;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

/*******************************************************************************
 * Rewarded full screen icon.
 ******************************************************************************/

class RewardedIconDialog
    extends Dialog
    implements
    DialogInterface.OnCancelListener,
    View.OnClickListener
{
    private ImageView stma_rewarded_i;
    /**
     * Set by a tap or a cancel before dismissing; the delayed hide checks it so that it does
     * nothing after an earlier close.
     */
    private boolean closing = false;
    /**
     * Copy of the dismiss listener, kept by the setOnDismissListener override so that onClick can
     * pass it on.
     */
    private OnDismissListener onDismissListener;

    /***************************************************************************
     * Constructors
     **************************************************************************/

    private RewardedIconDialog(
        Context context,
        boolean cancelable,
        OnCancelListener cancelListener )
    {
        super( context, cancelable, cancelListener );
    }

    private RewardedIconDialog(
        Context context,
        int theme )
    {
        super( context, theme );
    }

    private RewardedIconDialog(
        Context context )
    {
        super( context );
    }

    /**
     * The constructors are private, so this is the only way to build the dialog, always with the
     * translucent full-screen theme.
     */
    static RewardedIconDialog create(
        Context context )
    {
        return new RewardedIconDialog( context,
            android.R.style.Theme_Translucent_NoTitleBar_Fullscreen );
    }

    /***************************************************************************
     * Create
     **************************************************************************/

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        requestWindowFeature( Window.FEATURE_NO_TITLE );
        setContentView( R.layout.stma_dialog_rewardedicon );

        stma_rewarded_i = (ImageView) findViewById( R.id.stma_rewardedicon_i );

        // Hidden until onStart plays the slide-in animation.
        stma_rewarded_i.setVisibility( View.GONE );
        setCancelable( true );
        setOnCancelListener( this );
    }

    /***************************************************************************
     * Start and listeners
     **************************************************************************/

    @Override
    protected void onStart()
    {
        super.onStart();
        // Wired in onStart, so the icon only takes taps once the dialog is showing.
        stma_rewarded_i.setOnClickListener( this );

        // animate show
        final Animation animationIn = AnimationUtils.loadAnimation( getContext(), R.anim.stma_down_in );
        stma_rewarded_i.startAnimation( animationIn );
        stma_rewarded_i.setVisibility( View.VISIBLE );

        // animate hide
        stma_rewarded_i.postDelayed( new Runnable()
        {
            @Override
            public void run()
            {
                if ( !closing )
                {
                    final Animation animationOut = AnimationUtils.loadAnimation(
                        getContext(),
                        R.anim.stma_up_out );
                    stma_rewarded_i.startAnimation( animationOut );
                    stma_rewarded_i.setVisibility( View.GONE );
                    dismiss();
                }
            }
        }, 8000 );
    }

    @Override
    public void onClick( View v )
    {
        if ( v.getId() == R.id.stma_rewardedicon_i )
        {
            // Set before anything else so a pending delayed hide becomes a no-op.
            closing = true;
            BriroFen.showRewardedDialog( getContext(), onDismissListener );
            // Runs after the listener has been passed on, and goes through the override, so the
            // stored copy is cleared as well.
            setOnDismissListener( null );
            dismiss();
        }
    }

    @Override
    public void onCancel( DialogInterface dialog )
    {
        closing = true;
        dismiss();
    }

    /**
     * Keeps the stored copy in step with the listener Dialog uses, including when it is set to
     * null.
     */
    @Override
    public void setOnDismissListener( OnDismissListener listener )
    {
        super.setOnDismissListener( listener );
        onDismissListener = listener;
    }
}
