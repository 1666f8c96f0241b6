/*
 * Shows one slot in the list of chosen active pets: either a pet card with a close button, or an
 * "add" placeholder when no pet is set. setPet switches between the two states, and the close
 * button reports the tap through ActivePetPickerCardDelegate so the owner can remove the card. The
 * close button's size is set after construction, relative to the display height.
 */
package com.evvetor.monsterkingdom.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.evvetor.monsterkingdom.BaseActivity;
import com.evvetor.monsterkingdom.R;
import com.evvetor.monsterkingdom.models.Pet;
import com.evvetor.views.AutoResizeTextView;

/**
 * A card in the selected active pet list; informs its delegate when it has been removed.
 */
public class ActivePetPickerCard extends FrameLayout {

	public static final String TAG = "ActivePetPickerCard";
	
	public Pet pet;
	/**
	 * Receives didRemoveCard when the close button is tapped; when it is null the tap is ignored.
	 */
	public ActivePetPickerCardDelegate delegate;
	
	public ActivePetPickerCard(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public ActivePetPickerCard(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ActivePetPickerCard(Context context) {
		super(context);
		init();
	}
	
	protected void init() {
		LayoutInflater.from(getContext()).inflate(R.layout.active_pet_picker_card, this, true);
		setClipChildren(false);
		setClipToPadding(false);
		
		final ImageButton closeButton = (ImageButton)findViewById(R.id.closeButton); 
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (delegate != null) {
					delegate.didRemoveCard(ActivePetPickerCard.this);
				}
			}
		});
		
		//set close icon size
		closeButton.post(new Runnable() {
			@Override
			public void run() {
				// One tenth of the display height; on a 1080 px tall display the button is 108 px
				// square.
				int size = ((WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getHeight() / 10;
				LayoutParams lp = new LayoutParams(size, size);
				// Negative margins of a quarter of the size (-27 px in that example) push the
				// button past the top-right corner; the disabled clipping in init lets it draw
				// there.
				lp.rightMargin = -size/4;
				lp.topMargin = -size/4;
				lp.gravity = Gravity.TOP | Gravity.RIGHT;
				closeButton.setLayoutParams(lp);
				closeButton.forceLayout();
			}
		});
		
		((AutoResizeTextView) findViewById(R.id.addText)).setTypeface(BaseActivity.markerFelt);
		
	}
	
	/**
	 * Set the pet
	 * @param pet
	 */
	public void setPet(Pet pet) {
		// A null pet switches the card to the placeholder and hides the close button; INVISIBLE
		// rather than GONE keeps each view's space in the layout.
		this.pet = pet;
		PetCardView pcv = (PetCardView) findViewById(R.id.petCardView);
		if (pet != null) {
			findViewById(R.id.addLayout).setVisibility(View.INVISIBLE);
			pcv.setVisibility(View.VISIBLE);
			pcv.setPet(pet);
			((ImageButton) findViewById(R.id.closeButton)).setVisibility(View.VISIBLE);
		} else {
			pcv.setVisibility(View.INVISIBLE);
			findViewById(R.id.addLayout).setVisibility(View.VISIBLE);
			((ImageButton) findViewById(R.id.closeButton)).setVisibility(View.INVISIBLE);
		}
	}
	
	public static interface ActivePetPickerCardDelegate {
		public void didRemoveCard(ActivePetPickerCard card);
	}
	
}
