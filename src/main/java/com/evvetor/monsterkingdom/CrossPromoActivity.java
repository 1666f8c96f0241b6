package com.evvetor.monsterkingdom;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import com.evvetor.monsterkingdom.network.IGameInterface;
import com.evvetor.monsterkingdom.util.MonsterKingdomIntent;
import com.evvetor.views.AutoResizeTextView;

import java.util.HashMap;

/**
 *
 * Displays a cross promotional advertisement to the user. These are requested by
 * sending an intent whose "promo" extra is a map with the following fields:
 * <p>
 *      '{@link CrossPromoActivity#TITLE}' The title of the promotion, will be displayed
 *                  at the top of the page
 * </p>
 * <p>
 *     '{@link CrossPromoActivity#BUTTON_TITLE}' The title of the go to page button
 * </p>
 * <p>
 *     '{@link CrossPromoActivity#DESCRIPTION}' The description of the ad
 * </p>
 * <p>
 *    '{@link CrossPromoActivity#URL}' The website to open to when the go link is clicked.
 * </p>
 *
 */
public class CrossPromoActivity extends BaseActivity {
    public static final String TAG = "CrossPromoActivity";

    /** The title of the promotion, will be displayed at the top of the page */
    public static final String TITLE = "offer_title";

    /** The title of the go to page button */
    public static final String BUTTON_TITLE = "button_title";

    /** The description of the ad */
    public static final String DESCRIPTION = "offer_message";

    /** The website to open to when the go link is clicked */
    public static final String URL = "url";

    /** Whether the back button is hidden */
    public static final String FORCED = "forced";

    /**
     * The title of the promotion and the description of the promotion
     */
    protected AutoResizeTextView title, description;

    /** The button to go to the promotional URL */
    protected Button button;

    /** The image that the user can click to leave the promo without watching */
    protected ImageButton back;

    /** The URL of the promotion */
    protected String url;

    /**
     * Creates the activity and begins the advertisement.
     * @param savedInstanceState Data given to the class
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cross_promo);

        title = (AutoResizeTextView) findViewById(R.id.title);
        description = (AutoResizeTextView) findViewById(R.id.description);
        back = (ImageButton) findViewById(R.id.back);
        button = (Button) findViewById(R.id.goButton);

        // The "promo" extra must be a serializable HashMap. The casts below expect String values
        // under TITLE, DESCRIPTION, BUTTON_TITLE and URL.
        HashMap<String, Object> promo_data = (HashMap<String, Object>) getIntent().getSerializableExtra("promo");

        title.setText((String) promo_data.get(TITLE));
        description.setText((String) promo_data.get(DESCRIPTION));
        button.setText((String) promo_data.get(BUTTON_TITLE));
        url = (String) promo_data.get(URL);

        title.setTypeface(markerFelt);
        description.setTypeface(markerFelt);
        button.setTypeface(markerFelt);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // url is read at click time, so it is the value stored in onCreate. Any app that
                // handles the URI's scheme with ACTION_VIEW may open it.
                Uri marketUri = Uri.parse(url);
                Intent promoIntent = new MonsterKingdomIntent(Intent.ACTION_VIEW, marketUri);
                startActivity(promoIntent);

                // The promo finishes once the link is launched, so returning from the viewer skips
                // past it.
                CrossPromoActivity.this.finish();
            }
        });

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CrossPromoActivity.this.finish();
            }
        });

        // The map must hold a Boolean under FORCED, because a missing entry fails on unboxing.
        // INVISIBLE rather than GONE keeps the back button's space, so the layout does not shift.
        boolean forced = (Boolean) promo_data.get(FORCED);
        if (forced) {
            back.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Shown by the launcher, before the game's content is on the device: like the launcher,
     * it leaves Kiip and the game service (which schedules notifications on pause) alone.
     */
    @Override
    protected void onServiceBound(IGameInterface gameInterface) {

    }

    /**
     * Left empty for the reason given on onServiceBound, so this screen neither starts nor stops
     * Kiip.
     */
    @Override
    protected void initializeKiip() {

    }

    @Override
    protected void finishKiip() {

    }

    /**
     * Sets the background image to study
     */
    @Override
    protected void setBackgroundImage() {
        super.setBackgroundImage();
        // super runs first so this image replaces whatever the base class set.
        getBackground().setImageResource(R.drawable.study);
    }
}
