/*
 * Shows a product's click URL in an embedded WebView, with buttons to add the product to favorites
 * or close the view. Each constructor runs init, which inflates the layout, sets up the WebView
 * and wires both buttons to onClick. loadUrl must run before either button is pressed or the page
 * closes its window, because it stores the product, rate and close callback that onClick and the
 * chrome client read. A progress panel shows while a page loads. Full-screen custom views from the
 * page go into a frame while the WebView is hidden. Adding a favorite goes through a confirmation
 * dialog before anything is written to the database.
 */
package com.brirofen.android;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

/*******************************************************************************
 * WebView for a product.
 ******************************************************************************/

class ProductView
    extends RelativeLayout
    implements View.OnClickListener
{
    /**
     * Set by loadUrl and passed to the favorite dialog when the add-to-favorite button is pressed.
     */
    private int rate;
    private LinearLayout stma_prizedetail_progress;
    private Button stma_prizedetail_addtofavorite;
    private Button stma_prizedetail_close;
    private WebView stma_prizedetail_webview;
    private FrameLayout stma_prizedetail_frame;
    /**
     * Null until loadUrl runs; both the close button and the page's window-close request call it.
     */
    private OnEvent onEvent;
    private Product product;

    interface OnEvent
    {
        void close();
    }

    /**
     * All three constructors end in init, so the view is built the same way from code or from an
     * XML layout.
     */
    ProductView( Context context )
    {
        super( context );
        init();
    }

    ProductView(
        Context context,
        AttributeSet attr )
    {
        super( context, attr );
        init();
    }

    ProductView(
        Context context,
        AttributeSet attr,
        int defStyle)
    {
        super( context, attr, defStyle );
        init();
    }

    /**
     * Stores the state that the buttons and callbacks need before loading starts, so a click
     * during loading already sees the product; product must be non-null because its click URL is
     * read at once.
     */
    void loadUrl(
        Product product,
        int rate,
        OnEvent onEvent )
    {
        this.product = product;
        this.rate = rate;
        this.onEvent = onEvent;
        stma_prizedetail_webview.loadUrl( product.getClickUrl() );
    }

    /**
     * Returns true only when the WebView had history and stepped back one page; false means
     * nothing changed.
     */
    boolean goBack()
    {
        boolean rc;
        if ( stma_prizedetail_webview.canGoBack() )
        {
            stma_prizedetail_webview.goBack();
            rc = true;
        }
        else
            rc = false;
        return rc;
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void init()
    {
        // Attaches the layout as children of this view; in the layout editor it returns here,
        // before the lookups and WebView setup.
        inflate( getContext(), R.layout.stma_view_product, this );
        if ( isInEditMode() )
            return;

        stma_prizedetail_frame = (FrameLayout) findViewById( R.id.stma_prizedetail_frame );
        stma_prizedetail_webview = (WebView) findViewById( R.id.stma_prizedetail_webview );
        stma_prizedetail_addtofavorite = (Button) findViewById( R.id.stma_prizedetail_addtofavorite );
        stma_prizedetail_close = (Button) findViewById( R.id.stma_prizedetail_close );
        stma_prizedetail_progress = (LinearLayout) findViewById( R.id.stma_prizedetail_progress );

        final WebSettings webSettings = stma_prizedetail_webview.getSettings();
        // JavaScript and DOM storage are on; wide viewport with overview mode fits the page to the
        // view's width, and built-in zoom lets the user enlarge it.
        webSettings.setJavaScriptEnabled( true );
        webSettings.setUseWideViewPort( true );
        webSettings.setLoadWithOverviewMode( true );
        webSettings.setDomStorageEnabled( true );
        webSettings.setBuiltInZoomControls( true );
        webSettings.setCacheMode( WebSettings.LOAD_DEFAULT );

        // The chrome client handles window close and custom views; the web client keeps navigation
        // inside this view and drives the progress panel.
        stma_prizedetail_webview.setWebChromeClient( new MyChromeViewClient() );
        stma_prizedetail_webview.setWebViewClient( new MyWebViewClient() );

        stma_prizedetail_addtofavorite.setOnClickListener( this );
        stma_prizedetail_close.setOnClickListener( this );
    }

    @Override
    public void onClick( View v )
    {
        final int id = v.getId();
        if ( id == R.id.stma_prizedetail_addtofavorite )
        {
            // Uses the rate field stored by loadUrl, not a value from the button.
            showFavoriteAddConfirmationDialog( rate );
        }
        else if ( id == R.id.stma_prizedetail_close )
        {
            onEvent.close();
        }
    }

    /***************************************************************************
     * Favorite
     **************************************************************************/

    void showFavoriteAddConfirmationDialog( int rate )
    {
        // The dialog's result is read in its dismiss listener, so confirming and cancelling both
        // end there, and only a confirmed dismissal writes the favorite and shows the toast.
        final FavoriteAddDialog dialog = new FavoriteAddDialog( getContext() );
        dialog.setProduct( product, rate );

        dialog.setOnDismissListener( new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss( DialogInterface dismissed )
            {
                if ( dialog.isConfirmed() )
                {
                    addToFavorite( product );
                    Toast.makeText(getContext(), getContext().getString(R.string.stma_added_to_favorites), Toast.LENGTH_LONG).show();
                }
            }
        } );
        dialog.show();
    }

    /**
     * Favorites is built over a readable connection that is closed before a separate writable
     * connection is opened for the insert.
     */
    void addToFavorite( Product pr )
    {
        // add to favorites
        final StmaDbHelper dbHelper = new StmaDbHelper( getContext() );
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        final Favorites favorites = new Favorites( db );
        db.close();

        db = dbHelper.getWritableDatabase();
        favorites.addToFavorites( db, pr );
        db.close();
    }

    class MyWebViewClient
        extends WebViewClient
    {
        @Override
        public boolean shouldOverrideUrlLoading(
            WebView view,
            String url )
        {
            // Loading the URL here and returning true keeps every link inside this WebView instead
            // of handing it to another app.
            view.loadUrl( url );
            return true;
        }

        @Override
        public void onPageFinished(
            WebView view,
            String url )
        {
            super.onPageFinished( view, url );
            // Paired with onPageStarted: the panel is visible from the start of each page load
            // until it finishes.
            stma_prizedetail_progress.setVisibility( View.GONE );
        }

        @Override
        public void onReceivedError(
            WebView view,
            int errorCode,
            String description,
            String failingUrl )
        {
            // The WebView's own error text is shown as a long toast.
            Toast.makeText( getContext(), description, Toast.LENGTH_LONG ).show();
        }

        @Override
        public void onPageStarted(
            WebView view,
            String url,
            Bitmap favicon )
        {
            super.onPageStarted( view, url, favicon );
            stma_prizedetail_progress.setVisibility( View.VISIBLE );
        }
    }

    class MyChromeViewClient
        extends WebChromeClient
    {
        /**
         * Holds the custom view and its callback between show and hide, so onHideCustomView can
         * remove the same view.
         */
        private View customView;

        private CustomViewCallback customViewCallback;

        @Override
        public void onCloseWindow( WebView window )
        {
            onEvent.close();
        }

        @Override
        public void onShowCustomView(
            View view,
            CustomViewCallback callback )
        {
            stma_prizedetail_frame.addView( view );
            // The page makes way for the custom view, which shows in the frame above it.
            stma_prizedetail_webview.setVisibility( View.GONE );
            customView = view;
            customViewCallback = callback;
        }

        @Override
        public void onHideCustomView()
        {
            // Does nothing if no custom view has been shown yet.
            if ( customViewCallback != null )
            {
                customView.setVisibility( View.GONE );
                stma_prizedetail_webview.setVisibility( View.VISIBLE );
                // Tells the WebView its custom view is gone before the view leaves the frame.
                customViewCallback.onCustomViewHidden();
                // Remove the custom view from its container.
                stma_prizedetail_frame.removeView( customView );
            }
        }
    }

}
