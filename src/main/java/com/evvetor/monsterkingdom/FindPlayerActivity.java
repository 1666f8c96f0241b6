package com.evvetor.monsterkingdom;

import android.graphics.Typeface;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.evvetor.monsterkingdom.network.IGameInterfaceResult;
import com.evvetor.monsterkingdom.util.MonsterKingdomIntent;

/**
 *
 * Searches for a player with the given name. When a player by that name is found, their
 * profile is opened.
 */
public class FindPlayerActivity extends BaseActivity {
    /**
     * Variable for the key that maps to the trainer_id in the Bundle that is returned by the server.
     */
    public static final String TRAINER_ID = "trainer_id" ;

    /**
     * Sets the Content View and sets the font of all text views to the MarkerFelt font.
     * @param savedInstanceState Information that was sent by the
     *                           onSaveInstanceState bundle.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.find);
        // The font file is loaded from assets again on every onCreate.
        Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/markerfeltnormal.ttf");
        ((TextView) findViewById(R.id.textView1)).setTypeface(tf);
        ((TextView) findViewById(R.id.editText1)).setTypeface(tf);
    }

    /**
     * On user trainer ready, the search button performs a search and on success launches the user
     * into a trainer specific activity, the trainer profile.
     * @throws RemoteException
     */
    @Override
    protected void onUserTrainerReady() throws RemoteException {
        super.onUserTrainerReady();

        // The listener is attached only here, so taps on the button do nothing until the user's
        // trainer is ready.
        final EditText etext = (EditText) findViewById(R.id.editText1);
        View button = findViewById(R.id.buttonWithAutohighlight1);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View e) {
                try {
                    showLoading();
                    // Trimming means leading or trailing spaces in the field do not change the
                    // name searched for.
                    gameInterface.findTrainerByName(etext.getText().toString().trim(), new IGameInterfaceResult.Stub() {
                        @Override
                        public void success(Bundle bundle) throws RemoteException {
                            hideLoading();
                            // The result bundle should carry trainer_id. Bundle.getInt returns 0
                            // when the key is absent.
                            MonsterKingdomIntent intent = TrainerSpecificActivity.intentForTrainer(FindPlayerActivity.this, ProfileActivity.class, bundle.getInt(FindPlayerActivity.TRAINER_ID));
                            FindPlayerActivity.this.startActivity(intent);
                        }
                    });
                } catch (RemoteException ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * Sets the background image to be the graphic for {@code R.drawable.classroom}.
     */
    @Override
    protected void setBackgroundImage() {
        super.setBackgroundImage();
        getBackground().setImageResource(R.drawable.classroom);
    }

}
