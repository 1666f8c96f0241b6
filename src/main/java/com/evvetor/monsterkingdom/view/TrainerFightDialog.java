/*
 * A frameless dialog fragment that prepares a fight against the trainer passed in its arguments.
 * It shows the user's active team, lets the user pick a new team through PetPickerActivity and,
 * once a team exists, starts a normal battle against a random zone background. Results come back
 * through onActivityResult: a successful pick redraws the team, and a finished fight dismisses the
 * dialog. onCreateView wires up the buttons, and onActivityCreated reads the trainer and fills in
 * the team once the view exists.
 */
package com.evvetor.monsterkingdom.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.evvetor.monsterkingdom.BaseActivity;
import com.evvetor.monsterkingdom.BattleActivity;
import com.evvetor.monsterkingdom.Constants;
import com.evvetor.monsterkingdom.PetPickerActivity;
import com.evvetor.monsterkingdom.R;
import com.evvetor.monsterkingdom.models.Model;
import com.evvetor.monsterkingdom.models.Pet;
import com.evvetor.monsterkingdom.models.Trainer;
import com.evvetor.monsterkingdom.models.Zone;
import com.evvetor.monsterkingdom.network.GameService;
import com.evvetor.monsterkingdom.util.MonsterKingdomIntent;
import com.evvetor.util.ZLog;

import java.util.List;
import java.util.Random;

public class TrainerFightDialog extends ZDialog {

    public final static String TAG = "TrainerFightDialog";
    public final static String TRAINER = "trainer";
    /**
     * Filled from the arguments in onActivityCreated and null before that; the fight button reads
     * its id.
     */
    public Trainer trainer;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Callers must put the Trainer under TRAINER as a Serializable; if the key is absent,
        // getSerializable returns null.
        trainer = (Trainer) getArguments().getSerializable(TRAINER);

        // updatePets needs getView(), which exists at this point because onCreateView has already
        // returned.
        updatePets();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View dialog = inflater.inflate(R.layout.trainer_fight_dialog, container, false);
        ImageButton changeTeamButton = (ImageButton) dialog.findViewById(R.id.changeTeamButton);
        changeTeamButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // The activity is started from the fragment, so the PICK_PETS result comes back to
                // this dialog's onActivityResult.
                startActivityForResult(new MonsterKingdomIntent(getActivity(), PetPickerActivity.class), Constants.PICK_PETS);
            }
        });

        // fight!
        ImageButton fightButton = (ImageButton) dialog.findViewById(R.id.fightButton);
        fightButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                if (hasActiveTeam()) {
                    // load a battle activity
                    Intent battleIntent = new MonsterKingdomIntent(getActivity(), BattleActivity.class);
                    // The battle receives the enemy trainer's id rather than the Trainer object.
                    battleIntent.putExtra("enemy_trainer", trainer.id);
                    battleIntent.putExtra("battle_type", BattleActivity.BattleType.BattleTypeNormal);

                    // random background
                    List<Zone> zones = Model.allContent(getActivity(), Zone.class);
                    // Picks one zone at random and uses its image as the background, e.g. with
                    // four zones nextInt(4) returns 0 to 3; at least one Zone must exist, because
                    // nextInt(0) throws.
                    String bgName = zones.get(new Random().nextInt(zones.size())).image;
                    battleIntent.putExtra("background", bgName);

                    // The dialog is dismissed before the battle is started, so it is gone when the
                    // battle begins.
                    dismiss();

                    ((BaseActivity) getActivity()).performBattleForResult(battleIntent, Constants.FIGHT_TRAINER);
                }
            }
        });

        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // setStyle runs before super.onCreate so the no-frame style is already set when the dialog
        // is built.
        setStyle(STYLE_NO_FRAME, 0);

        super.onCreate(savedInstanceState);
    }

    protected void updatePets() {
        // display the pets of the user's active team
        ViewGroup petsLayout = (ViewGroup) getView().findViewById(R.id.petsLayout);
        petsLayout.removeAllViews();
        // The user trainer is read again on each call, so after a successful pick the new team is
        // shown.
        for (Pet pet : GameService.getUserTrainer().getActiveTeam()) {
            PracticePetView ppv = new PracticePetView(getActivity());
            ppv.setPet(pet);
            ppv.setShowProfile(true);
            // Zero width with weight 1 gives each pet an equal share of the row.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1);

            ppv.setLayoutParams(params);
            petsLayout.addView(ppv);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
        case Constants.PICK_PETS:
            // A cancelled pick leaves the team on screen unchanged.
            if (resultCode == Activity.RESULT_OK) {
                updatePets();
            }
            break;

        case Constants.FIGHT_TRAINER:
            dismiss();
            break;

        default:
            // Any other request code is only logged.
            ZLog.e(this, "Unknown request code: " + requestCode);
        }
    }

    protected boolean hasActiveTeam() {
        // An empty active team shows an alert and blocks the fight.
        if (GameService.getUserTrainer().getActiveTeam().size() == 0) {
            BaseActivity.currentActivity
                    .showAlert("You must set an active team before fighting! Tap \"Choose Team\" on the left to set your battle team!");

            return false;
        }
        return true;
    }
}
