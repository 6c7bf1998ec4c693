/*
 * Runs a full-screen prize screen that stacks several pages as overlaid layouts (prizes,
 * favorites, product detail, games and a tap-through tutorial) and switches between them by
 * visibility. One PrizesActivityData object holds the current page, the page that opened the
 * detail, the tutorial step, the rate and the points. That object is handed back across a
 * recreation as the non-configuration instance, and its retain flag tells onStart whether to
 * download fresh rate and points or redraw from the kept state. Categories come from an intent
 * extra, a Broker download or the copy saved in preferences, and each setCategories call rebuilds
 * the category menu. Every change of the recorded page goes through setPage, which hides the old
 * page before showing the new one.
 */
package com.brirofen.android;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.aarki.Aarki;
import com.aarki.Aarki.AarkiListener;
import com.aarki.Aarki.Status;

/**
 * Receives clicks from the get-points, play-games, favorites-arrow and favorites-back views, all
 * told apart by view id in onClick.
 */
public class PrizedActivity extends Activity implements OnClickListener{
	/**
	 * Intent extra names read in onCreate: when the boolean extra is true, the string extra must
	 * carry the categories JSON, which is parsed and shown without a categories download.
	 */
	protected static final String KEY_CATEGORIESJSON = "categoriesjson";
	protected static final String KEY_PRELOADED = "preloaded";

	/**
	 * Name of the shared preferences file that records whether the tutorial has finished; the
	 * categories are kept through getPreferences instead.
	 */
	private final String KEY_PREFERENCE = PrizedActivity.class.getName();
	private final String KEY_PREFERENCE_CATEGORIES = "categories";
	private final String KEY_PREFERENCE_TUTORIAL_STATUS = "tutorial_status";

	/**
	 * Stored under the tutorial status key once the last step is passed; any other value,
	 * including the default 0, lets the tutorial run.
	 */
	private final int TUTORIAL_SHOWN = 1;

	/**
	 * Values of prizeButtonsAnimation, which starts at -1 so that the first hide or show call
	 * always animates.
	 */
	private final int HIDING = 0;
	private final int SHOWING = 1;

	private int prizeButtonsAnimation = -1;

	/**
	 * Page ids kept in data.page and data.detailParentPage; PAGE_PRIZES has no show or hide step
	 * of its own because the prizes layout stays visible under the other pages.
	 */
	private final int PAGE_PRIZES = 0;
	private final int PAGE_FAVORITES = 1;
	private final int PAGE_DETAIL = 2;
	private final int PAGE_GAMES = 3;
	private final int PAGE_TUTORIAL = 4;

	private LinearLayout stma_prized_games_ll;
	private LinearLayout stma_prizes_detail_ll;
	private LinearLayout stma_prized_favorites_l;
	private FavoritesScrollView favoritesScrollview;
	private ProductView productView;
	private GamesView gamesView;

	private RelativeLayout prizes_prized;
	private PrizesScrollView prizesView;
	private TextView stma_favorites_points;
	private TextView stma_prizes_points_tv;

	private ImageView prizes_nextstarred;
	private ImageView prizes_favorites_back;
	private ToggleButton prizes_menu;
	private LinearLayout prizes_prized_menu;

	private TextView prizes_prized_menu_search;
	private LinearLayout prizes_prized_menu_progress;
	private RelativeLayout stma_prizes_favorites;
	private LinearLayout stma_prized_prizes_ll;
	private LinearLayout stma_prizes_buttons_ll;
	private RelativeLayout stma_prizes_points_rl;
	private ImageButton stma_getpoints_ib;
	private ImageButton stma_playgames_ib;

	private View stma_prizes_tutorial_view;
	private ImageView stma_prizes_tutorial_1_image;
	private ImageView stma_prizes_tutorial_2_image;
	private ImageView stma_prizes_tutorial_3_image;
	private View stma_prizes_tutorial_4_view;
	private ImageView stma_prizes_tutorial_4_image;

	/**
	 * Screen state that outlives a configuration change: onRetainNonConfigurationInstance returns
	 * it and onCreate takes it back. The tutorial field is the last tutorial step shown, page is
	 * the current page, detailParentPage is where the detail returns to, and retain tells onStart
	 * to redraw from this state instead of downloading.
	 */
	static class PrizesActivityData{
		private int rate;

		private int tutorial;
		private int page;
		private int detailParentPage;
		private Boolean retain;
		private int points;
		// The product the detail page shows, so a recreated activity can show it again.
		private Product product;

		/**
		 * Points start at 0 and the product at null; both are set later, by setActivityData and
		 * showPrizeDetail.
		 */
		PrizesActivityData ( int rate, int tutorial, int page, int detailParentPage, Boolean retain){
			this.rate = rate;
			this.tutorial = tutorial;
			this.page = page;
			this.detailParentPage = detailParentPage;
			this.retain = retain;

		}

		int getRate() {
			return rate;
		}
		void setRate(int rate) {
			this.rate = rate;
		}
		int getPoints() {
			return points;
		}
		void setPoints(int points) {
			this.points = points;
		}
		int getTutorial() {
			return tutorial;
		}
		void setTutorial(int tutorial) {
			this.tutorial = tutorial;
		}
		int getPage() {
			return page;
		}
		void setPage(int page) {
			this.page = page;
		}
		int getDetailParentPage() {
			return detailParentPage;
		}
		void setDetailParentPage(int detailParentPage) {
			this.detailParentPage = detailParentPage;
		}
		Boolean isRetain() {
			return retain;
		}
		void setRetain(Boolean retain) {
			this.retain = retain;
		}

	}

	/**
	 * Replaced in onCreate by the retained object or by a fresh one that starts on the tutorial
	 * page.
	 */
	private PrizesActivityData data = new PrizesActivityData(10000, PAGE_PRIZES, PAGE_PRIZES, PAGE_PRIZES, false);


	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Requested before init calls setContentView, since a window feature must be set before
		// content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);


		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN); 

		// Builds the views before setActivityData runs, because that call uses favoritesScrollview
		// and both points text views.
		init();

		BriroFen.onCreate(this);

		// Non-null only when the activity is recreated after a configuration change, and that
		// object has retain set to true.
		data = (PrizesActivityData)getLastNonConfigurationInstance();

		if ( data == null ){
			// A first start records the tutorial page; the tutorial overlays appear later, once
			// setCategories has built the menu and its delay has passed.
			data = new PrizesActivityData(10000, PAGE_PRIZES, PAGE_TUTORIAL, PAGE_PRIZES, false);
		}
		setActivityData(data.getRate(), data.getPoints());

		// With preloaded categories the menu is built here, and downloadPrizedData then only
		// reloads the products instead of downloading categories.
		prizedPreloaded = getIntent().getBooleanExtra(KEY_PRELOADED, false);
		if ( this.prizedPreloaded == true ){
			String categoriesJson = getIntent().getStringExtra(KEY_CATEGORIESJSON);
			Categories categories = new Categories(categoriesJson);
			setCategories(categories);
		}

		downloadPrizedData();

	}

	/**
	 * Set from the intent in onCreate and cleared after its single use in downloadPrizedData.
	 */
	private boolean prizedPreloaded = false;

	/**
	 * Inflates the layout, looks up its views, adds the four views built in code into their
	 * containers and sets the starting state: prizes and buttons shown, while menu, favorites,
	 * detail, games and every tutorial overlay are gone.
	 */
	private void init (){
		setContentView(R.layout.stma_activity_prized);

		prizes_prized = ((RelativeLayout) findViewById(R.id.stma_prized_prizes_rl));
		stma_prizes_favorites = ((RelativeLayout)findViewById(R.id.stma_prized_favorites_rl));
		stma_prized_prizes_ll = ((LinearLayout) findViewById(R.id.stma_prized_prizes_ll));
		stma_prizes_buttons_ll = ((LinearLayout) findViewById(R.id.stma_prizes_buttons_ll));
		stma_getpoints_ib = ((ImageButton)findViewById(R.id.stma_getpoints_ib));
		stma_playgames_ib = ((ImageButton)findViewById(R.id.stma_playgames_ib));

		stma_prizes_points_rl = (RelativeLayout) findViewById(R.id.stma_prizes_points_rl);
		stma_prizes_points_tv = (TextView) findViewById(R.id.stma_prizes_points_tv);

		stma_prized_favorites_l = ((LinearLayout) findViewById (R.id.stma_prized_favorites_ll));
		stma_favorites_points = (TextView) findViewById(R.id.stma_favorites_points);

		prizes_nextstarred = ((ImageView) findViewById(R.id.stma_prizes_prized_nextstars));
		prizes_favorites_back = ((ImageView) findViewById(R.id.stma_prized_favorites_back_iv));

		prizes_menu = (ToggleButton) findViewById(R.id.stma_prized_menu);
		prizes_prized_menu = (LinearLayout) findViewById(R.id.stma_prized_menu_ll);
		prizes_prized_menu_search = (TextView) findViewById(R.id.stma_prized_search_tv);
		prizes_prized_menu_progress = (LinearLayout) findViewById(R.id.stma_prized_menu_progress_ll);

		stma_prizes_detail_ll = (LinearLayout) findViewById(R.id.stma_prizes_detail_ll);

		stma_prizes_tutorial_view = findViewById(R.id.stma_prizes_prized_tutorial_view);
		stma_prizes_tutorial_1_image = (ImageView)findViewById(R.id.stma_prizes_prized_tutorial_1_image);
		stma_prizes_tutorial_2_image = (ImageView)findViewById(R.id.stma_prizes_prized_tutorial_2_image);
		stma_prizes_tutorial_3_image = (ImageView)findViewById(R.id.stma_prizes_prized_tutorial_3_image);

		stma_prizes_tutorial_4_view = findViewById(R.id.stma_prizes_tutorial_4_view);
		stma_prizes_tutorial_4_image = (ImageView)findViewById(R.id.stma_prizes_favorites_tutorial_4_image);


		// game view
		stma_prized_games_ll = (LinearLayout) findViewById(R.id.stma_prized_games_ll);

		// favorite scroll view
		LayoutParams scrollParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		favoritesScrollview = new FavoritesScrollView(this, null, R.style.stma_scrollview_favorites);
		stma_prized_favorites_l.addView(favoritesScrollview, scrollParams);

		// product view into detail layout
		scrollParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		productView = new ProductView(this, null, R.style.stma_relativeview_product);		
		stma_prizes_detail_ll.addView(productView, scrollParams);

		// game view 
		scrollParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		gamesView = new GamesView(this);
		stma_prized_games_ll.addView(gamesView, scrollParams);

		scrollParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		prizesView = new PrizesScrollView(this);
		stma_prized_prizes_ll.addView(prizesView, scrollParams);

		prizes_nextstarred.setOnClickListener(this);
		prizes_favorites_back.setOnClickListener(this);
		// The toggle drives the menu's visibility; unchecking it elsewhere, as hideMenu and
		// showFavorites do, closes the menu through this listener.
		prizes_menu.setOnCheckedChangeListener(onPrizesMenuCheck);

		prizes_prized.setVisibility(View.VISIBLE);
		prizesView.setEnabled(true);
		prizes_prized_menu.setVisibility(View.GONE);
		stma_prizes_buttons_ll.setVisibility(View.VISIBLE);
		stma_getpoints_ib.setOnClickListener(this);
		stma_playgames_ib.setOnClickListener(this);

		stma_prizes_favorites.setVisibility(View.GONE);

		prizes_prized_menu_search.setOnClickListener(onSearchClicked);
		prizes_prized_menu_search.setClickable(true);

		productView.setVisibility(View.GONE);
		prizesView.setOnEvent(onPrizeEvent);

		gamesView.setVisibility(View.GONE);

		// Both tutorial overlays advance the tutorial by one step per tap.
		stma_prizes_tutorial_view.setOnClickListener(tutorialClickListener);
		stma_prizes_tutorial_4_view.setOnClickListener(tutorialClickListener);


		stma_prizes_tutorial_view.setVisibility(View.GONE);
		stma_prizes_tutorial_1_image.setVisibility(View.GONE);
		stma_prizes_tutorial_2_image.setVisibility(View.GONE);
		stma_prizes_tutorial_3_image.setVisibility(View.GONE);

		stma_prizes_tutorial_4_view.setVisibility(View.GONE);
		stma_prizes_tutorial_4_image.setVisibility(View.GONE);

		stma_prizes_favorites.setVisibility(View.GONE);


	}

	@Override
	protected void onStart() {
		super.onStart();

		// A normal start asks Broker for rate and points. After a recreation the kept state is
		// redrawn instead: the saved categories from preferences, the points, the product if the
		// detail was open, and the current page.
		if ( data.isRetain() == false ){
			downloadActivityData();
		}
		else {
			setCategories(null);
			invalidatePoints();

			if ( data.getPage() == PAGE_DETAIL ){
				// Uses the product stored by showPrizeDetail, since init built a new ProductView
				// for this instance.
				productView.loadUrl(data.product, data.getRate(), onProductEvent);
			}
			// Passing the current page makes setPage hide and then show that same page; for the
			// detail the parent page is kept because the recorded page is already PAGE_DETAIL.
			setPage (data.getPage());
			// Cleared so that the next start downloads fresh data unless another retain happens
			// first.
			data.setRetain(false);
		}


	}
	@Override
	protected void onStop() {
		super.onStop();

		Products.deleteProducts(this);
	}
	@Override
	public Object onRetainNonConfigurationInstance (){
		// Marks the object so that the onStart of the recreated activity redraws from it.
		data.setRetain(true);
		return data;
	}

	@Override
	public void onBackPressed() {

		// Back walks the detail's own history first and, when ProductView reports none left,
		// returns to the page that opened the detail. Games go back to prizes, and any other page,
		// favorites and tutorial included, finishes the activity.
		if ( data.getPage() == PAGE_DETAIL ){
			if ( productView.goBack() == false ){
				setPage (data.getDetailParentPage());
			}
		} else if ( data.getPage() == PAGE_GAMES ){
			setPage (PAGE_PRIZES);
		} else {
			finish();
		}
	}


	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Marks the state as kept so that a later onStart redraws instead of downloading.
		data.setRetain(true);
	}

	public void onClick(View v) {
		final int id = v.getId();
		if ( id == R.id.stma_getpoints_ib  ){
			showOfferWall();

		} else if ( id == R.id.stma_playgames_ib  ){
			setPage (PAGE_GAMES);
		} else if ( id == R.id.stma_prizes_prized_nextstars ){
			setPage(PAGE_FAVORITES);
		} else if ( id == R.id.stma_prized_favorites_back_iv ){
			setPage(PAGE_PRIZES);
		}

	}

	/**
	 * Scrolling up shows the buttons and points bar, scrolling down hides them, and a tapped prize
	 * opens the detail page.
	 */
	private PrizesScrollView.OnEvent onPrizeEvent = new PrizesScrollView.OnEvent() {	        
		public void onPrizeClick (Product product) {
			showPrizeDetail(product);
		}

		public void onScrollUp (){
			showButtons();
		}

		public void onScrollDown (){
			hideButtons();
		}	    
	};

	private void downloadActivityData (){
		// The callback hides the menu progress and stores the returned rate and points, which also
		// refreshes the favorites and both points texts.
		Broker.getPrizedData(this, new Broker.OnGotPrizesData() {

			public void setPrizedData(int rate, int points) {
				prizes_prized_menu_progress.setVisibility(View.GONE);
				setActivityData(rate, points);
			}
		});
	}

	/**
	 * Either redraws the products for preloaded categories, or downloads the categories while the
	 * menu progress shows, then resets and fetches the products once they arrive.
	 */
	private void downloadPrizedData (){
		if ( prizedPreloaded == true ){
			prizesView.reloadProducts();
			prizedPreloaded = false;
		}
		else {
			prizes_prized_menu_progress.setVisibility(View.VISIBLE);
			Broker.getCategories(this, new Broker.OnGotCategories() {

				public void setCategories(Categories categories) {
					PrizedActivity.this.setCategories(categories);

					prizesView.resetProducts();
					prizesView.retrieveProducts();
					prizes_prized_menu_progress.setVisibility(View.GONE);
				}
			});
		}
	}



	/**
	 * Each rate change goes to the favorites view together with the listener that opens the
	 * detail.
	 */
	private void setActivityData(int newRate, int newPoints) {
		data.setRate     (newRate);
		data.setPoints   (newPoints);
		favoritesScrollview.setRate (data.getRate(), onFavoritesEvent);
		invalidatePoints ();
	}

	/**
	 * Builds the category menu from the given categories, or from the copy saved by an earlier
	 * call when given null, and saves any non-null set for that later use.
	 */
	private void setCategories(Categories categories) {
		prizes_prized_menu_progress.setVisibility(View.GONE);

		SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);

		// Null comes from onStart after a recreation, so the menu is rebuilt from the last saved
		// download.
		if ( categories== null ){
			String savedCategories = prefs.getString(KEY_PREFERENCE_CATEGORIES, null);
			categories = new Categories(savedCategories);
		}
		else {
			// save categories;
			Editor editor = prefs.edit();
			editor.putString(KEY_PREFERENCE_CATEGORIES, categories.getJsonString() );
			editor.commit();	
		}


		int count = categories.getCategories().size();

		// The first category is selected when there is one. Without any, as before the first
		// download was saved, the menu stays empty and the category is left as it was.
		if ( count > 0 ){
			String firstCategory = categories.getCategories().get(0).getId();

			setCat(firstCategory);
		}


		// Dividers are 2 pixels high across the full width; each params object is shared by every
		// divider or every label.
		ViewGroup.LayoutParams menuParams = new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, 2);
		LayoutParams linearParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		linearParams.setMargins(8, 8, 8, 8);

		// remove except search
		prizes_prized_menu.removeAllViews();
		// Search and progress are put back first so they stay at the top of the rebuilt menu, with
		// the categories below in list order.
		prizes_prized_menu.addView(prizes_prized_menu_search);
		prizes_prized_menu.addView(prizes_prized_menu_progress);

		for ( int i=0; i<count; i++){

			Category currentCategory = categories.getCategories().get(i);

			View v = new View(this);
			v.setBackgroundColor(getResources().getColor(android.R.color.darker_gray));
			v.setLayoutParams (menuParams);

			// getDimension returns pixels, hence COMPLEX_UNIT_PX on the next lines.
			float size = getResources().getDimension(R.dimen.stma_menu_text_size);
			TextView tv = new TextView(this);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
			tv.setTextColor(getResources().getColor(android.R.color.darker_gray));
			tv.setText(currentCategory.getShortName());
			tv.setLayoutParams (linearParams);
			// The tag carries the category id to the click handler.
			tv.setTag(currentCategory.getId());
			tv.setOnClickListener(new OnClickListener(){

				// Selects the tapped category, restarts the product list for it and closes the
				// menu.
				public void onClick(View v) {
					String selectedCategory = (String) v.getTag();
					setCat (selectedCategory);
					prizesView.resetProducts();
					prizesView.retrieveProducts();

					hideMenu();
				}
			});		
			tv.setClickable(true);

			prizes_prized_menu.addView(v);
			prizes_prized_menu.addView(tv);
		}

		// Starts the tutorial 1.5 seconds after the menu is built, posted on the prizes layout;
		// showTutorial does nothing if the finished status is already stored.
		if ( data.getPage() == PAGE_TUTORIAL ){
			prizes_prized.postDelayed(new Runnable(){
				public void run() {
					showTutorial(0);					
				}
			}, 1500);
		}
	}

	private void setCat (String cat){
		prizesView.setCat         (cat);
	}
	private void setSearch (String fts){
		prizesView.setFts         (fts);
	}

	private OnClickListener onSearchClicked = new OnClickListener(){

		public void onClick(View v) {
			showSearchDialog();
		}};

		/**
		 * The search text is read when the dialog is dismissed and handed to the prizes view; the
		 * menu closes as soon as the dialog opens.
		 */
		private void showSearchDialog () {

			final SearchDialog searchDialog = new SearchDialog (PrizedActivity.this);
			searchDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface dialog) {
					String fts = searchDialog.getFts();
					PrizedActivity.this.setSearch (fts);
				}
			});
			searchDialog.show();
			hideMenu();
		}

		/**
		 * Unchecking the toggle fires onPrizesMenuCheck only when it was checked, which hides the
		 * menu and enables the prizes view again.
		 */
		private void hideMenu(){
			prizes_menu.setChecked(false);
		}

		private OnCheckedChangeListener onPrizesMenuCheck = new OnCheckedChangeListener(){

			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {

				// While the menu is open the prizes view is disabled.
				if ( isChecked == true ){
					prizesView.setEnabled(false);
					prizes_prized_menu.setVisibility(View.VISIBLE);
				} else {
					prizesView.setEnabled(true);
					prizes_prized_menu.setVisibility(View.GONE);	
				}
			}};



			/*******************************
			 * PRIZE DETAIL
			 *******************************/

			private void showPrizeDetail (Product product) {

				// Stored so that onStart can load the same product again after a recreation.
				data.product = product;
				productView.loadUrl(product, data.getRate(), onProductEvent);
				setPage(PAGE_DETAIL);
			}

			/**
			 * Both the prizes page and the favorites page show the points, so both texts are
			 * written from data.points.
			 */
			private void invalidatePoints (){
				stma_favorites_points.setText(String.valueOf(data.getPoints()));
				stma_prizes_points_tv.setText(String.valueOf(data.getPoints()));				
			}

			/**
			 * Writes a points value to both texts without changing data.points; the next
			 * invalidatePoints puts the real value back.
			 */
			private void setTemporaryPoints (int temporaryData){
				stma_favorites_points.setText(String.valueOf(temporaryData));
				stma_prizes_points_tv.setText(String.valueOf(temporaryData));
			}

			/**
			 * Favorites open the same detail page as prizes, so the detail then returns to
			 * favorites.
			 */
			private FavoriteView.OnEvent onFavoritesEvent = new FavoriteView.OnEvent() {

				public void onMoreInfoClick(Product product) {
					showPrizeDetail(product);
				}
			};

			private ProductView.OnEvent onProductEvent = new ProductView.OnEvent(){
				public void close() {
					// Like back, close returns to the page that opened the detail.
					setPage (data.getDetailParentPage());
				}
			};

			/*******************************
			 * TUTORIAL
			 *******************************/
			private OnClickListener tutorialClickListener = new OnClickListener (){
				public void onClick(View v) {
					showTutorial (data.getTutorial() + 1);			
				}
			};


			/**
			 * Does nothing once TUTORIAL_SHOWN is stored. Each tap on an overlay calls
			 * this with the previous step plus one. Steps 0 to 3 show overlays. Any step of 4 or
			 * more stores TUTORIAL_SHOWN and hides everything, and the step is still recorded below.
			 */
			private void showTutorial(int tutorialStep){
				// Read on every call, so a finished tutorial stays off on later launches as well.
				SharedPreferences prefs = getSharedPreferences(KEY_PREFERENCE, Context.MODE_PRIVATE);
				int tutorialStatus = prefs.getInt(KEY_PREFERENCE_TUTORIAL_STATUS, 0 );

				if ( tutorialStatus != TUTORIAL_SHOWN){

					// The first switch sets up side views per step and handles the end; the second
					// sets the overlay images. Example: taps from step 0 give 1, 2, 3, then 4,
					// which stores TUTORIAL_SHOWN and calls hideTutorial, and the second switch
					// has no case for 4.
					switch ( tutorialStep ){
					case 0:
						favoritesScrollview.setTutorialMode(true);
						break;
					case 1:
						stma_prizes_tutorial_view.setVisibility(View.VISIBLE);
						stma_prizes_tutorial_3_image.setVisibility(View.GONE);
						stma_prizes_favorites.setVisibility(View.GONE);
						break;
					case 2:
					case 3:
						break;
					default:
						// hide
						Editor editor = prefs.edit();
						editor.putInt( KEY_PREFERENCE_TUTORIAL_STATUS, TUTORIAL_SHOWN);
						editor.commit();

						hideTutorial();
						break;
					}


					switch ( tutorialStep ){
					case 0:
						stma_prizes_tutorial_view.setVisibility(View.VISIBLE);

						stma_prizes_tutorial_1_image.setVisibility(View.VISIBLE);
						stma_prizes_tutorial_2_image.setVisibility(View.GONE);
						break;
					case 1:
						stma_prizes_tutorial_view.setVisibility(View.VISIBLE);

						stma_prizes_tutorial_1_image.setVisibility(View.GONE);
						stma_prizes_tutorial_2_image.setVisibility(View.VISIBLE);
						break;
					case 2:
						stma_prizes_tutorial_view.setVisibility(View.VISIBLE);

						stma_prizes_tutorial_1_image.setVisibility(View.GONE);
						stma_prizes_tutorial_2_image.setVisibility(View.GONE);

						stma_prizes_tutorial_3_image.setVisibility(View.VISIBLE);	
						stma_prizes_favorites.setVisibility(View.GONE);
						break;
					case 3:
						stma_prizes_tutorial_view.setVisibility(View.GONE);

						stma_prizes_tutorial_1_image.setVisibility(View.GONE);
						stma_prizes_tutorial_3_image.setVisibility(View.GONE);
						stma_prizes_favorites.setVisibility(View.VISIBLE);

						stma_prizes_tutorial_4_view.setVisibility(View.VISIBLE);
						stma_prizes_tutorial_4_image.setVisibility(View.VISIBLE);

						// Shows a fixed points value during this step; hideTutorial restores the
						// real points through invalidatePoints.
						setTemporaryPoints ( 14810 );
						favoritesScrollview.setTutorialMode(true);
						favoritesScrollview.showTutorial4ViewBottom();
						break;

					}
					data.setTutorial(tutorialStep);
				}
			}

			/**
			 * Hides every overlay and the favorites panel, restores the real points and ends
			 * favorites tutorial mode; setPage calls it when leaving the tutorial page.
			 */
			private void hideTutorial(){
				stma_prizes_tutorial_view.setVisibility(View.GONE);
				stma_prizes_tutorial_4_view.setVisibility(View.GONE);

				stma_prizes_tutorial_1_image.setVisibility(View.GONE);
				stma_prizes_tutorial_2_image.setVisibility(View.GONE);
				stma_prizes_tutorial_3_image.setVisibility(View.GONE);

				stma_prizes_tutorial_4_image.setVisibility(View.GONE);
				stma_prizes_favorites.setVisibility(View.GONE);

				invalidatePoints();
				favoritesScrollview.setTutorialMode(false);
			}


			/*******************************
			 * BUTTONS
			 *******************************/
			private void hideButtons () {

				// The guard stops repeated scroll-down events from restarting the animation; each
				// view is set GONE right after its animation starts.
				if ( prizeButtonsAnimation != HIDING ){
					prizeButtonsAnimation = HIDING;
					Animation animation = AnimationUtils.loadAnimation(this, R.anim.stma_down_out);
					stma_prizes_buttons_ll.startAnimation(animation);
					stma_prizes_buttons_ll.setVisibility(View.GONE);		

					animation = AnimationUtils.loadAnimation(this, R.anim.stma_up_out);
					stma_prizes_points_rl.startAnimation(animation);
					stma_prizes_points_rl.setVisibility(View.GONE);			
				}
			}

			private void showButtons () {
				// Mirrors hideButtons with the in animations, running once per change of scroll
				// direction.
				if ( prizeButtonsAnimation != SHOWING ){
					prizeButtonsAnimation = SHOWING;
					Animation animation = AnimationUtils.loadAnimation(this, R.anim.stma_up_in);
					stma_prizes_buttons_ll.startAnimation(animation);
					stma_prizes_buttons_ll.setVisibility(View.VISIBLE);	

					animation = AnimationUtils.loadAnimation(this, R.anim.stma_down_in);
					stma_prizes_points_rl.startAnimation(animation);
					stma_prizes_points_rl.setVisibility(View.VISIBLE);			
				}
			}

			/*******************************
			 * GAMES
			 *******************************/

			private void showGames (){
				gamesView.setVisibility(View.VISIBLE);
			}

			private void hideGames(){
				gamesView.setVisibility(View.GONE);
			}

			/*******************************
			 * DETAIL
			 *******************************/

			private void hideDetail(){
				// On leaving the detail the favorites get the current rate and listener again.
				productView.setVisibility(View.GONE);

				favoritesScrollview.setRate (data.getRate(), onFavoritesEvent);
				// A favorite added from the detail shows on the favorites page at once.
				favoritesScrollview.reloadFavorites();
			}

			/*******************************
			 * FAVORITES
			 *******************************/
			private void showFavorites(){

				// Closes the category menu when favorites open.
				prizes_menu.setChecked(false);
				stma_prizes_favorites.setVisibility(View.VISIBLE);
			}

			private void hideFavorites(){
				stma_prizes_favorites.setVisibility(View.GONE);
			}

			private void showDetail(){
				productView.setVisibility(View.VISIBLE);
			}
			/*******************************
			 * GENERAL
			 *******************************/
			private void setPage (int newPage){
				// Leaving a page hides only that page's views; the prizes layout below stays
				// visible.
				if ( data.getPage() == PAGE_TUTORIAL ){
					hideTutorial();
				} else if ( data.getPage() == PAGE_GAMES ){
					hideGames();
				} else if ( data.getPage() == PAGE_DETAIL ){
					hideDetail();
				} else if ( data.getPage() == PAGE_FAVORITES ){
					hideFavorites();
				}


				if ( newPage == PAGE_FAVORITES ){
					showFavorites();

				}else if ( newPage == PAGE_DETAIL ){
					// Must run before data.setPage, so that going back from the detail returns to
					// the page that opened it. A detail shown again keeps its parent.
					if ( data.getPage() != PAGE_DETAIL ){
						data.setDetailParentPage(data.getPage());
					}
					showDetail();
				} else if ( newPage == PAGE_GAMES ){
					showGames();
				} else if ( newPage == PAGE_TUTORIAL ){
					// Example: with TUTORIAL_SHOWN stored, setPage(PAGE_TUTORIAL) records
					// PAGE_PRIZES and shows no overlay.
					SharedPreferences prefs = getSharedPreferences(KEY_PREFERENCE, Context.MODE_PRIVATE);
					final int tutorial = prefs.getInt(KEY_PREFERENCE_TUTORIAL_STATUS, 0);

					// tutorial already completed: fall back to the prizes page
					if ( tutorial != TUTORIAL_SHOWN ){
						showTutorial(0);
					} else {
						newPage = PAGE_PRIZES;
					}
				}
				// Recorded last, so that the hide step above and the parent saved for the detail
				// both used the old page.
				data.setPage(newPage);
			}


			private void showOfferWall () {
				final String AARKI_ID = "YOUR_AARKI_PLACEMENT_ID"; 
				Aarki.showAds(this, AARKI_ID,new AarkiListener() { 
					public void onFinished(Status status) { 
						// The result is not used
					} 
				}); 
			}

}
