/*
 * A popup announcing a pet's new level that shows the pet, a "Level N" label and a message, plus a
 * button that closes it and opens the pet's profile. The layout is inflated in onCreateView, but
 * the pet and message are read from the arguments only in onActivityCreated. That method then
 * fills the views, so the arguments must carry PET and MESSAGE before the dialog is shown.
 */
package com.evvetor.monsterkingdom.view;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.evvetor.monsterkingdom.BaseActivity;
import com.evvetor.monsterkingdom.R;
import com.evvetor.monsterkingdom.models.Pet;

import java.io.Serializable;

public class LevelUpDialog extends ZDialog implements Serializable
{
	public static final String TAG = "LevelUpDialog";
	/**
	 * Argument keys read in onActivityCreated.
	 */
	public static final String PET = "pet";
	public static final String MESSAGE = "message";
	protected Pet pet;
	protected String message;

	public LevelUpDialog()
	{
		displayImmediately = false;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.level_up, container, false);
		final PetView petView = (PetView)view.findViewById(R.id.petView);
		TextView level = (TextView)view.findViewById(R.id.levelLabel);
		level.setTypeface(BaseActivity.typewriter, Typeface.BOLD);
		level.setTypeface(BaseActivity.typewriter);
		TextView description = (TextView)view.findViewById(R.id.description);
		description.setTypeface(BaseActivity.typewriter);
		ImageButton viewProfileButton = (ImageButton)view.findViewById(R.id.viewProfileButton);
		viewProfileButton.setOnClickListener(new View.OnClickListener()
		{
			@Override public void onClick(View v)
			{
				// Dismisses first, then opens the profile for the pet currently shown in petView,
				// with useProcessor set to true.
				dismiss();
				PetProfileDialog profileDialog = new PetProfileDialog();
				Bundle bundle = new Bundle();
				bundle.putSerializable("pet", petView.getPet());
				bundle.putBoolean("useProcessor", true);
				profileDialog.setArguments(bundle);
				BaseActivity activity = (BaseActivity)getActivity();
				// The tag combines the pet's name and id, so each pet's profile popup gets its own
				// tag; pet here is the field loaded in onActivityCreated.
				activity.showPopup(profileDialog, "PetProfileDialog" + pet.name + pet.id);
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
		updateView();
	}

	/**
	 * Overridden to do nothing, so the base class's version of this step is skipped for this
	 * dialog.
	 */
	protected void addCloseButton()
	{ }

	/**
	 * Requires the fragment's view and the pet to be set, which onActivityCreated guarantees
	 * before calling it.
	 */
	protected void updateView()
	{
		PetView petView = (PetView)getView().findViewById(R.id.petView);
		TextView level = (TextView)getView().findViewById(R.id.levelLabel);
		TextView description = (TextView)getView().findViewById(R.id.description);

		petView.setPet(pet);
		level.setText(String.format("Level %d", pet.level));
		description.setText(message);
	}
}
