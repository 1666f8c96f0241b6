/*
 * A tappable equipment slot for one pet that shows a lock icon, the equipped item's picture, or an
 * "Equip Item" prompt. Taps go to an unlock confirmation priced in mushrooms when the slot is
 * locked, and to an item picker popup otherwise. The pet, slot index, locked flag and owned item
 * are fields set from outside. setPet derives the locked flag by comparing the slot index with the
 * pet's slot count, and the setters call update to redraw. Equipping the tutorial item from the
 * matching tutorial step also moves the main tutorial track forward.
 */
package com.evvetor.monsterkingdom.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvetor.monsterkingdom.BaseActivity;
import com.evvetor.monsterkingdom.R;
import com.evvetor.monsterkingdom.TutorialTrack;
import com.evvetor.monsterkingdom.models.OwnedItem;
import com.evvetor.monsterkingdom.models.Pet;

public class ItemSlot extends FrameLayout
{
	public static final String TAG = "ItemSlot";
	OwnedItem ownedItem;
	Pet pet;
	/**
	 * Index of this slot on the pet, compared with pet.slots in setPet: with pet.slots of 2,
	 * indexes 0 and 1 are open and 2 and above are locked.
	 */
	int slot;
	boolean locked;
	ZDialog parent;

	/**
	 * update runs here before any pet or item is set, so a fresh slot (locked false, ownedItem
	 * null) starts with the "Equip Item" prompt.
	 */
	protected void init(final Context context)
	{
		LayoutInflater.from(context).inflate(R.layout.item_slot, this, true);
		update();

		View view = findViewById(R.id.itemButton);
		view.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The locked flag is read at tap time, so later setLocked or setPet calls take
				// effect without rebinding the listener.
				if (locked) showUnlockDialog(context); else showEquipDialog(context);
			}
		});
	}

	/**
	 * Needs pet to be non-null. On "Yes" it sends the unlock request through the current
	 * activity's game interface and shows a loading state on the current popup. The UI-thread
	 * success callback or a RemoteException hides that state again. This method does not change
	 * locked itself.
	 */
	protected void showUnlockDialog(Context context)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		// Not cancelable, so only the two buttons can close the confirmation.
		builder.setMessage(String.format("Unlock this item slot for %d mushrooms?", pet.slot_upgrade_cost))
			.setCancelable(false)
			.setPositiveButton("Yes", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					final BaseActivity activity = BaseActivity.currentActivity;
					ZPopupQueue.getSharedQueue().getCurrentPopup().showLoading();
					try
					{
						activity.gameInterface.unlockSlotForPet(pet.id, activity.new UIGIResult()
						{
							@Override
							public void successOnUiThread(Bundle bundle)
							{
								ZPopupQueue.getSharedQueue().getCurrentPopup().hideLoading();
							}
						});
					}
					catch (RemoteException e)
					{
						e.printStackTrace();
						// Hide the loading state here too, so a failed remote call does not leave
						// the popup spinning.
						ZPopupQueue.getSharedQueue().getCurrentPopup().hideLoading();
					}

				}
			})
			.setNegativeButton("No", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					dialog.cancel();
				}
			});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * ownedItemId is added only when the slot holds an item, so the picker can tell an empty slot
	 * by the missing key. Needs pet to be non-null.
	 */
	protected void showEquipDialog(Context context)
	{
		ItemPickerDialog dialog = new ItemPickerDialog();
		Bundle bundle = new Bundle();
		if (ownedItem != null)
			bundle.putInt("ownedItemId", ownedItem.id);
		bundle.putInt("itemSlotIndex", slot);
		bundle.putInt("petId", pet.id);
		dialog.setArguments(bundle);
		BaseActivity.currentActivity.showPopup(dialog, "ItemPickerDialog");
	}

	public ItemSlot(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init(context);
	}

	public ItemSlot(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context);
	}

	public ItemSlot(final Context context)
	{
		super(context);
		init(context);
	}

	public boolean isLocked()
	{
		return locked;
	}

	public void setLocked(boolean locked)
	{
		this.locked = locked;
		update();
	}

	/**
	 * Child views are looked up by id on every call. Unlocked with an item shows its image;
	 * unlocked and empty shows the two-line prompt instead.
	 */
	public void update()
	{
		TextView text = (TextView)findViewById(R.id.itemText);
		ImageView lockImage = (ImageView) findViewById(R.id.lockImage);

		if (locked)
		{
			lockImage.setVisibility(VISIBLE);
			text.setVisibility(INVISIBLE);
		}
		else
		{
			lockImage.setVisibility(INVISIBLE);

			ImageView itemImage = (ImageView) findViewById(R.id.itemImage);
			if (ownedItem != null)
			{
				itemImage.setVisibility(VISIBLE);
				text.setVisibility(INVISIBLE);

				// getItem resolves the owned item to its item definition, and that definition
				// supplies the drawable.
				itemImage.setImageDrawable(ownedItem.getItem(getContext()).getDrawable(getContext()));
			}
			else
			{
				itemImage.setVisibility(INVISIBLE);
				text.setVisibility(VISIBLE);
				text.setText("Equip\nItem");
			}
		}
	}

	public OwnedItem getOwnedItem()
	{
		return ownedItem;
	}


	/**
	 * Passing null empties the slot and skips the tutorial check.
	 */
	public void setOwnedItem(OwnedItem ownedItem)
	{
		this.ownedItem = ownedItem;

		if (this.ownedItem != null)
		{
			TutorialTrack mainTutorial = TutorialTrack.getTrack("main");
			int tutorialStep = mainTutorial.getStep(getContext());
			// Advance the main tutorial once the tutorial item has been equipped
			if ((tutorialStep == TutorialTrack.kEquipItemStep) && ownedItem.item_id == TutorialTrack.kManaWoodItemId)
			{
				// For example, at step kEquipItemStep the track moves to kEquipItemStep + 1. A
				// later equip sees the new step, so this advances only once.
				mainTutorial.setStep(getContext(), tutorialStep + 1);
			}
		}
		update();
	}

	public Pet getPet()
	{
		return pet;
	}

	/**
	 * With a pet, locked becomes slot >= pet.slots, so with 3 slots, index 3 locks and index 2
	 * opens. With a null pet, indexes 3 and above lock. Lower indexes keep their current locked
	 * state and are not redrawn.
	 */
	public void setPet(Pet pet)
	{
		this.pet = pet;

		if (this.pet != null)
		{
			if (slot >= this.pet.slots)
			{
				locked = true;
			}
			else
			{
				locked = false;
			}
			update();
		}
		else if (slot >= 3)
		{
			locked = true;
			update();
		}
	}
}
