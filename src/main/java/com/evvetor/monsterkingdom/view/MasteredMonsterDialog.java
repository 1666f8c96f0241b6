/*
 * A celebration popup for a mastered pet. It shows the pet's image and a message, fades in a
 * spotlight, spins the inherited pin wheel and plays the evolution sound. Mastery-star particles
 * follow once the fade ends. As in the level-up dialog, PET and MESSAGE are read only in
 * onActivityCreated, which then starts the effects. The single button closes this popup and opens
 * the pet's profile.
 */
package com.evvetor.monsterkingdom.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvetor.monsterkingdom.BaseActivity;
import com.evvetor.monsterkingdom.R;
import com.evvetor.monsterkingdom.media.MKMediaPlayer;
import com.evvetor.monsterkingdom.models.Pet;

public class MasteredMonsterDialog extends PinWheelDialog
{
	public static final String TAG = "MasteredMonsterDialog";
	public static final String PET = "pet";
	public static final String MESSAGE = "message";
	protected Pet pet;
	protected String message;

	public MasteredMonsterDialog()
	{
		displayImmediately = false;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.mastered, container, false);

		ImageButton levelUpButton = (ImageButton)view.findViewById(R.id.levelUpButton);
		levelUpButton.setOnClickListener(new View.OnClickListener()
		{
			@Override public void onClick(View v)
			{
				dismiss();
				PetProfileDialog profileDialog = new PetProfileDialog();
				Bundle bundle = new Bundle();
				// Uses the pet loaded in onActivityCreated, which has run once the view is on
				// screen.
				bundle.putSerializable("pet", pet);
				bundle.putSerializable("useProcessor", true);
				profileDialog.setArguments(bundle);
				((BaseActivity)getActivity()).showPopup(profileDialog, "PetProfileDialog");
			}
		});

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		Bundle bundle = getArguments();
		pet = (Pet)bundle.getSerializable(PET);
		message = bundle.getString(MESSAGE);
		ImageView petView = (ImageView)getView().findViewById(R.id.pet);
		petView.setImageDrawable(pet.getImage(getActivity(), null));
		TextView textLabel = (TextView)getView().findViewById(R.id.textLabel);
		textLabel.setText(message);
		final ImageView spotlight = (ImageView)getView().findViewById(R.id.spotlight);

		// Timeline: the fade from 0 to 1 waits 400 ms, then runs for 1500 ms, so the stars start
		// about 1.9 s in; setFillAfter keeps the spotlight fully opaque afterwards.
		AlphaAnimation spotlightAnimation = new AlphaAnimation(0, 1);
		spotlightAnimation.setStartOffset(400);
		spotlightAnimation.setDuration(1500);
		spotlightAnimation.setFillAfter(true);
		spotlightAnimation.setAnimationListener(new AlphaAnimation.AnimationListener()
		{
			@Override
			public void onAnimationStart(Animation animation)
			{
				// Made visible when the fade actually begins, after the 400 ms offset.
				spotlight.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation)
			{

			}

			@Override
			public void onAnimationEnd(Animation animation)
			{
				// particles comes from PinWheelDialog and is given the star drawable to emit.
				particles(R.drawable.masterystar);
			}
		});
		spotlight.startAnimation(spotlightAnimation);
		// The wheel starts right away, alongside the delayed spotlight fade.
		spinWheel();

		MKMediaPlayer.getInstance().playSound(getActivity(), R.raw.evolution);
	}

	/**
	 * Overridden to do nothing, so the base class's version of this step is skipped.
	 */
	protected void addCloseButton()
	{
	}
}
