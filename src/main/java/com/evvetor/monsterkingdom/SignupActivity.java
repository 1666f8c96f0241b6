/*
 * Runs first-time signup. The name is typed into a transparent EditText laid over a display label,
 * and signup sends it to createTrainer, then plays the intro scene. When the scene returns,
 * onActivityResult sets flags that make onResume open the first-pet picker. Picking a family shows
 * the new pet, and closing that popup loads the game and moves to the home screen. Closing the
 * picker without a pick finishes the activity. A Timer blinks a fake cursor in the label until the
 * game loads or the activity is destroyed.
 */
package com.evvetor.monsterkingdom;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.evvetor.monsterkingdom.models.Model;
import com.evvetor.monsterkingdom.models.Pet;
import com.evvetor.monsterkingdom.models.Trainer;
import com.evvetor.monsterkingdom.network.GameService;
import com.evvetor.monsterkingdom.network.IGameInterface;
import com.evvetor.monsterkingdom.util.MonsterKingdomIntent;
import com.evvetor.monsterkingdom.view.DefaultTextButton;
import com.evvetor.monsterkingdom.view.FirstPetDialog;
import com.evvetor.monsterkingdom.view.NewPetDialog;
import com.evvetor.monsterkingdom.view.ZDialog;
import com.evvetor.network.session.SigninRequest;
import com.evvetor.views.AutoResizeTextView;

import java.util.Timer;
import java.util.TimerTask;

public class SignupActivity extends BaseActivity implements FirstPetDialog.FirstPetDelegate, ZDialog.ZDialogDelegate {
	
	protected DefaultTextButton goButton;
	EditText usernameEdit;
	/**
	 * Set together with shouldLoadGame when the intro scene returns; the next onResume consumes
	 * it.
	 */
	private boolean shouldShowPetDialog = false;
	/**
	 * Tells closing the picker after a choice apart from dismissing it; without a choice the
	 * activity finishes.
	 */
	private boolean firstPetPicked = false;
	/**
	 * Once set, closing any popup other than the pet picker loads the game.
	 */
	private boolean shouldLoadGame = false;
	/**
	 * Drives the blinking cursor. It is cancelled and nulled after the game loads, and cancelled
	 * in onDestroy if still set.
	 */
	Timer cursorTimer = new Timer();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.signup);
		
		goButton = (DefaultTextButton) findViewById(R.id.goButton);
		goButton.setText("Go!");
		
		final AutoResizeTextView username = (AutoResizeTextView) findViewById(R.id.username);
        // The real input is this EditText, stretched over the label with transparent text and
        // background; each text change is copied into the visible label.
        usernameEdit = new EditText(this) {
			@Override
			protected void onTextChanged(CharSequence text, int start,
					int before, int after) {
				username.setText(text);
				username.requestLayout();
			}
        };
        usernameEdit.setBackgroundColor(Color.TRANSPARENT);
        usernameEdit.setTextColor(Color.TRANSPARENT);
        usernameEdit.setTypeface(typewriter);
        ViewGroup.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
        usernameEdit.setLayoutParams(lp);
		
		FrameLayout usernameLayout = (FrameLayout) findViewById(R.id.usernameLayout);
		usernameLayout.addView(usernameEdit);
		
		// Every 1500 ms, after a first 1500 ms delay, appends a bar to the label and removes every
		// bar 500 ms later. TimerTask runs off the UI thread, so both steps are posted to the
		// label.
		cursorTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				username.post(new Runnable() {
					@Override
					public void run() {
						username.setText(username.getText()+"|");
						username.requestLayout();
					}
				});
				username.postDelayed(new Runnable() {
					@Override
					public void run() {
						String name = username.getText().toString();
						if (name.contains("|"))
							username.setText(name.replaceAll("\\|", ""));
					}
				}, 500);
			}
		}, 1500, 1500);
		
		usernameEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Search, done or a hardware Enter key-down press Go only while it is clickable,
				// and the event is consumed either way. Other actions get default handling.
				if (actionId == EditorInfo.IME_ACTION_SEARCH ||
						actionId == EditorInfo.IME_ACTION_DONE ||
						(event != null && event.getAction() == KeyEvent.ACTION_DOWN &&
		                event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
					
					if (goButton.isClickable()) {
						goButton.performClick();
					}
					return true;
				}
			    return false;
			}
		});
		
		// With the showTutorial extra, the intro scene starts at once without going through
		// signup.
		Boolean showTutorial = getIntent().getBooleanExtra("showTutorial", false);
		if (showTutorial) {
			showTutorial();
		}
		
        Button termsButton = (Button) findViewById(R.id.termsButton);
        termsButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new MonsterKingdomIntent(SignupActivity.this, TermsActivity.class));
			}
		});
	}
	
	/**
	 * Swallows the back key so signup cannot be left that way.
	 */
	@Override
	public void onBackPressed() {
		// do nothing
	}
	
	protected void showTutorial() {
		Intent intent = new MonsterKingdomIntent(this, QuestSceneActivity.class);
		intent.putExtra("scene_id", 1);
		// Its result arrives in onActivityResult under Constants.SHOW_SCENES.
		startActivityForResult(intent, Constants.SHOW_SCENES);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any result code from the scene, including cancel, sets both flags.
		switch (requestCode) {
		case Constants.SHOW_SCENES:
			shouldLoadGame = true;
			shouldShowPetDialog = true;
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The flag is cleared first so the picker opens once, not on every later resume.
		if (shouldShowPetDialog) {
			shouldShowPetDialog = false;
			FirstPetDialog dialog = new FirstPetDialog();
			Bundle arguments = new Bundle();
			dialog.setArguments(arguments);
			showLoading();
			showPopup(dialog, "FirstPetDialog");
		}
	}
	
	/**
	 * Hides the keyboard, then sends the typed name and the SigninRequest login id to
	 * createTrainer; on success the intro scene starts.
	 */
	public void signup(View v) {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null)
			imm.hideSoftInputFromWindow(usernameEdit.getWindowToken(), 0);
		Bundle params = new Bundle();
		params.putString("username", usernameEdit.getText().toString());
		params.putString("login_id", SigninRequest.secretKey(this));
		showLoading();
		try {
			gameInterface.createTrainer(params, new UIGIResult() {
				@Override
				protected void successOnUiThread(Bundle result) {
					showTutorial();
				}
			});
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void didPickPetFamily(String family, final FirstPetDialog dialog) {
		showLoading();
		goButton.setClickable(false);
		firstPetPicked = true;
		try {
			dialog.showLoading();
			gameInterface.pickPetFamily(family, new UIGIResult() {
				@Override
				protected void successOnUiThread(Bundle result) {
					dialog.dismiss();
					Pet pet = Model.load(Pet.class, result.getInt("pet_id"));
					NewPetDialog newPetDialog = new NewPetDialog() {};
					Bundle arguments = new Bundle();
					arguments.putSerializable("pet", pet);
					arguments.putString("message", result.getString("pet_message"));
					newPetDialog.setArguments(arguments);
					showPopup(newPetDialog, "NewPetDialog"+pet.id);
				}
			});
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void didClosePopup(ZDialog popup) {
		if (popup instanceof FirstPetDialog) {
			if (!firstPetPicked)
				finish();
		}
		else if (shouldLoadGame) {
			try {
				showLoading();
				gameInterface.loadGame(new UIGIResult() {
					@Override
					protected void successOnUiThread(Bundle result) {
						Intent intent = new MonsterKingdomIntent(SignupActivity.this, HomeScreenActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
						cursorTimer.cancel();
						// With the timer nulled, onDestroy skips the second cancel.
						cursorTimer = null;
						finish();
					}
				});
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (cursorTimer != null)
			cursorTimer.cancel();
	}

	@Override
	protected void onServiceBound(IGameInterface igi) throws RemoteException {
		// Installs an empty Trainer as the user trainer before the base class handles the bound
		// service.
		GameService.setUserTrainer(new Trainer());
		super.onServiceBound(igi);
	}
}
