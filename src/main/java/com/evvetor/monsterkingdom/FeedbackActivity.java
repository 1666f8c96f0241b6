package com.evvetor.monsterkingdom;

import android.os.Bundle;
import android.os.RemoteException;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.evvetor.monsterkingdom.view.ZDialog;

/**
 *
 * Allows the user to send us feedback.
 *
 */
public class FeedbackActivity extends BaseActivity {

    /**
     * Represents whether the feedback was sent successfully.
     */
    private boolean feedbackSuccessful = false;

    /**
     * Sets the content view to {@code R.layout.feedback}, sets the text
     * of the edit field to the currently stored type writer font,
     * and sets the listener for sending feedback request.
     * @param savedInstanceState Information that was sent by the
     *                           onSaveInstanceState bundle.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.feedback);

        TextView textView = (TextView) findViewById(R.id.textView1);
        textView.setTypeface(markerFelt);

        // This and etext below are the same view, editText1. This reference only sets the font,
        // and etext is used to read the text.
        TextView editText = (TextView) findViewById(R.id.editText1);
        editText.setTypeface(typewriter);

        final EditText etext = (EditText) findViewById(R.id.editText1);

        View button = findViewById(R.id.buttonWithAutohighlight1);
        button.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View e){
                showLoading();
                try {
                    gameInterface.sendFeedback(etext.getText()
                            .toString(), new UIGIResult() {
                        @Override
                        protected void successOnUiThread(Bundle extras) {
                            hideLoading();
                            // didClosePopup reads this flag. The activity only finishes when a
                            // popup closes after a successful send.
                            feedbackSuccessful = true;
                        }
                    });
                } catch (RemoteException ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * Sets the background image to the image graphic id, R.drawable.study
     */
    @Override
    protected void setBackgroundImage() {
        super.setBackgroundImage();
        getBackground().setImageResource(R.drawable.study);
    }

    /**
     * When the popup is closed, close the activity if feedback was successfully sent
     * @param popup Dismissed
     */
    @Override
    public void didClosePopup(ZDialog popup) {
        super.didClosePopup(popup);

        // Closing a popup before the feedback has been sent keeps the screen open, so the user can
        // retry.
        if (feedbackSuccessful) {
            this.finish();
        }
    }
}
