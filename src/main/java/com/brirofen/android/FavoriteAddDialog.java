/*
 * A confirmation dialog for one product. The caller sets the product and rate, shows the dialog,
 * and after dismissal reads isConfirmed. onCreate fills the label and the point cost, which comes
 * from FavoriteView.getCost. Both buttons route to onClick, which records which one was pressed
 * and dismisses the dialog.
 */
package com.brirofen.android;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/*******************************************************************************
 * Dialog to confirm adding a product to the favorites
 ******************************************************************************/

class FavoriteAddDialog
    extends Dialog
    implements
    View.OnClickListener
{
    /**
     * setProduct must set this before the dialog is first shown, because onCreate dereferences it
     * and throws on null.
     */
    private Product product;
    private int rate;
    /**
     * Set only by the add button; cancel, back or an outside touch leave it false.
     */
    private boolean confirmed = false;

    FavoriteAddDialog( Context context )
    {
        super( context );
    }

    /**
     * Call before show: the dialog shows this product's label and cost at this rate.
     */
    void setProduct( Product product, int rate )
    {
        this.product = product;
        this.rate = rate;
    }

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.stma_dialog_favoriteadd );
        setTitle( "Add to favorites?" );

        ( (TextView) findViewById( R.id.stma_favoriteadd_label ) ).setText( product.getLabel() );
        ( (TextView) findViewById( R.id.stma_favoriteadd_cost ) ).setText( FavoriteView.getCost( product, rate ) );
        findViewById( R.id.stma_favoriteadd_add ).setOnClickListener( this );
        findViewById( R.id.stma_favoriteadd_cancel ).setOnClickListener( this );
    }

    @Override
    public void onClick( View v )
    {
        // Cancel assigns false explicitly, so a dialog that is reused after an add and then
        // cancelled reports false, not the earlier true.
        confirmed = v.getId() == R.id.stma_favoriteadd_add;
        dismiss();
    }

    boolean isConfirmed()
    {
        return confirmed;
    }
}
