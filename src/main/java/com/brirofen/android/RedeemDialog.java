/*
 * Dialog that asks for an email address before a redeem. Pressing Redeem copies the typed text and
 * sets the ok flag before dismissing. Cancel only dismisses. A caller reads isOk and
 * getEmailString after dismissal, and can carry a number through setNo and getNo. The layout is
 * inflated and wired in onCreate, so the fields exist only once the dialog has been shown.
 */
package com.brirofen.android;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

/*******************************************************************************
 * Dialog for Redeem
 ******************************************************************************/

class RedeemDialog
    extends Dialog
{
    private EditText email;
    private Button redeem;
    private Button cancel;

    /**
     * Set by setNo and returned by getNo; the dialog itself never reads it.
     */
    private int no;
    /**
     * Null until Redeem is pressed; it may be an empty string if the field was left blank.
     */
    private String emailString;
    /**
     * True only after Redeem; Cancel, the back key or a touch outside leave it false.
     */
    private boolean ok = false;

    /***************************************************************************
     * Constructors
     **************************************************************************/

    RedeemDialog(
        Context context,
        boolean cancelable,
        DialogInterface.OnCancelListener cancelListener )
    {
        super( context, cancelable, cancelListener );
    }

    RedeemDialog(
        Context context,
        int theme )
    {
        super( context, theme );
    }

    RedeemDialog(
        Context context )
    {
        super( context );
    }

    /***************************************************************************
     * Miscellaneous
     **************************************************************************/

    boolean isOk()
    {
        return ok;
    }

    void setNo( int no )
    {
        this.no = no;
    }

    int getNo()
    {
        return no;
    }

    String getEmailString()
    {
        return emailString;
    }

    /***************************************************************************
     * Event handler
     **************************************************************************/

    private View.OnClickListener onClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick( View v )
        {
            final int id = v.getId();
            if ( id == R.id.stma_redeem_redeem )
            {
                // Text and flag are set before dismiss so a dismiss listener already sees the
                // final values.
                emailString = email.getText().toString();
                ok = true;
                dismiss();
            }
            else if ( id == R.id.stma_redeem_cancel )
            {
                // Leaves ok false and emailString as it was.
                dismiss();
            }
        }
    };

    /***************************************************************************
     * Create
     **************************************************************************/

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        LayoutInflater li = LayoutInflater.from( getContext() );
        // Inflated without a parent; the views are found in this tree and wired before
        // setContentView installs it.
        LinearLayout contentView = (LinearLayout) li.inflate( R.layout.stma_dialog_redeem, null );
        email = (EditText) contentView.findViewById( R.id.stma_redeem_email );
        redeem = (Button) contentView.findViewById( R.id.stma_redeem_redeem );
        cancel = (Button) contentView.findViewById( R.id.stma_redeem_cancel );

        redeem.setOnClickListener( onClickListener );
        cancel.setOnClickListener( onClickListener );
        // The title is a fixed string rather than a string resource.
        setTitle( "Enter email to redeem!" );
        setContentView( contentView );
    }
}
