/*
 * Shows a tappable region map: a base image plus one overlay per region is stacked into a
 * LayerDrawable that serves as the container's background, and invisible buttons laid over the
 * regions open GroupedGroupsActivity for the matching place group. onCreate decodes and crops all
 * seventeen layer bitmaps. onActivityCreated builds the layered background, loads the place groups
 * from the database and waits for the first layout pass, whose measured size drives setupResources
 * and addButtons. Pressing a button lights its overlay by giving that layer alpha 255, and
 * releasing it hides all overlays again through resetSelection. The group list is reloaded on a
 * database-update event, and the bitmaps are recycled in onDestroy.
 */
package com.pelretec.evp.fragments;

import android.app.ActionBar;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.pelretec.evp.MainActivity;
import com.pelretec.evp.activities.GroupedGroupsActivity;
import com.pelretec.panda.PandaFragment;
import com.pelretec.panda.PandaTabFragment;
import com.pelretec.panda.api.DatabaseContentUpdatedEvent;
import com.pelretec.panda.model.PlaceGroup;
import com.squareup.otto.Subscribe;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MappedGroupsFragment extends PandaFragment implements PandaTabFragment {
	public static final String Tag = "MappedGroupsFragment";

	/**
	 * Built in onActivityCreated from mapDrawables; layer 0 is the base map and layers 1 to 16 are
	 * the overlays whose alpha marks the selection.
	 */
	private LayerDrawable mapLayerDrawable;
	/**
	 * Place groups that mapButtonToRegion matches against button names; setupMappedGroups replaces
	 * the whole list and never leaves it null.
	 */
	private List<PlaceGroup> mMappedGroups;

	/**
	 * Indexed by position in layerNames, so this order is also the drawing order of the layered
	 * background, base map first.
	 */
	private Drawable[] mapDrawables;
	/**
	 * Holds the same drawables as mapDrawables, keyed by the unchanged layer name including the ü
	 * spelling, so a button's content description finds its overlay.
	 */
	private Map<String, Drawable> layerHashMap;
	protected FrameLayout frameView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mMappedGroups = new ArrayList<PlaceGroup>();

		trackedViewName = getActivity().getString(MainActivity.ResourceNamed("string/tab_title_places"));

		layerHashMap = new HashMap<String, Drawable>();
		// Needs one slot per entry in layerNames, because loadBitmap writes by index up to 16.
		mapDrawables = new Drawable[17];
		int i;
		String resourceName;

		// the first layer is the base map, all others are region overlays
		String[] layerNames={"map","baden","bayern","berlin","brandenburg","bremen","hamburg","hessen","mecklenburg","niedersachsen","nordrhein","rheinland","saarland","sachsen","sachsenanhalt","schleswig","thüringen"};
		for (i=0; i<layerNames.length;i++) {
			resourceName="drawable/";
			if(i==0) {
				resourceName+=layerNames[i];
			}else{
				// Resource names use a plain u, so thüringen loads drawable/overlay_thuringen,
				// while the map key keeps the original spelling.
				resourceName+="overlay_"+layerNames[i].replace("ü","u");
			}
			loadBitmap(MainActivity.ResourceNamed(resourceName),i,layerNames[i]);
		}
	}

	/**
	 * Decodes the resource, trims it with cropBitmap and stores one drawable both at pos in the
	 * array and under layerName. Since the LayerDrawable is built from that array, an alpha change
	 * made through layerHashMap shows in the background.
	 */
	public void loadBitmap(int resId,int pos,String layerName) {
		final Bitmap bitmap= BitmapFactory.decodeResource(getResources(), resId);
		Bitmap croppedBmp = cropBitmap(bitmap);
		BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), croppedBmp);
		mapDrawables[pos]=bitmapDrawable;
		layerHashMap.put(layerName,bitmapDrawable);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		View view = inflater.inflate(MainActivity.ResourceNamed("layout/activity_mappedgroup"), container, false);

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		frameView = (FrameLayout) getActivity().findViewById(MainActivity.ResourceNamed("id/activity_mappedgroup_mapcontainer"));

		mapLayerDrawable = new LayerDrawable(mapDrawables);

		// setBackground exists only from JELLY_BEAN on; older versions need the deprecated
		// setBackgroundDrawable.
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
			frameView.setBackgroundDrawable(mapLayerDrawable);
		} else {
			frameView.setBackground(mapLayerDrawable);
		}

		// Base map fully opaque; resetSelection then sets every overlay to alpha 0 so only the
		// base shows until a press.
		mapLayerDrawable.getDrawable(0).setAlpha(255);
		resetSelection();

		// Groups are loaded before the layout callback creates the buttons, because
		// mapButtonToRegion reads them as each button is added.
		setupMappedGroups();

		final ViewTreeObserver observer = frameView.getViewTreeObserver();

		// Placement depends on size, so it waits for the first layout pass, when the container has
		// measured dimensions.
		observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// The listener removes itself first so it runs once; setupResources changes the
				// layout params, which triggers another layout pass that would otherwise add a
				// second set of buttons.
				if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
					frameView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				} else {
					frameView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				}
				int w = frameView.getMeasuredWidth();
				int h = frameView.getMeasuredHeight();

				setupResources(w, h);
			}
		});

		// Add logo in the top-right corner
		ImageView headerImageView = new ImageView(getActivity());
		// Added now, before the layout callback adds the buttons, so the buttons come later in the
		// child order and sit above the logo.
		headerImageView.setImageDrawable(getResources().getDrawable(MainActivity.ResourceNamed("drawable/dl_logo")));
		headerImageView.setPadding(5, 5, 5, 0);

		FrameLayout.LayoutParams imageParams = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		imageParams.gravity = Gravity.TOP | Gravity.RIGHT;
		headerImageView.setLayoutParams(imageParams);

		frameView.addView(headerImageView);

	}

	@Override
	public void onStart() {
		super.onStart();
	}

	/**
	 * Skips the reload while the fragment has no activity. Only the list is replaced; buttons
	 * already created keep the tags they got when they were added.
	 */
	@Subscribe
	public void databaseContentUpdate(DatabaseContentUpdatedEvent event) {
		if (getActivity() != null) {
			setupMappedGroups();
		}
	}

	/**
	 * On SQLException the trace is printed and an empty list is used, so buttons created
	 * afterwards get no tag and show the not-implemented toast.
	 */
	private void setupMappedGroups() {
		try {
			mMappedGroups = getPandaDbHelper().getPlaceGroupDao().getGroups(-1, 0, -1);
		} catch (SQLException e) {
			e.printStackTrace();
			mMappedGroups = new ArrayList<PlaceGroup>();
		}
	}

	/**
	 * Fits a 320 by 424 area into the measured w by h while keeping its aspect ratio, then shrinks
	 * and centres the container. Example: w=640, h=1000 gives scaleWidth 2.0 and scaleHeight about
	 * 2.36, so ratio is 2.0, newHeight becomes 848 and newWidth stays 640.
	 */
	private void setupResources(int w, int h) {

		Map<String, double[]> rectCoordinates = getRectCoordinates();

		double scaleWidth = w / 320f;
		double scaleHeight = h / 424f;
		double ratio = Math.min(scaleWidth, scaleHeight);

		int newWidth = w;
		int newHeight = h;
		if (scaleWidth < scaleHeight) {
			newHeight = (int) (424.0 * scaleWidth);
		} else {
			newWidth = (int) (320.0 * scaleHeight);
		}

		// LinearLayout params, so the size and centring take effect only when the container's
		// parent is a LinearLayout.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(newWidth, newHeight);
		lp.gravity = Gravity.CENTER;
		frameView.setLayoutParams(lp);

		// Buttons are shifted down by 5 percent of the fitted height, 42 pixels in the example
		// above.
		addButtons(rectCoordinates, ratio, (int) (newHeight * 0.05));
	}

	/**
	 * Scales each rectangle (x, y, width, height) in place by ratio, with 53 taken off y before
	 * scaling, then adds one transparent button per region. Example for bayern with ratio 2.0 and
	 * yOffset 42: x 304, y (296-53)*2=486 plus 42 gives 528, size 228 by 278.
	 */
	private void addButtons(Map<String, double[]> buttonCoordinates, double ratio, int yOffset) {

		if (!buttonCoordinates.isEmpty() || ratio != 0) {
			for (Map.Entry<String, double[]> item : buttonCoordinates.entrySet()) {
				for (int i = 0; i < item.getValue().length; i++) {
					if (i == 1) {
						item.getValue()[i] = (item.getValue()[i] - 53.0) * ratio;
					} else {
						item.getValue()[i] = item.getValue()[i] * ratio;
					}
				}
			}
		}

		for (Map.Entry<String, double[]> coorSet : buttonCoordinates.entrySet()) {
			Button btnMap = new Button(getActivity());

			// addView with width and height sets the rounded scaled size; setX and setY then place
			// the button relative to the container.
			frameView.addView(btnMap, (int) Math.round(coorSet.getValue()[2]), (int) Math.round(coorSet.getValue()[3]));
			btnMap.setX((int) Math.round(coorSet.getValue()[0]));
			btnMap.setY((int) Math.round(coorSet.getValue()[1]) + yOffset);
			btnMap.setContentDescription(coorSet.getKey());
			// Alpha 0 hides the button but keeps it touchable, so the map image shows through.
			btnMap.setAlpha(0);
			// Must follow setContentDescription, which mapButtonToRegion reads to choose the group
			// id for the tag.
			mapButtonToRegion(btnMap);

			btnMap.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {

					// Release opens the group when the button has a tag and otherwise shows a
					// toast; both paths hide the overlays again.
					if (event.getAction() == MotionEvent.ACTION_UP) {
						if (v.getTag() != null) {

							Intent intent = new Intent(getActivity(), GroupedGroupsActivity.class);
							Bundle extras = new Bundle();
							// The tag holds the group's _id as an Integer, handed on as the
							// parentId extra.
							extras.putInt("parentId", Integer.valueOf(Integer.parseInt(v.getTag().toString())));
							intent.putExtras(extras);
							resetSelection();
							startActivity(intent);
						} else {
							Toast.makeText(getActivity(), getResources().getString(MainActivity.ResourceNamed("string/mapped_group_not_implemented")),
									Toast.LENGTH_SHORT).show();
							resetSelection();
						}
					} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
						// Press lights the overlay keyed by the button's region name; no button is
						// named map, so the base layer is never touched here.
						Drawable overlayItem = layerHashMap.get(v.getContentDescription());
						if (overlayItem != null) {
							overlayItem.setAlpha(255);
						}
					}

					// Consuming every event keeps the following up event coming to this listener
					// after the down.
					return true;
				}
			});
		}
	}

	/**
	 * Tags the button with the _id of the first place group whose lower-cased name matches its
	 * region, leaving the tag unset when none does. Within each group the checks run in order:
	 * niedersachsen takes any name containing nieder, sachsenanhalt any containing anhalt, sachsen
	 * only the exact name, and every other region an exact name or any name containing it.
	 */
	private void mapButtonToRegion(Button button) {
		CharSequence contentDesc = button.getContentDescription();
		if (contentDesc != null) {
			for (PlaceGroup placeGroup : mMappedGroups) {
				String groupName = placeGroup.name != null ? placeGroup.name.toLowerCase() : null;
				if (groupName != null) {
					if (contentDesc.equals("niedersachsen") && groupName.contains("nieder")) {
						button.setTag(Integer.valueOf(placeGroup._id));
						break;
					} else if (contentDesc.equals("sachsenanhalt") && groupName.contains("anhalt")) {
						button.setTag(Integer.valueOf(placeGroup._id));
						break;
					} else if (contentDesc.equals("sachsen") && groupName.equals("sachsen")) {
						button.setTag(Integer.valueOf(placeGroup._id));
						break;
					} else if (groupName.equals(contentDesc)) {
						button.setTag(Integer.valueOf(placeGroup._id));
						break;
					} else if (groupName.contains(contentDesc) && !contentDesc.equals("sachsen")) {
						button.setTag(Integer.valueOf(placeGroup._id));
						break;
					}
				}
			}

		}

	}

	/**
	 * Unscaled region rectangles keyed like the overlay layers. A new map is built on each call
	 * because addButtons scales the arrays in place.
	 */
	private Map<String, double[]> getRectCoordinates() {
		Map<String, double[]> iOSCoordinates = new HashMap<String, double[]>();
		iOSCoordinates.put("bayern", new double[] { 152.0, 296.0, 114.0, 139.0 });
		iOSCoordinates.put("baden", new double[] { 74.0, 334.0, 71.0, 93.0 });
		iOSCoordinates.put("bremen", new double[] { 54.0, 129.0, 66.0, 50.0 });
		iOSCoordinates.put("berlin", new double[] { 224.0, 148.0, 48.0, 40.0 });
		iOSCoordinates.put("brandenburg", new double[] { 234.0, 192.0, 77.0, 36.0 });
		iOSCoordinates.put("hessen", new double[] { 95.0, 238.0, 50.0, 79.0 });
		iOSCoordinates.put("hamburg", new double[] { 121.0, 117.0, 66.0, 42.0 });
		iOSCoordinates.put("mecklenburg", new double[] { 191.0, 67.0, 89.0, 76.0 });
		iOSCoordinates.put("niedersachsen", new double[] { 122.0, 163.0, 46.0, 70.0 });
		iOSCoordinates.put("nordrhein", new double[] { 10.0, 204.0, 84.0, 61.0 });
		iOSCoordinates.put("rheinland", new double[] { 20.0, 282.0, 71.0, 41.0 });
		iOSCoordinates.put("schleswig", new double[] { 95.0, 53.0, 84.0, 64.0 });
		iOSCoordinates.put("sachsenanhalt", new double[] { 173.0, 163.0, 46.0, 69.0 });
		iOSCoordinates.put("sachsen", new double[] { 213.0, 232.0, 89.0, 60.0 });
		iOSCoordinates.put("thüringen", new double[] { 146.0, 238.0, 62.0, 54.0 });

		return iOSCoordinates;
	}

	/**
	 * Sets layers 1 onward to alpha 0, leaving the base map; before onActivityCreated builds the
	 * layered drawable it does nothing.
	 */
	private void resetSelection() {
		if (mapLayerDrawable != null) {
			int i;
			for (i = 1; i < mapLayerDrawable.getNumberOfLayers(); i++) {
				mapLayerDrawable.getDrawable(i).setAlpha(0);
			}
		}
	}

	/**
	 * Stores groupAutoId under content_autoid in the fragment arguments.
	 */
	public static MappedGroupsFragment newInstance(int groupAutoId) {
		MappedGroupsFragment fragment = new MappedGroupsFragment();
		Bundle argsBundle = new Bundle();
		argsBundle.putInt("content_autoid", groupAutoId);
		fragment.setArguments(argsBundle);
		return fragment;
	}

	/**
	 * Reselecting or leaving the tab needs no action here.
	 */
	@Override
	public void onTabReselected(ActionBar.Tab tab) {
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab) {
	}

	/**
	 * Keeps the full width and 85 percent of the height starting 5 percent down, dropping the top
	 * 5 and bottom 10 percent. Example: a 1000-pixel-high image keeps rows 50 to 899.
	 */
	public Bitmap cropBitmap(Bitmap bitmap) {
		float original_width = bitmap.getWidth();
		float original_height = bitmap.getHeight();
		int newHeight = (int) (original_height * 0.85f);
		int posY = (int) (original_height * 0.05f);
		Bitmap croppedBitmap = Bitmap.createBitmap(bitmap, 0, posY, (int) original_width,
				newHeight, null, false);

		return croppedBitmap;
	}

	/**
	 * Recycles the bitmap behind every layer; each entry is a BitmapDrawable from loadBitmap, and
	 * after this those drawables can no longer be drawn.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();

		Bitmap b;
		for (Drawable d : mapDrawables) {
			b = ((BitmapDrawable) d).getBitmap();
			b.recycle();
			b = null;
		}

	}
}
