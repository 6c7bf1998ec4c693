/*
 * Shows seven clickable game rows and opens the matching store listing when one is tapped. init
 * inflates the layout, looks up each row and registers this view as the click listener of all
 * seven. onClick picks the row by view id and first tries a market: link, falling back to the
 * matching web page when no activity handles that link. onConfigurationChanged throws the rows
 * away and runs init again.
 */
package com.brirofen.android;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

class GamesView extends LinearLayout implements View.OnClickListener {
	/**
	 * Each game has a pair: the market: link tried first and the http page used when no app
	 * handles it; both name the same package id.
	 */
	private final String game1MarketUrl = "market://details?id=com.gloobusStudio.SaveTheEarth";
	private final String game1WebUrl = "http://play.google.com/store/apps/details?id=com.gloobusStudio.SaveTheEarth";
	private final String game2MarketUrl = "market://details?id=com.tls.cupcakemaniafree";
	private final String game2WebUrl = "http://play.google.com/store/apps/details?id=com.tls.cupcakemaniafree";
	private final String game3MarketUrl = "market://details?id=com.anndconsulting.dealnodeal";
	private final String game3WebUrl = "http://play.google.com/store/apps/details?id=com.anndconsulting.dealnodeal";
	private final String game4MarketUrl = "market://details?id=com.brirobex.SoloTrial";
	private final String game4WebUrl = "http://play.google.com/store/apps/details?id=com.brirobex.SoloTrial";
	private final String game5MarketUrl = "market://details?id=gloobusStudio.killTheZombies";
	private final String game5WebUrl = "http://play.google.com/store/apps/details?id=gloobusStudio.killTheZombies";
	private final String game6MarketUrl = "market://details?id=com.tls.cakesworldfree";
	private final String game6WebUrl = "http://play.google.com/store/apps/details?id=com.tls.cakesworldfree";
	private final String game7MarketUrl = "market://details?id=com.tls.pancakemaker";
	private final String game7WebUrl = "http://play.google.com/store/apps/details?id=com.tls.pancakemaker";

	/**
	 * Row views from the inflated layout; init replaces them each time it runs.
	 */
	private LinearLayout stma_games_game1_ll;
	private LinearLayout stma_games_game2_ll;
	private LinearLayout stma_games_game3_ll;
	private LinearLayout stma_games_game4_ll;
	private LinearLayout stma_games_game5_ll;
	private LinearLayout stma_games_game6_ll;
	private LinearLayout stma_games_game7_ll;

	GamesView(Context context) {
		super(context);
		init();
	}

	GamesView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	/**
	 * Must run after any removeAllViews, since it both inflates the rows and binds this listener
	 * to them; a row id missing from the layout would leave findViewById returning null and its
	 * setOnClickListener call failing.
	 */
	private void init() {
		inflate(getContext(), R.layout.stma_view_games, this);
		stma_games_game1_ll = (LinearLayout) findViewById(R.id.stma_games_game1_ll);
		stma_games_game2_ll = (LinearLayout) findViewById(R.id.stma_games_game2_ll);
		stma_games_game3_ll = (LinearLayout) findViewById(R.id.stma_games_game3_ll);
		stma_games_game4_ll = (LinearLayout) findViewById(R.id.stma_games_game4_ll);
		stma_games_game5_ll = (LinearLayout) findViewById(R.id.stma_games_game5_ll);
		stma_games_game6_ll = (LinearLayout) findViewById(R.id.stma_games_game6_ll);
		stma_games_game7_ll = (LinearLayout) findViewById(R.id.stma_games_game7_ll);
		// All seven rows share this listener; onClick tells them apart by id.
		stma_games_game1_ll.setOnClickListener(this);
		stma_games_game2_ll.setOnClickListener(this);
		stma_games_game3_ll.setOnClickListener(this);
		stma_games_game4_ll.setOnClickListener(this);
		stma_games_game5_ll.setOnClickListener(this);
		stma_games_game6_ll.setOnClickListener(this);
		stma_games_game7_ll.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Ids other than the seven rows fall through every branch and nothing happens.
		int id = v.getId();
		if (id == R.id.stma_games_game1_ll) {
			// startActivity throws ActivityNotFoundException when no installed app handles the
			// market: scheme; the catch then opens the same game's web page instead.
			try {
				getContext().startActivity(new Intent(Intent.ACTION_VIEW, 
						Uri.parse(game1MarketUrl)));
			} catch (ActivityNotFoundException anfe) {
				getContext().startActivity(new Intent(Intent.ACTION_VIEW, 
						Uri.parse(game1WebUrl)));
			}
		} else if (id == R.id.stma_games_game2_ll) {
			// Same market-then-web pattern for each remaining row, with its own URL pair.
			try {
				getContext().startActivity(new Intent(Intent.ACTION_VIEW, 
						Uri.parse(game2MarketUrl)));
			} catch (ActivityNotFoundException anfe) {
				getContext().startActivity(new Intent(Intent.ACTION_VIEW, 
						Uri.parse(game2WebUrl)));
			}
		} else if (id == R.id.stma_games_game3_ll) {
			try {
				getContext().startActivity(new Intent(Intent.ACTION_VIEW, 
						Uri.parse(game3MarketUrl)));
			} catch (ActivityNotFoundException anfe) {
				getContext().startActivity(new Intent(Intent.ACTION_VIEW, 
						Uri.parse(game3WebUrl)));
			}
		} else if (id == R.id.stma_games_game4_ll) {
			try {
				getContext().startActivity(new Intent(Intent.ACTION_VIEW, 
						Uri.parse(game4MarketUrl)));
			} catch (ActivityNotFoundException anfe) {
				getContext().startActivity(new Intent(Intent.ACTION_VIEW, 
						Uri.parse(game4WebUrl)));
			}
		} else if (id == R.id.stma_games_game5_ll) {
			try {
				getContext().startActivity(new Intent(Intent.ACTION_VIEW, 
						Uri.parse(game5MarketUrl)));
			} catch (ActivityNotFoundException anfe) {
				getContext().startActivity(new Intent(Intent.ACTION_VIEW, 
						Uri.parse(game5WebUrl)));
			}
		} else if (id == R.id.stma_games_game6_ll) {
			try {
				getContext().startActivity(new Intent(Intent.ACTION_VIEW, 
						Uri.parse(game6MarketUrl)));
			} catch (ActivityNotFoundException anfe) {
				getContext().startActivity(new Intent(Intent.ACTION_VIEW, 
						Uri.parse(game6WebUrl)));
			}
		} else if (id == R.id.stma_games_game7_ll) {
			try {
				getContext().startActivity(new Intent(Intent.ACTION_VIEW, 
						Uri.parse(game7MarketUrl)));
			} catch (ActivityNotFoundException anfe) {
				getContext().startActivity(new Intent(Intent.ACTION_VIEW, 
						Uri.parse(game7WebUrl)));
			}
		}
	}

	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The rows are inflated anew, so the old ones go first.
		removeAllViews();
		// init inflates afresh and rebinds the fields and listeners, which would otherwise still
		// point at the removed rows.
		init();
	}
}
