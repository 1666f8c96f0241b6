package com.evvetor.monsterkingdom.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.evvetor.monsterkingdom.R;
import com.evvetor.monsterkingdom.models.Pet;
import com.evvetor.views.AutoResizeTextView;

/**
 * Card for one pet on the battle results screen: the pet's picture plus the XP it gained.
 */
public class BattleResultPetCard extends FrameLayout {
	public static final String TAG = "BattleResultPetCard";
	
	/*************************************************************************/

	public BattleResultPetCard(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public BattleResultPetCard(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public BattleResultPetCard(Context context) {
		super(context);
		init();
	}
	
	/*************************************************************************/
	
	protected void init() {
		LayoutInflater inflater = LayoutInflater.from(getContext());
		inflater.inflate(R.layout.battle_result_pet_card, this, true);
	}
	
	/**
	 * Show an amount of XP gained.
	 * If xpGain == 0, no amount is shown
	 * @param pet A locally-loaded Pet
	 * @param xpGain An amount to show as XP gained
	 */
	public void setPetAndXpGain(Pet pet, int xpGain) {
		PetView petView = (PetView)findViewById(R.id.petView);
		ViewGroup xpLayout = (ViewGroup)findViewById(R.id.xpLayout);
		AutoResizeTextView xpLabel = (AutoResizeTextView)findViewById(R.id.xpLabel);
		xpLabel.setShadowDisabled(true);
		
		// These two checks must stay paired: the stage drops only while setPet runs, so the Pet
		// object keeps its evolved stage afterwards.
		if(pet.didEvolve) pet.stage--; // De-evolve it when we first show the pet
		petView.setPet(pet);
		if(pet.didEvolve) pet.stage++; // Evolve it when we show xp gain
		
		xpLabel.setText(String.format("+%d", xpGain));
		
		// This only ever hides the layout. A zero gain still sets the "+0" text, but the layout
		// holding it is gone.
		if(xpGain == 0) {
			xpLayout.setVisibility(View.GONE);
		}
	}
	
	public void setStance(String stance) {
		PetView petView = (PetView)findViewById(R.id.petView);
		petView.setFrameName(stance);
	}
}
