package com.brirofen.android;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Toast;
import android.widget.VideoView;

/**
 * A {@link Dialog} to play an intro video and send the user to the store.
 */
class IntroDialog extends Dialog implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, View.OnClickListener {
	private View stma_intro_clickable_v;
	private VideoView stma_intro_video_vv;
	
	
	/**
	 * Creates an instance of {@link IntroDialog}. 
	 */
	IntroDialog(Context context) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
	}
	
	/**
	 * Called when the dialog is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.stma_dialog_intro);		
		setCancelable(false);
		
		stma_intro_video_vv = (VideoView) findViewById(R.id.stma_intro_video_vv);
		stma_intro_clickable_v = findViewById(R.id.stma_intro_clickable_v);
	
		String path = "android.resource://" + getContext().getPackageName() + "/" + R.raw.stma_prized;
		
		stma_intro_video_vv.setVideoPath(path);
		stma_intro_video_vv.setOnCompletionListener(this);
		stma_intro_video_vv.setOnErrorListener(this);
	}
	
	
	/**
	 * From {@link Dialog}
	 */
	@Override
	protected void onStart() {
		super.onStart();
		
		// Start playback of the intro video.
		stma_intro_video_vv.start();
	}
	
	
	/**
	 * From {@link Dialog}
	 */
	@Override
	protected void onStop() {
		super.onStop();
		
		// Stop playback of the intro video.
		stma_intro_video_vv.stopPlayback();
	}
	
	
	/**
	 * From {@link MediaPlayer.OnCompletionListener}
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		// The overlay becomes clickable only after the video ends, so the store cannot be opened
		// partway through.
		stma_intro_clickable_v.setOnClickListener(this);
		stma_intro_clickable_v.setClickable(true);

		// Remember that the video has been played.
		Context context = getContext();
		SharedPreferences preferences = context.getSharedPreferences(BriroFen.SOCIALTOKEN_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		
		editor.putBoolean(BriroFen.SOCIALTOKEN_INTRO_PLAYED, true);
		// commit writes synchronously, so the played flag is stored before the user can tap
		// through.
		editor.commit();
	}

	
	/**
	 * From {@link View.OnClickListener}
	 */
	@Override
	public void onClick(View v) {
		int id = v.getId();
		
		if (id == R.id.stma_intro_clickable_v) {
			try {
				getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.brirofen.prized.android")));
			} catch (ActivityNotFoundException anfe) {
				getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.brirofen.prized.android")));
			}
			
			dismiss();
		}
	}
	
	
	/**
	 * From {@link Dialog}
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		
		// The dialog is not cancelable, so super.onBackPressed does not close it; this dismiss
		// lets the back key close it.
		dismiss();
	}

	
	/**
	 * From {@link MediaPlayer.OnErrorListener}
	 */
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Log.e(getClass().getName(), "what=" + what + " extra=" + extra);
		Toast.makeText(getContext(), "what=" + what + " extra=" + extra, Toast.LENGTH_LONG).show();
		
		// Returning false marks the error as unhandled, so VideoView's default error handling
		// still runs.
		return false;
	}
}
