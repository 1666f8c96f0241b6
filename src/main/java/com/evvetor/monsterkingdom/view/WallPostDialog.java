/*
 * Shows a popup for writing a wall message and sends it when the post button is tapped. With
 * arguments, the recipient id comes from a serialized Trainer under RECIPIENT or an int under
 * RECIPIENT_ID, and the text is posted through the hosting BaseActivity's game interface. On
 * success both spinners are hidden, the popup closes and an alert confirms. With no arguments, the
 * text is handed instead to the host activity when it implements WallPostDelegate. The close
 * button is placed inside the post layout, and base padding is skipped.
 */
package com.evvetor.monsterkingdom.view;

import android.os.Bundle;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;

import com.evvetor.monsterkingdom.BaseActivity;
import com.evvetor.monsterkingdom.R;
import com.evvetor.monsterkingdom.models.Trainer;

public class WallPostDialog extends ZDialog {
    public static final String TAG = "WallPostDialog";
    public static final String RECIPIENT = "recipient";
    public static final String RECIPIENT_ID = "recipientId";
    protected Trainer recipient;

    public interface WallPostDelegate {
        public void didPost(String s, WallPostDialog dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.wall_post, container, false);
        final EditText bodyText = (EditText) view.findViewById(R.id.bodyText);
        bodyText.setTypeface(BaseActivity.markerFelt);
        bodyText.setShadowLayer(0,0,0,0);
        ImageButton postButton = (ImageButton) view.findViewById(R.id.postButton);
        postButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            showLoading();
            Bundle args = getArguments();
            if (args != null) {
                // Stays 0 when neither key is present, and that 0 is then sent as the recipient.
                int recipientId = 0;
                // RECIPIENT is checked first, so a full Trainer wins when both keys are set; the
                // Trainer is also kept in the recipient field.
                if (args.containsKey(RECIPIENT)) {
                    recipient = (Trainer) args.getSerializable(RECIPIENT);
                    recipientId = recipient.id;
                }
                else if (args.containsKey(RECIPIENT_ID)) {
                    recipientId = args.getInt(RECIPIENT_ID);
                }
                final BaseActivity base = (BaseActivity) getActivity();
                base.showLoading();
                try {
                    base.gameInterface.postWallEntry(recipientId, bodyText.getText().toString(), false, base.new UIGIResult() {
                        @Override
                        protected void successOnUiThread(Bundle result) {
                            WallPostDialog.this.hideLoading();
                            // The popup is dismissed only on success, so after a failure the typed
                            // text is still there to send again.
                            WallPostDialog.this.dismiss();
                            base.hideLoading();
                            base.showAlert(String.format("Message posted!"));
                        }
                    });
                } catch (RemoteException e) {
                    e.printStackTrace();
                    WallPostDialog.this.hideLoading();
                    base.hideLoading();
                    base.showAlert("Oops, there was an error processing your request, please try again.");
                }
            }
            else if (getActivity() instanceof WallPostDelegate){
                // On this path the delegate receives the text and this dialog, and it decides what
                // to do with both.
                WallPostDelegate delegate = (WallPostDelegate) getActivity();
                delegate.didPost(bodyText.getText().toString(), WallPostDialog.this);
            }
            }
        });
        return view;
    }

    @Override
    protected void addCloseButton() {
        // getView needs the view from onCreateView, so this only works once the view exists; the
        // close button goes into postLayout.
        ViewGroup layout = (ViewGroup) getView().findViewById(R.id.postLayout);
        super.addCloseButton(layout);
    }

    @Override
    protected void addPadding() { }
}
