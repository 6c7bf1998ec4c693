/*
 * Dialog with a text field for a search. Pressing Search copies the text into fts and dismisses.
 * The cancel button and a cancel only dismiss. A caller reads getFts after dismissal, where null
 * means no search was entered. The views are wired in onCreate, so the dialog must be shown before
 * its buttons exist.
 */
package com.brirofen.android;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

/*******************************************************************************
 * Dialog for search
 ******************************************************************************/

class SearchDialog
    extends Dialog
    implements
    DialogInterface.OnCancelListener,
    View.OnClickListener
{
    /**
     * Null until Search is pressed; it may be an empty string when the field is blank.
     */
    private String fts;
    private Button stma_search_search;
    private Button stma_search_cancel;
    private EditText stma_search_edit;

    /***************************************************************************
     * Constructors
     **************************************************************************/

    SearchDialog(
        Context context,
        boolean cancelable,
        OnCancelListener cancelListener )
    {
        super( context, cancelable, cancelListener );
    }

    SearchDialog(
        Context context,
        int theme )
    {
        super( context, theme );
    }

    SearchDialog( Context context )
    {
        super( context );
    }

    /***************************************************************************
     * Creation
     **************************************************************************/

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.stma_dialog_search );
        setTitle( R.string.stma_search );
        // Makes this dialog its own cancel listener, replacing any listener given to the
        // three-argument constructor.
        setOnCancelListener( this );

        stma_search_edit = (EditText) findViewById( R.id.stma_search_edit );
        stma_search_search = (Button) findViewById( R.id.stma_search_search );
        stma_search_cancel = (Button) findViewById( R.id.stma_search_cancel );

        stma_search_search.setOnClickListener( this );
        stma_search_cancel.setOnClickListener( this );
    }

    /***************************************************************************
     * Event handler
     **************************************************************************/

    @Override
    public void onClick( View v )
    {
        final int id = v.getId();
        if ( id == R.id.stma_search_search )
        {
            // Copied before dismiss so a dismiss listener can already read it.
            fts = stma_search_edit.getText().toString();
            dismiss();
        }
        else if ( id == R.id.stma_search_cancel )
        {
            // Leaves fts unchanged, so a caller sees null unless an earlier Search set it.
            dismiss();
        }
    }

    /**
     * A cancel takes the same path as the cancel button and does not touch fts.
     */
    @Override
    public void onCancel( DialogInterface dialog )
    {
        dismiss();
    }

    /***************************************************************************
     * Getter
     **************************************************************************/

    String getFts()
    {
        return fts;
    }
}
