/*
 * Plays a three-step intro in which each slide shows an image and plays its own audio clip. The
 * next button works only after the current clip finishes. setupSlide replaces the player, resets
 * the skip flag and starts a runnable that runs once per second. The runnable copies the playback
 * position into the progress bar and reposts itself while a player exists. onPause saves the
 * position and stops that loop, onResume resumes playback from the saved position, and the slide
 * index survives recreation through the saved state. After the last slide, the main activity opens
 * with a testService extra and this screen finishes.
 */
package com.jallalin.yaxi.driver.ui;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.jallalin.yaxi.driver.BaseActivity;
import com.jallalin.yaxi.driver.R;
import com.jallalin.yaxi.driver.YaxiDriverMainActivity;

public class SlideActivity extends BaseActivity {
	/**
	 * Index into both IMAGES and SOUNDS, so the two arrays must keep the same length.
	 */
	private int mCurrentSlide;
	private Button mButtonNextSlide;
	private ImageView mImageSlide;
	/**
	 * Playback position in milliseconds, saved by onPause and used by onResume to seek back.
	 */
	private int lenght;
	private ProgressBar mProgressBar;
	/**
	 * Set by the player's completion listener; setupNextSlide refuses to advance while it is
	 * false.
	 */
	private boolean mCanSkipSlide;

	private final static int[] IMAGES = { R.drawable.driver_intro1, R.drawable.driver_intro2,
		R.drawable.driver_intro3
	};
	private final static int[] SOUNDS = { R.raw.record_slide1, R.raw.record_slide2, R.raw.record_slide3
};
	private final Handler timer = new Handler();
    private MediaPlayer mp;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.slides);

		// Restores the slide after recreation using the same key that onSaveInstanceState writes.
		mCurrentSlide = (savedInstanceState != null) ? savedInstanceState.getInt("mCurrentSlide", 0) : 0;

		mButtonNextSlide = (Button) findViewById(R.id.btnNextSlide);
		mButtonNextSlide.setOnClickListener(v -> setupNextSlide());

		mImageSlide = (ImageView) findViewById(R.id.slideHolder);

		mProgressBar = (ProgressBar) findViewById(R.id.audioLength);

		setupSlide();

	}

	@Override
	protected void onResume() {
		super.onResume();

		if(mp!=null){
			try {
				mp.start();
				mp.seekTo(lenght);
				// The loop that onCreate started is removed first so only one runs.
				timer.removeCallbacks(runnable);
				startProgress();
			} catch (Exception e) {}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			savedInstanceState.putInt("mCurrentSlide", mCurrentSlide);
		}
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	protected void onPause() {

		if(mp!=null) {
			mp.pause();
			lenght = mp.getCurrentPosition();
		}

		timer.removeCallbacks(runnable);

		super.onPause();
	}

	@Override
	protected void onDestroy() {

		if(mp!=null) {
			try {
				mp.release();
				mp.stop();
			} catch (Exception e) {}
		}

		timer.removeCallbacks(runnable);

		super.onDestroy();
	}

	private void setupSlide() {
		mCanSkipSlide = false;
		// The previous slide's player is released before a new one is created, so only one clip
		// plays at a time.
		if (mp != null) mp.release();
		mp = MediaPlayer.create(getApplicationContext(), SOUNDS[mCurrentSlide]);
		mp.setOnCompletionListener(mediaPlayer -> mCanSkipSlide = true);
		// The maximum is the clip length in milliseconds, the same unit as the getCurrentPosition
		// values the runnable feeds in.
		mProgressBar.setMax(mp.getDuration());
		// Clearing pending posts before starting keeps a single progress loop when the slide
		// changes.
		timer.removeCallbacks(runnable);
		mp.start();
		startProgress();

		// The last index is IMAGES.length - 1, which is 2, so only the third slide shows the
		// finish label.
		mButtonNextSlide.setText((mCurrentSlide == (IMAGES.length - 1)) ? R.string.finish_slide : R.string.next);
		mImageSlide.setImageResource(IMAGES[mCurrentSlide]);

	}

	private Runnable runnable = new Runnable(){

		@Override
		public void run() {

			if(mp!=null){
				mProgressBar.setProgress(mp.getCurrentPosition());
				startProgress();
			}

		}};

	private void startProgress(){
		timer.postDelayed(runnable, 1000);
	}

	private void setupNextSlide() {
		if (!mCanSkipSlide) {
			Toast.makeText(getApplicationContext(), R.string.tutorial_running, Toast.LENGTH_SHORT).show();
		} else {
			mCurrentSlide++;
			// With three slides, a tap on slide index 2 raises mCurrentSlide to 3, which equals
			// IMAGES.length and leaves the tutorial.
			if (mCurrentSlide >= IMAGES.length) {
				Intent intent = new Intent(getApplicationContext(), YaxiDriverMainActivity.class);
				intent.putExtra("testService", true);
				startActivity(intent);
				finish();
			} else {
				setupSlide();
			}
		}

	}
}
