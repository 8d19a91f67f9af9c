/*
 * Shows the result screen of the quiz game. onCreate builds the action bar's home indicator and
 * wires the two buttons. onResume reads the winning result from the GameManager singleton and
 * fills in the image, the three headlines and the description from it. The winningCity field is
 * shared between onResume and the share button, which reads it only when clicked. When there is no
 * winning result, onResume resets the questions and starts GamePlayActivity from its first
 * question instead.
 */
package com.pelretec.evp.activities;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.pelretec.evp.MainActivity;
import com.pelretec.panda.GameManager;
import com.pelretec.panda.PandaFragmentActivity;
import com.pelretec.panda.PandaImageHandler;
import com.pelretec.panda.model.TTGameResultType;
import com.facebook.appevents.AppEventsLogger;

public class GameActivity extends PandaFragmentActivity {

	private static final String placeholderStringDescriptionTitle = "Something title title" ;

	/**
	 * Fetched again in every onResume and read later by the share click listener, so a click uses
	 * the result from the most recent resume.
	 */
	private TTGameResultType winningCity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getPandaDbEventBus().register(this);

		// Draw main UI
		setContentView(MainActivity.ResourceNamed("layout/activity_game"));
		// and initialize Action bar
		getActionBar().setHomeButtonEnabled(true);
		getActionBar().setDisplayHomeAsUpEnabled(true);

		// The home-as-up indicator is made by drawing this drawable into a wider bitmap, so the
		// icon sits 20 px from the left edge with extra empty space to its right.
		Drawable toggle = getResources().getDrawable(MainActivity.ResourceNamed("drawable/button_thin_hamburger"));

		Bitmap bmap = null;
		// A drawable with no intrinsic size gets a 1x1 bitmap, so createBitmap is never given a
		// zero or negative dimension.
		if(toggle.getIntrinsicWidth() <= 0 || toggle.getIntrinsicHeight() <= 0) {
			bmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
		}
		else {
			int leftMargin = 20;

			// The bitmap is the intrinsic width plus 60 px. For example, a 48 px icon gives a 108
			// px wide bitmap, with the icon drawn over x = 20..68 and 40 px left empty on the
			// right.
			bmap = Bitmap.createBitmap(toggle.getIntrinsicWidth() + leftMargin * 3, toggle.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
		}
		Canvas canvas = new Canvas(bmap);

		int leftMargin = 20;

		// Height comes from the canvas so the drawable fills the bitmap's full height; in the 1x1
		// case most of the drawable lands outside the bitmap and is clipped.
		toggle.setBounds(leftMargin, 0, toggle.getIntrinsicWidth() + leftMargin, canvas.getHeight());
		toggle.draw(canvas);

		Drawable res = new BitmapDrawable(getResources(), bmap);

		// Releases before this have no setHomeAsUpIndicator, so the indicator ImageView is reached
		// through the view hierarchy: on API 14-17 it is the first child of the home view's
		// parent, and before that it is found by the "id/up" resource id.
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
			getActionBar().setHomeAsUpIndicator(res);
		}
		else if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			ViewGroup layout = (ViewGroup) findViewById(android.R.id.home).getParent();
			ImageView upView = (ImageView)layout.getChildAt(0);
			upView.setImageDrawable(res);
		}
		else {
			ImageView upView = (ImageView) findViewById(MainActivity.ResourceNamed("id/up"));
			upView.setImageDrawable(res);
		}

		// Button actions
		Button tryAgainButton = (Button)findViewById(MainActivity.ResourceNamed("id/buttonTryAgain"));
		tryAgainButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Clears the stored answers before relaunching, so the new round starts at
				// question 0 with nothing carried over from the previous one.
				GameManager.getInstance(getApplicationContext(), getPandaDbHelper()).resetQuestions();
				final Intent intent = new Intent(getApplicationContext(), GamePlayActivity.class);
				intent.putExtra("questionIndex", 0);
				if(intent != null) {
					startActivity(intent);
				}
			}
		});

		Button shareButton = (Button)findViewById(MainActivity.ResourceNamed("id/buttonShare"));
		shareButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				String shareUrl;
				// Falls back to a fixed URL when the result's share link is null or empty.
				if(winningCity.shareLink != null && winningCity.shareLink.length() > 0) {
					shareUrl = winningCity.shareLink;
				}
				else {
					shareUrl = "http://www.app.example";
				}
				// Plain-text send intent wrapped in a chooser, so the user picks the target app
				// each time.
				Intent i = new Intent(Intent.ACTION_SEND);
				i.setType("text/plain");
				i.putExtra(Intent.EXTRA_TEXT, shareUrl);
				startActivity(Intent.createChooser(i, "Share URL"));
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();

		// Paired with deactivateApp in onPause so the app events logger tracks when this screen is
		// active.
		AppEventsLogger.activateApp(this);

		// Read on every resume, including when GamePlayActivity brings an existing instance
		// forward with CLEAR_TOP and SINGLE_TOP, so the screen always shows the latest result.
		winningCity = GameManager.getInstance(this, getPandaDbHelper()).winningCity();
		if(winningCity != null) {
			final RelativeLayout resultImageHolder = (RelativeLayout)findViewById(MainActivity.ResourceNamed("id/resultImageHolder"));
			ViewTreeObserver vto = resultImageHolder.getViewTreeObserver();
			// Before layout the holder's width is 0, so image loading waits for a global layout
			// pass; the listener removes itself at the end, so it runs once per registration.
			vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

				@SuppressLint("NewApi")
				@Override
				public void onGlobalLayout() {
					ViewTreeObserver obs = resultImageHolder.getViewTreeObserver();
					// 0. Find ImageView
					ImageView mainImageView = (ImageView)resultImageHolder.findViewById(MainActivity.ResourceNamed("id/mainImageView"));
					// 1. Get display size
					Display display = getWindowManager().getDefaultDisplay();
					Point displaySize= new Point();
					display.getSize(displaySize);
					// 2. Get density - for dp sizing
					DisplayMetrics metrics = getResources().getDisplayMetrics();
					float density = metrics.density;
					// 3. Prepare image - for dp we need to divide by density conversion
					int width = (int)(resultImageHolder.getWidth() / density);

					// Images are looked up in order: bundled drawable resource, then asset, then a
					// remote download sized to the dp width with height 0.
					Drawable imageDrawable = PandaImageHandler.tryGetDrawableFromDrawables(getApplicationContext(), winningCity.imageUrl);
					if(imageDrawable != null) {
						mainImageView.setImageDrawable(imageDrawable);
					}
					else {
						imageDrawable = PandaImageHandler.tryGetDrawableFromAssets(getApplicationContext(), winningCity.imageUrl);
						if(imageDrawable != null) {
							mainImageView.setImageDrawable(imageDrawable);
						}
						else {
							PandaImageHandler.tryDisplayFromCloudinary(
									winningCity.imageUrl,
									mainImageView,
									"fill",
									width,
									0,
									null,
									false);
						}
					}

					// removeOnGlobalLayoutListener exists only from API 16; earlier releases use
					// the older removeGlobalOnLayoutListener name.
					if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
						obs.removeOnGlobalLayoutListener(this);
					} else {
						obs.removeGlobalOnLayoutListener(this);
					}
				}
			});

			ScrollView scrollView = (ScrollView) findViewById(MainActivity.ResourceNamed("id/verticalScrollView"));

			TextView preTitleTextView = (TextView) findViewById(MainActivity.ResourceNamed("id/preTitleTextView"));
			// Each text is shown with a black shadow only when it is non-null and non-empty.
			// Otherwise INVISIBLE hides it but keeps its space in the layout.
			if(winningCity.preHeadline != null && winningCity.preHeadline.length() > 0) {
				preTitleTextView.setVisibility(View.VISIBLE);
				preTitleTextView.setText(winningCity.preHeadline);
				preTitleTextView.setShadowLayer(3.0f, 3.0f, 3.0f, Color.BLACK);
			} else {
				preTitleTextView.setVisibility(View.INVISIBLE);
			}

			TextView titleTextView = (TextView) findViewById(MainActivity.ResourceNamed("id/titleTextView"));
			if(winningCity.headline != null && winningCity.headline.length() > 0) {
				titleTextView.setVisibility(View.VISIBLE);
				titleTextView.setText(winningCity.headline);
				titleTextView.setShadowLayer(3.0f, 3.0f, 3.0f, Color.BLACK);
			} else {
				titleTextView.setVisibility(View.INVISIBLE);
			}

			TextView subTitleTextView = (TextView) findViewById(MainActivity.ResourceNamed("id/subTitleTextView"));
			if(winningCity.subHeadline != null && winningCity.subHeadline.length() > 0) {
				subTitleTextView.setVisibility(View.VISIBLE);
				subTitleTextView.setText(winningCity.subHeadline);
				subTitleTextView.setShadowLayer(3.0f, 3.0f, 3.0f, Color.BLACK);
			} else {
				subTitleTextView.setVisibility(View.INVISIBLE);
			}


			TextView descriptionMainTextView = (TextView) findViewById(MainActivity.ResourceNamed("id/descriptionTextView"));
			if(winningCity.text != null && winningCity.text.length() > 0) {
				descriptionMainTextView.setVisibility(View.VISIBLE);
				descriptionMainTextView.setText(winningCity.text);
			} else {
				descriptionMainTextView.setVisibility(View.INVISIBLE);
			}

			Button tryAgainButton = (Button)findViewById(MainActivity.ResourceNamed("id/buttonTryAgain"));
			// Upper-cases whatever label the layout gave the button, and pads its compound
			// drawable by 30 px; the same is done for the share button below.
			tryAgainButton.setText(tryAgainButton.getText().toString().toUpperCase());
			tryAgainButton.setCompoundDrawablePadding(30);

			Button shareButton = (Button)findViewById(MainActivity.ResourceNamed("id/buttonShare"));
			shareButton.setText(shareButton.getText().toString().toUpperCase());
			shareButton.setCompoundDrawablePadding(30);
		}
		else {
			// With no winning result there is nothing to show, so a fresh round starts. The intent
			// carries no questionIndex extra, so GamePlayActivity falls back to its default of 0.
			GameManager.getInstance(getApplicationContext(), getPandaDbHelper()).resetQuestions();
			final Intent intent = new Intent(getApplicationContext(), GamePlayActivity.class);
			if(intent != null) {
				startActivity(intent);
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		AppEventsLogger.deactivateApp(this);
	}


	public void onTabReselected(ActionBar.Tab tab) {
	}

	public void onGameStartClicked(View view)
	{
		Log.d("Game", "Start game");
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Checks the list item
		boolean returnValue = false;
		// The action bar home button acts like back. Returning false for any other item lets the
		// framework keep handling it.
		switch(item.getItemId()) {
			case android.R.id.home :
				returnValue = true;
				onBackPressed();
				break;
			default :
				returnValue = false;
				break;
		}

		// Returns returnValue
		return returnValue;
	}

}
