/*
 * Screen for choosing a new username. The submit button is wired only once the user trainer is
 * ready. An unchanged name is answered with a prompt through stopTheShow; otherwise the name is
 * sent with the rewardID extra, and the loading indicator is hidden on success. The activity
 * closes when popup processing finishes.
 */
package com.evvetor.monsterkingdom;

import android.os.Bundle;
import android.os.RemoteException;
import android.view.View;
import android.widget.EditText;

import com.evvetor.monsterkingdom.network.GameService;
import com.evvetor.monsterkingdom.network.IGameInterfaceResult;

public class ChangeNameActivity extends BaseActivity {

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.change_name);	

		setMarkerFelt(new View[]{findViewById(R.id.textView1), findViewById(R.id.editText1)});
	}

	@Override
	protected void onUserTrainerReady() throws RemoteException {
		super.onUserTrainerReady();


		final EditText editText = ((EditText)findViewById(R.id.editText1));



		findViewById(R.id.buttonWithAutohighlight1).setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				showLoading();
				String newname = editText.getText().toString();
				// The comparison is exact and case-sensitive, so a name that differs only in case
				// is sent.
				if(newname.equals(GameService.getUserTrainer().username)){
					stopTheShow("Choose a new username or press your phone's back button.");		
				}
				else{
					try {
						// The rewardID extra defaults to 0 when it is absent.
						gameInterface.changeUsername(
								getIntent().getIntExtra("rewardID", 0),
								newname,  new IGameInterfaceResult.Stub(){

									public void success(Bundle result)
											throws RemoteException {
										hideLoading();	
									}
								});
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			}
		});



	}

	@Override
	protected void didFinishProcessingPopups() {
		super.didFinishProcessingPopups();
		// Closes this screen once the popups have been processed.
		finish();
	}

	@Override
	protected void setBackgroundImage() {
		super.setBackgroundImage();
		getBackground().setImageResource(R.drawable.shop_background);
	}
}
