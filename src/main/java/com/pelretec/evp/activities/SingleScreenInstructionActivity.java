/*
 * Shows one instruction screen built from a serialized model passed in the intent: a title, a
 * description, an optional image and a button that closes the screen.
 */
package com.pelretec.evp.activities;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelretec.evp.MainActivity;
import com.pelretec.panda.PandaApplication;
import com.pelretec.panda.PandaFragmentActivity;
import com.pelretec.panda.PandaImageHandler;
import com.pelretec.panda.PandaUtility;
import com.pelretec.panda.SingleScreenInstructionModel;

public class SingleScreenInstructionActivity extends PandaFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(MainActivity.ResourceNamed("layout/activity_single_screen_instruction"));

        // The model is read from the "model" extra, and the screen expects it to be present.
        SingleScreenInstructionModel instructionModel = (SingleScreenInstructionModel) getIntent().getSerializableExtra("model");

        // UI

        TextView titleTextView = (TextView)findViewById(MainActivity.ResourceNamed("id/titleTextView"));
        titleTextView.setText(instructionModel.instructionTitle);

        TextView descriptionTextView = (TextView)findViewById(MainActivity.ResourceNamed("id/descriptionTextView"));
        descriptionTextView.setText(instructionModel.instructionDescription);

        // The image is looked up first among the app's drawables and then as a density-specific
        // asset; if neither yields one, the image view keeps its layout content.
        Drawable drawable = PandaImageHandler.tryGetDrawableFromDrawables(PandaApplication.getContext(), instructionModel.instructionImageFilename);
        if(drawable==null)
        {
            String assetFilename = PandaUtility.assetFilenameForCurrentDensity(PandaApplication.getContext(),instructionModel.instructionImageFilename);

            drawable = PandaImageHandler.tryGetDrawableFromAssets(PandaApplication.getContext(), assetFilename);
        }

        if(drawable!=null)
        {
            ImageView imageView = (ImageView)findViewById(MainActivity.ResourceNamed("id/imageView"));
            imageView.setImageDrawable(drawable);
        }

        Button okButton = (Button)findViewById(MainActivity.ResourceNamed("id/okButton"));

        // The button keeps its layout text unless the model supplies a non-empty one.
        if(instructionModel.instructionButtonText!=null&&instructionModel.instructionButtonText.length()>0)
            okButton.setText(instructionModel.instructionButtonText);

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing returns to the screen that opened this one.
                SingleScreenInstructionActivity.this.finish();
            }
        });
    }

}
