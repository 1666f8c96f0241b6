/*
 * Popup that lists pets in a grid and reports the one the user taps. The list comes from the PETS
 * argument and must be an ArrayList. An inner adapter builds a PetPageCard for each pet. A tap
 * hands the pet to the current activity through PetGridViewDelegate, then closes the popup.
 */
package com.evvetor.monsterkingdom.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;

import com.evvetor.monsterkingdom.BaseActivity;
import com.evvetor.monsterkingdom.R;
import com.evvetor.monsterkingdom.models.Pet;

import java.util.ArrayList;
import java.util.List;

public class PetGridView extends ZDialog {

    public static final String PETS = "pets";
    public static final String TAG = "PetGridView";
    protected List<Pet> pets;
    protected GridView gridView;
    /**
     * Assigned only when a card is tapped, from the current activity.
     */
    public PetGridViewDelegate delegate;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.pet_grid_view, container, false);

        // The cast requires the argument to be an ArrayList of Pet; an absent entry leaves pets
        // null, and getCount then fails.
        pets = (ArrayList<Pet>)getArguments().getSerializable(PETS);

        gridView = (GridView)view.findViewById(R.id.petsLayout);

        gridView.setAdapter(new PetGridViewAdapter());

        return view;
    }

    /**
     * Reads the outer dialog's pets list and gridView directly.
     */
    public class PetGridViewAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return pets.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup parent) {

            final Pet pet = pets.get(i);

            // A new card is built on every call; convertView is not reused.
            PetPageCard cardView = new PetPageCard(getActivity());
            cardView.setPet(pet);
            // Each row is the grid's current height divided by 2.25, so a 900px grid gives 400px
            // cards, a little over two rows on screen.
            cardView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (int)(gridView.getHeight() / 2.25f)));
            cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(BaseActivity.currentActivity != null) {
                        // The current activity must implement PetGridViewDelegate, or this cast
                        // throws. With no current activity, the tap does nothing and the popup
                        // stays open.
                        delegate = (PetGridViewDelegate) BaseActivity.currentActivity;
                        delegate.pickedPet(pet);
                        dismiss();
                    }
                }
            });

            return cardView;
        }
    }

    public interface PetGridViewDelegate {
        void pickedPet(Pet pet);
    }

}
