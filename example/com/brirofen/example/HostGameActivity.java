/*
 * A small host activity that forwards onCreate, onStart and onStop to BriroFen and shows a single
 * button. Each tap posts a score of 1200.
 */
package com.brirofen.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;

import com.brirofen.android.BriroFen;

/**
 * The host game's part: it hands its life cycle to the SDK and posts a score from its one button.
 */
public class HostGameActivity extends Activity {
	static final String GAMES_KEY = "YOUR_GAMES_KEY";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		BriroFen.onCreate(this);
		final Button button = new Button(this);
		button.setText("Post score 1200");
		// The callback only relabels the button, and the score is always 1200, so taps after the
		// first post the same value again.
		button.setOnClickListener(view -> BriroFen.setScore(this, 1200, dialog -> button.setText("Score posted")));
		setContentView(button);
	}

	@Override
	protected void onStart() {
		super.onStart();
		BriroFen.onStart(this, GAMES_KEY);
	}

	@Override
	protected void onStop() {
		super.onStop();
		BriroFen.onStop(this);
	}
}
