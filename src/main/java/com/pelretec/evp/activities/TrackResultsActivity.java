/*
 * Shows the outcome of a finished ride. It reads the time in seconds, the distance in meters and
 * the group name from the launching intent's extras, and works out the average speed in km/h. It
 * then fills the layout with the time, distance and speed, plus a title, subtitle and image chosen
 * by speed band. The nested Result class picks the band once in its constructor, and its three
 * getters map that band to resources through the context it holds. A share button sends a
 * plain-text summary through a chooser, and a done button closes the screen.
 */
package com.pelretec.evp.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelretec.evp.MainActivity;
import com.pelretec.panda.PandaFragmentActivity;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

public class TrackResultsActivity extends PandaFragmentActivity {

    /**
     * Keys for the intent extras read in onCreate. TrackRouteActivity fills them with whole
     * seconds (TIME), whole meters (DISTANCE) and the group name.
     */
    public static final String DISTANCE = "distance";
    public static final String TIME = "time";
    public static final String GROUP_NAME = "group_name";

    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(MainActivity.ResourceNamed("layout/activity_track_results"));

        getActionBar().hide();

        trackedViewName = "Track Results";

        Bundle extras = getIntent().getExtras();

        // Bundle.getInt returns 0 for a missing key, so a missing time leaves the speed at 0 and
        // the result rated SLOWER.
        final int time = extras.getInt(TIME);
        final int distance = extras.getInt(DISTANCE);
        final String groupName = extras.getString(GROUP_NAME);

        // The inherited view name gains the group name, for example "Track Results > " followed by
        // that name.
        trackedViewName += " > "+ groupName;

        float speed = 0;

        // This guard keeps a zero-second ride from dividing by zero, so such a ride reports a
        // speed of 0.
        if (time > 0)
            speed = (float) (( (float) distance / time ) * 3.6);

        Result result = new Result(this,speed);

        TextView titleView = (TextView)findViewById(MainActivity.ResourceNamed("id/track_result_title"));
        titleView.setText(result.title().toUpperCase());

        TextView subtitleView = (TextView)findViewById(MainActivity.ResourceNamed("id/track_result_subtitle"));
        subtitleView.setText(result.subTitle());

        ImageView imageView = (ImageView) findViewById(MainActivity.ResourceNamed("id/track_result_image"));
        imageView.setImageResource(result.image());

        final TextView timeTextView = (TextView)findViewById(MainActivity.ResourceNamed("id/track_result_time"));
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm:ss");
        // The duration is formatted as a time of day in GMT so that no zone offset is added. The
        // seconds, read as milliseconds from the epoch, then print as a clock: 3725 s becomes
        // 01:02:05.
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        timeTextView.setText(simpleDateFormat.format(time * 1000));

        ImageView lengthImage = (ImageView)findViewById(MainActivity.ResourceNamed("id/track_result_length_image"));
        lengthImage.setImageResource(MainActivity.ResourceNamed("drawable/icon_length"));

        TextView lengthTextView = (TextView)findViewById(MainActivity.ResourceNamed("id/track_result_lenght"));
        // Converts meters to kilometers with two decimals, so 2340 becomes 2.34km.
        lengthTextView.setText(String.format("%.2fkm",(double)distance/1000));

        ImageView speedImage = (ImageView)findViewById(MainActivity.ResourceNamed("id/track_result_speed_image"));
        speedImage.setImageResource(MainActivity.ResourceNamed("drawable/icon_speed"));

        final TextView speedTextView = (TextView)findViewById(MainActivity.ResourceNamed("id/track_result_speed"));
        speedTextView.setText(String.format("%.1fkm/h",speed));

        Button facebookButton = (Button)findViewById(MainActivity.ResourceNamed("id/track_result_facebook_button"));
        facebookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                // The message uses the raw meter count but reads back the time and speed text
                // already formatted in the views, so those two values match the screen.
                String resultMessage = "I just completed the " +groupName+ " bike route! \n Distance: "+distance+"m Time: "
                        +timeTextView.getText()+" Speed: "+ speedTextView.getText()+" #bikedk";
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Check this!");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, resultMessage);
                // The chooser lists the apps that accept ACTION_SEND with text/plain and asks the
                // user to pick one each time.
                startActivity(Intent.createChooser(shareIntent, "Share Result"));
            }
        });

        Button doneButton = (Button) findViewById(MainActivity.ResourceNamed("id/track_result_done_button"));
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Sorts one speed in km/h into three bands in the constructor. It keeps the context so that
     * title() and subTitle() can resolve their strings later.
     */
    protected static class Result {

        private enum SpeedResult {
            SLOWER,
            AVERAGE,
            FASTER
        }

        /**
         * The default AVERAGE stays in place for speeds from 10 to 15 km/h inclusive.
         */
        private SpeedResult speedResult = SpeedResult.AVERAGE;

        private Context context;

        public Result(Context context, float speed) {
            this.context = context;
            // Both comparisons are strict. So 15.0 stays AVERAGE and 15.1 is FASTER; 9.9 is SLOWER
            // and 10.0 is AVERAGE.
            if (speed > 15) {
                speedResult = SpeedResult.FASTER;
            } else if (speed < 10) {
                speedResult = SpeedResult.SLOWER;
            }
        }

        /**
         * Returns the drawable id for the band. Every band has a case, so the initial 0 is always
         * replaced.
         */
        protected int image() {
            int result = 0;

            switch(speedResult) {
                case SLOWER:
                    result = MainActivity.ResourceNamed("drawable/icon_slower");
                    break;
                case AVERAGE:
                    result = MainActivity.ResourceNamed("drawable/icon_ontime");
                    break;
                case FASTER:
                    result = MainActivity.ResourceNamed("drawable/icon_faster");
                    break;
            }

            return result;
        }

        /**
         * Resolves the band's title string through the stored context. The caller uppercases the
         * result for display.
         */
        protected String title() {
            String result = "";

            switch(speedResult) {
                case SLOWER:
                    result = this.context.getString(MainActivity.ResourceNamed("string/result_title_slower"));
                    break;
                case AVERAGE:
                    result = this.context.getString(MainActivity.ResourceNamed("string/result_title_average"));
                    break;
                case FASTER:
                    result = this.context.getString(MainActivity.ResourceNamed("string/result_title_faster"));
                    break;
            }

            return result;
        }

        /**
         * Resolves the band's subtitle string the same way as title(). The caller shows it
         * unchanged.
         */
        protected String subTitle() {
            String result = "";

            switch(speedResult) {
                case SLOWER:
                    result = this.context.getString(MainActivity.ResourceNamed("string/result_subtitle_slower"));
                    break;
                case AVERAGE:
                    result = this.context.getString(MainActivity.ResourceNamed("string/result_subtitle_average"));
                    break;
                case FASTER:
                    result = this.context.getString(MainActivity.ResourceNamed("string/result_subtitle_faster"));
                    break;
            }

            return result;
        }
    }
}
