/*
 * Lets the player pick one of three starting monster families, shown as images tagged family1 to
 * family3, each with a select button tagged selectButton1 to selectButton3. Tapping an image fades
 * that one to full opacity and the others to 0.6. It also fills the name and description from the
 * matching GameService.startingFamilies entry and shows only the chosen family's select button.
 * Pressing that button hands the displayed family name to the delegate, which is the current
 * activity. The alphas map remembers each image's last target opacity so that the next fade starts
 * where the previous one ended.
 */
package com.evvetor.monsterkingdom.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvetor.monsterkingdom.BaseActivity;
import com.evvetor.monsterkingdom.R;
import com.evvetor.monsterkingdom.network.GameService;
import com.evvetor.views.AutoResizeTextView;

import java.util.HashMap;

public class FirstPetDialog extends PinWheelDialog {
    public static final String TAG = "FirstPetDialog";
    public FirstPetDelegate delegate;
    /**
     * Every image starts at full opacity, matching its appearance before any animation has run.
     */
    private HashMap<String, Float> alphas = new HashMap<String, Float>() {{
        put("family1", 1f); put("family2", 1f); put("family3", 1f);
    }};

    @Override
    protected void addCloseButton() { }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The frameless style has to be set before the base class creates the dialog.
        setStyle(STYLE_NO_FRAME, 0);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        final View view = inflater.inflate(R.layout.first_pet_dialog, container, false);
        int fam_i = 1;
        // Binds one image and one select button for each starting family. The layout must hold
        // views with matching tags for every entry, or findViewWithTag returns null and the
        // listener call throws.
        for (HashMap<String, String> fam : GameService.startingFamilies) {
            ImageView fam_image = (ImageView) view.findViewWithTag("family" + fam_i);
            fam_image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AutoResizeTextView famName = (AutoResizeTextView) view.findViewById(R.id.familyName);
                    famName.setVisibility(View.VISIBLE);
                    // The loop always walks exactly three families, so startingFamilies must have
                    // at least three entries for the get(i - 1) below.
                    for (int i = 1; i < 4; i++) {
                        String fam_tag = "family" + i;
                        String button_tag = "selectButton" + i;
                        AnimationSet transform = new AnimationSet(false);
                        ImageView fam_image = (ImageView) view.findViewWithTag(fam_tag);
                        View button = view.findViewWithTag(button_tag);
                        if (v == fam_image) {
                            // Fades from the stored opacity, not from a fixed value. Tapping
                            // family2 after it was dimmed animates from 0.6 to 1, while tapping
                            // the already-chosen family animates from 1 to 1.
                            AlphaAnimation fadeIn = new AlphaAnimation(alphas.get(fam_tag), 1f);
                            alphas.put(fam_tag, 1f);
                            transform.addAnimation(fadeIn);
                            HashMap<String, String> fam = GameService.startingFamilies.get(i - 1);
                            AutoResizeTextView fam_description = (AutoResizeTextView) view.findViewById(R.id.description);
                            fam_description.setText(fam.get("description"));
                            fam_description.resetTextSize();
                            fam_description.resizeText();
                            famName.setText(fam.get("display_name"));
                            famName.resetTextSize();
                            famName.resizeText();
                            button.setVisibility(View.VISIBLE);
                            button.setClickable(true);
                        } else {
                            AlphaAnimation fadeOut = new AlphaAnimation(alphas.get(fam_tag), 0.6f);
                            alphas.put(fam_tag, 0.6f);
                            transform.addAnimation(fadeOut);
                            button.setVisibility(View.INVISIBLE);
                            button.setClickable(false);
                        }
                        transform.setDuration(500);
                        // Fill-after keeps the final opacity, because the animation alone does not
                        // change the view's alpha.
                        transform.setFillAfter(true);
                        fam_image.startAnimation(transform);
                    }
                }
            });
            View button = view.findViewWithTag("selectButton" + fam_i);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TextView f = (TextView) view.findViewById(R.id.familyName);
                    // Sends the name currently shown in familyName, which is the display_name of
                    // the last tapped family. Only that family's select button is visible and
                    // clickable.
                    delegate.didPickPetFamily(f.getText().toString(), FirstPetDialog.this);
                }
            });
            fam_i++;
        }

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The current activity must implement FirstPetDelegate, or this cast throws.
        delegate = (FirstPetDelegate) BaseActivity.currentActivity;
        spinWheel();
    }

    public interface FirstPetDelegate {
        void didPickPetFamily(String familyName, FirstPetDialog firstPetDialog);
    }
}
