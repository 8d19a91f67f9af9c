/*
 * Shows one quiz question per activity instance, chosen by the "questionIndex" intent extra.
 * Answering starts a new instance for the next index, or returns to GameActivity after the last
 * question. updateQuestion reads the question from the GameManager singleton, builds one image
 * button per answer, and updates the count text and progress bar. It runs from a one-shot global
 * layout listener, because the answer images are sized from the questions layout's measured width
 * and height, which are 0 before layout. On back, index 0 goes to MainActivity and later indexes
 * pop to the previous question.
 */
package com.pelretec.evp.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelretec.evp.MainActivity;
import com.pelretec.panda.GameManager;
import com.pelretec.panda.PandaFragmentActivity;
import com.pelretec.panda.PandaImageHandler;
import com.pelretec.panda.model.TTGameAnswer;
import com.pelretec.panda.model.TTGameQuestion;
import com.facebook.appevents.AppEventsLogger;

import java.util.ArrayList;
import java.util.List;

public class GamePlayActivity extends PandaFragmentActivity {

	private TTGameQuestion currentQuestion;
	/**
	 * Index of the question shown, taken from the intent extra, or 0 when the extra is absent.
	 */
	private Integer questionIndex;
	/**
	 * Fraction of the progress bar already filled on the first question.
	 */
	private final float startPercent = 0.2f;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Draw main view
		setContentView(MainActivity.ResourceNamed("layout/activity_game_play"));
		// and initialize Action bar
		getActionBar().setHomeButtonEnabled(true);
		getActionBar().setDisplayHomeAsUpEnabled(true);

		questionIndex = getIntent().getIntExtra("questionIndex", 0);

		Drawable toggle = null;
		// The first question shows the menu icon because back leaves the game there; later
		// questions show a back arrow.
		if(questionIndex == 0) {
			toggle = getResources().getDrawable(
					MainActivity.ResourceNamed("drawable/button_thin_hamburger"));
		} else {
			toggle = getResources().getDrawable(MainActivity.ResourceNamed("drawable/button_thin_back"));
		}

		Bitmap bmap = null;
		// A missing drawable, or one with no intrinsic size, gets a 1x1 bitmap. Otherwise the
		// bitmap is widened by 60 px and the icon drawn 20 px in, as on the result screen.
		if(toggle == null ||
				(toggle.getIntrinsicWidth() <= 0 || toggle.getIntrinsicHeight() <= 0)) {
			bmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
		}
		else {
			int leftMargin = 20;

			bmap = Bitmap.createBitmap(toggle.getIntrinsicWidth() + leftMargin * 3, toggle.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
		}
		Canvas canvas = new Canvas(bmap);

		int leftMargin = 20;

		toggle.setBounds(leftMargin, 0, toggle.getIntrinsicWidth() + leftMargin, canvas.getHeight());
		toggle.draw(canvas);

		Drawable res = new BitmapDrawable(getResources(), bmap);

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

		final LinearLayout questionsLayout = (LinearLayout) findViewById(MainActivity.ResourceNamed("id/questionsLayout"));
		ViewTreeObserver vto = questionsLayout.getViewTreeObserver();
		// Defers updateQuestion until questionsLayout has been measured, then unregisters so the
		// buttons are built only once.
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@SuppressLint("NewApi")
			@Override
			public void onGlobalLayout() {

				updateQuestion();

				ViewTreeObserver obs = questionsLayout.getViewTreeObserver();
				if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
					obs.removeOnGlobalLayoutListener(this);
				} else {
					obs.removeGlobalOnLayoutListener(this);
				}
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		AppEventsLogger.activateApp(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		AppEventsLogger.deactivateApp(this);
	}

	@Override
	public void onBackPressed() {
		// Later questions pop back to the previous question instance. The first question goes to
		// MainActivity, and CLEAR_TOP clears any activities above it if it is already in the task.
		if(questionIndex > 0) {
			super.onBackPressed();
		}
		else {
			final Intent intent = new Intent(this, MainActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Checks the list item
		boolean returnValue = false;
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

	private void updateQuestion() {
		currentQuestion= GameManager.getInstance(this, getPandaDbHelper()).questionAtIndex(questionIndex);

		TextView titleTextView = (TextView)findViewById(MainActivity.ResourceNamed("id/titleTextView"));
		titleTextView.setText(currentQuestion.questionText);

		LinearLayout questionsLayout = (LinearLayout)findViewById(MainActivity.ResourceNamed("id/questionsLayout"));
		// Removes earlier buttons so a repeated call does not add duplicates.
		questionsLayout.removeAllViews();

		int answerCount = currentQuestion.childAnswers.size();

		// Create buttons
		for(int i = 0; i < answerCount; i++)
		{
			// Copies childAnswers into a list so it can be indexed. Position i follows the
			// collection's iteration order, and that same i is stored in the tag and recorded as
			// the chosen answer.
			List<TTGameAnswer> list = new ArrayList<TTGameAnswer>(currentQuestion.childAnswers);
			final TTGameAnswer answer = list.get(i);
			// Every button has weight 1/answerCount, so they share the layout's space equally
			// along its orientation; with 3 answers each gets a third, less its 15 px bottom
			// margin.
			ImageView imageViewButton = new ImageView(this);
			// Make a layout params for the button
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
			// Set up params
			params.weight = 1.0f/answerCount;
			params.setMargins(0, 0, 0, 15);
			imageViewButton.setLayoutParams(params);

			imageViewButton.setScaleType(ScaleType.CENTER_CROP);

			// The tag holds the answer's position in the list
			imageViewButton.setTag(Integer.valueOf(i));
			imageViewButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					// The tag is the answer's position in the list, recorded against the current
					// question index.
					Integer tag = (Integer)view.getTag();
					GameManager.getInstance(getApplicationContext(), getPandaDbHelper()).setAnswerAtIndexWithAnswer(questionIndex, tag);

					int nextQuestionIndex = questionIndex + 1;
					int totalQuestions = GameManager.getInstance(getApplicationContext(),
							getPandaDbHelper()).totalQuestions();
					// After the last question, CLEAR_TOP together with SINGLE_TOP drops the
					// question screens above an existing GameActivity and reuses it, which reruns
					// its onResume; if there is none, a new one starts.
					if(nextQuestionIndex >= totalQuestions) {
						final Intent intent = new Intent(getApplicationContext(), GameActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
								Intent.FLAG_ACTIVITY_SINGLE_TOP);
						startActivity(intent);
					}
					else {
						// Otherwise the next question opens as a new instance on top of this one,
						// which back returns to.
						final Intent intent = new Intent(getApplicationContext(), GamePlayActivity.class);
						intent.putExtra("questionIndex", nextQuestionIndex);
						if(intent != null) {
							startActivity(intent);
						}
					}

				}
			});

			// Measure layout in dp
			Display display = getWindowManager().getDefaultDisplay();
			Point displaySize= new Point();
			display.getSize(displaySize);
			DisplayMetrics metrics = getResources().getDisplayMetrics();
			float density = metrics.density;
			// Sizes are converted to dp, and the height is a third of the layout. For example, 900
			// px at density 2.0 gives 450 dp, so 150 dp is requested per image. These values
			// depend only on the layout, not on the answer.
			int width = (int)(questionsLayout.getWidth() / density);
			int height = (int)(questionsLayout.getHeight() / density) /3;

			// Prepare image
			Drawable imageDrawable = PandaImageHandler.tryGetDrawableFromDrawables(
					getApplicationContext(), answer.imageUrl);
			if(imageDrawable != null) {
				imageViewButton.setImageDrawable(imageDrawable);
			}
			else {
				imageDrawable = PandaImageHandler.tryGetDrawableFromAssets(
						getApplicationContext(), answer.imageUrl);
				if(imageDrawable != null) {
					imageViewButton.setImageDrawable(imageDrawable);
				}
				else {
					PandaImageHandler.tryDisplayFromCloudinary(
							answer.imageUrl,
							imageViewButton,
							"fill",
							width,
							height,
							null,
							false);
				}
			}

			// Add button to the layout
			questionsLayout.addView(imageViewButton);

		}

		TextView questionCountTextView = (TextView)findViewById(MainActivity.ResourceNamed("id/questionCountTextView"));
		int totalQuestions = GameManager.getInstance(this, getPandaDbHelper()).totalQuestions();
		// Shows a 1-based position, e.g. index 2 of 5 questions shows "3/5".
		questionCountTextView.setText("" + (questionIndex + 1) + "/" + totalQuestions);

		// Float division keeps the fraction from truncating to 0. Index 2 of 5 gives 0.4, then 0.2
		// + 0.4 * 0.8 = 0.52, so setProgress gets 52. The first question gets 20 and the last of 5
		// gets 84.
		float progress = questionIndex / ((float)totalQuestions);
		progress = startPercent + progress * (1 - startPercent);

		ProgressBar progressBar = (ProgressBar)findViewById(MainActivity.ResourceNamed("id/progressBar"));
		progressBar.setProgress((int)(progress * 100));
	}

}
