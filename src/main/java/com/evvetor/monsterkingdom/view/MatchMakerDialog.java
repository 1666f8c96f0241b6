/*
 * A waiting popup for live arena matchmaking. Once attached, it starts a ZMatchMaker with itself
 * as delegate, shows a spinner and status text, and passes outcomes to the hosting activity if
 * that activity implements MatchMakerDialogDelegate. Results return through matchFound,
 * matchNotFound and activity. Cancel, a failed search and any dismiss go through the overridden
 * dismiss, which cancels the matchmaker and reports cancel. matchFound uses the base dismiss, so a
 * found match is not reported as cancelled.
 */
package com.evvetor.monsterkingdom.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.evvetor.monsterkingdom.BaseActivity;
import com.evvetor.monsterkingdom.R;
import com.evvetor.monsterkingdom.network.ZArenaMatch;
import com.evvetor.monsterkingdom.network.ZMatchMaker;
import com.evvetor.views.AutoResizeTextView;

public class MatchMakerDialog extends ZDialog implements ZMatchMaker.ZMatchMakerDelegate
{
	public interface MatchMakerDialogDelegate
	{
		public void matchFound(MatchMakerDialog dialog, ZArenaMatch match);
		public void matchNotFound(MatchMakerDialog dialog, String message);
		public void cancel(MatchMakerDialog dialog);
	}

	public static final String TAG = "MatchMakerDialog";

	protected AutoResizeTextView liveArenaText;
	protected AutoResizeTextView searchingText;
	protected AutoResizeTextView statusText;
	protected ImageButton cancelButton;
	protected ProgressBar loadingView;

	protected ZMatchMaker matchMaker;

	protected MatchMakerDialogDelegate matchDelegate;

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.match_maker_dialog, container, true);

		liveArenaText = (AutoResizeTextView) view.findViewById(R.id.liveArenaText);
		searchingText = (AutoResizeTextView) view.findViewById(R.id.searchingText);
		statusText = (AutoResizeTextView) view.findViewById(R.id.statusText);
		cancelButton = (ImageButton) view.findViewById(R.id.cancelButton);
		loadingView = (ProgressBar) view.findViewById(R.id.loadingView);

		liveArenaText.setTypeface(BaseActivity.markerFelt);
		searchingText.setTypeface(BaseActivity.typewriter);
		statusText.setTypeface(BaseActivity.typewriter);


		cancelButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				MatchMakerDialog.this.dismiss();
			}
		});

		statusText.setText(" ");

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstance)
	{
		super.onActivityCreated(savedInstance);
		// Without a delegate activity, results only close the dialog.
		if (getActivity() instanceof MatchMakerDialogDelegate)
			matchDelegate = (MatchMakerDialogDelegate) getActivity();
		findMatch();
	}

	protected void findMatch()
	{
		// The new matchmaker gets this dialog as its delegate, and every result comes back through
		// the callbacks below.
		matchMaker = new ZMatchMaker(getActivity(), this);
		showLoading();
	}

	@Override
	public void showLoading()
	{
		loadingView.setVisibility(View.VISIBLE);
	}

	@Override
	public void hideLoading()
	{
		loadingView.setVisibility(View.INVISIBLE);
	}

	@Override
	public void matchFound(ZArenaMatch match)
	{
		// The base dismiss skips the override, so the matchmaker is not cancelled and the delegate
		// does not get cancel, only matchFound.
		super.dismiss();

		if (matchDelegate != null)
			matchDelegate.matchFound(this, match);
	}

	@Override
	public void matchNotFound(String message)
	{
		// This goes through the overridden dismiss, so the delegate receives cancel first and then
		// matchNotFound with the message.
		dismiss();

		if (matchDelegate != null)
			matchDelegate.matchNotFound(this, message);
	}

	@Override
	public void activity(final String status)
	{
		// Posted to the UI thread so the matchmaker can report from any thread; once detached,
		// getActivity is null and the status is dropped.
		if (getActivity() != null)
			getActivity().runOnUiThread(new Runnable(){
			@Override
			public void run()
			{
				statusText.setText(status);
			}});
	}

	@Override
	public void dismiss()
	{
		if (matchMaker != null) // null when the connection fails before the constructor returns
			matchMaker.cancel();
		// Without a fragment manager the dialog is not attached, so the base dismiss is skipped
		// while cancel still reaches the delegate.
		if (getFragmentManager() != null)
			super.dismiss();
		if (matchDelegate != null)
			matchDelegate.cancel(this);
	}
}
