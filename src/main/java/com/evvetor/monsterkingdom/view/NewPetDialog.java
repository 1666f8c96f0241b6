/*
 * Shows a popup for a newly obtained pet: the pet's picture, a caller-supplied message and its
 * attack, life and mana. Both values come from the fragment arguments under the PET and MESSAGE
 * keys, so the caller must set them before showing the dialog. While building the view it also
 * tells the user's trainer to notify observers that the pet list changed. A victory sound plays
 * when the dialog starts.
 */
package com.evvetor.monsterkingdom.view;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evvetor.monsterkingdom.BaseActivity;
import com.evvetor.monsterkingdom.R;
import com.evvetor.monsterkingdom.media.MKMediaPlayer;
import com.evvetor.monsterkingdom.models.Pet;
import com.evvetor.monsterkingdom.models.Trainer;
import com.evvetor.monsterkingdom.network.GameService;

public class NewPetDialog extends ZDialog {

    public static final String TAG = "NewPetDialog";

    public static final String PET = "pet";

    public static final String MESSAGE = "message";

    private String message;

    private Pet pet;

    /**
     * The caller creates the dialog with this no-argument constructor, then supplies the pet and
     * the message through setArguments.
     */
    public NewPetDialog() {
        super();
        // Clears the displayImmediately flag inherited from ZDialog before any lifecycle callback
        // runs.
        displayImmediately = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.new_pet_dialog, container, false);

        // There is no null check here, so a missing arguments bundle or missing PET entry fails
        // with a NullPointerException when the stats are read.
        Bundle args = getArguments();
        pet = (Pet)args.getSerializable(PET);
        message = args.getString(MESSAGE);

        PetView petView = view.findViewById(R.id.petView);
        TextView description = view.findViewById(R.id.foundMonsterText);
        TextView attack = view.findViewById(R.id.attack);
        TextView life = view.findViewById(R.id.life);
        TextView mana = view.findViewById(R.id.mana);

        petView.setPet(pet);
        description.setText(message);
        // The base stats are shown, not the total_ values that PetCardView shows.
        attack.setText(String.valueOf(pet.attack));
        life.setText(String.valueOf(pet.life));
        mana.setText(String.valueOf(pet.mana));

        // The three values and their three captions get the same typewriter font and a 2px black
        // shadow.
        TextView[] tvs = {attack,life,mana,
                view.findViewById(R.id.attackText),
                view.findViewById(R.id.lifeText),
                view.findViewById(R.id.manaText)};

        for(TextView tv : tvs){
            tv.setTypeface(BaseActivity.typewriter);
            tv.setShadowLayer(2.0f, 2.0f, 2.0f, Color.BLACK);
        }

        // Observers hear "pets_updated" as soon as the view is built; if there is no logged-in
        // trainer, the notification is skipped.
        Trainer trainer = GameService.getUserTrainer();

        if(trainer!=null){
            trainer.notifyObservers("pets_updated");
        }

        return view;

    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so the sound plays again if the dialog is stopped and restarted.
        MKMediaPlayer.getInstance().playSound(getActivity(),R.raw.victory);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Must come before super.onCreate so the frameless style is already set when the dialog is
        // created.
        setStyle(STYLE_NO_FRAME, 0);

        super.onCreate(savedInstanceState);
    }
}
