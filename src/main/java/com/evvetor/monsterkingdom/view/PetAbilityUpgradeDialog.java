/*
 * Confirmation popup for training a pet's ability up one level. It previews the ability at the
 * next level with the cost and the player's money. Train sends a level-up request through the
 * current activity's game interface and closes the dialog on success. Cancel just closes it. The
 * AbilityPet comes from the ABILITY_PET argument.
 */
package com.evvetor.monsterkingdom.view;

import android.os.Bundle;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evvetor.monsterkingdom.BaseActivity;
import com.evvetor.monsterkingdom.R;
import com.evvetor.monsterkingdom.models.Ability;
import com.evvetor.monsterkingdom.models.AbilityPet;
import com.evvetor.monsterkingdom.network.GameService;

public class PetAbilityUpgradeDialog extends ZDialog {

    public static final String TAG = "PetAbilityUpgradeView";

    public static final String ABILITY_PET = "abilityPet";

    protected AbilityPet abilityPet;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.pet_ability_upgrade, container, false);

        Bundle arguments = getArguments();
        abilityPet = (AbilityPet)arguments.getSerializable(ABILITY_PET);

        View trainButton = view.findViewById(R.id.trainButton);
        // The request goes through the shared BaseActivity.currentActivity, so an activity must be
        // current when the button is tapped.
        trainButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                BaseActivity base = BaseActivity.currentActivity;
                showLoading();
                try {
                    base.gameInterface.levelUpAbility(abilityPet.id,base.new UIGIResult(){
                        @Override
                        protected void successOnUiThread(Bundle result) {
                            hideLoading();
                            dismiss();
                        }
                    });
                } catch (RemoteException e) {
                    e.printStackTrace();
                    hideLoading();
                }
            }
        });

        View cancelButton = view.findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        AbilityView abilityView = view.findViewById(R.id.abilityView);
        // The preview ability here is for display only and does not react to taps.
        abilityView.setClickable(false);

        return view;

    }

    @Override
    protected void addCloseButton() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        setStyle(STYLE_NO_FRAME, 0);

        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart(){

        // Show the values for the next level, then restore the current one
        abilityPet.level += 1;

        AbilityView abilityView = getView().findViewById(R.id.abilityView);
        abilityView.setAbilityPet(abilityPet);
        abilityView.setDisableUpgrades(true);

        // Read while the level is raised, so the ability's details match the next level.
        Ability ability = abilityPet.getAbility(getActivity());

        TextView upgradeCost = getView().findViewById(R.id.upgradeCostLabel);
        // The cost is also computed at the raised level. For a pet at level 3, the title reads
        // "Train level 4 …" and the cost is the cost of level 4.
        upgradeCost.setText(String.format("Cost: $%d",abilityPet.getUpgradeCost(getActivity())));
        upgradeCost.setTypeface(BaseActivity.typewriter);

        TextView upgradeTitle = getView().findViewById(R.id.upgradeTitleLabel);
        upgradeTitle.setText(String.format("Train level %d %s",abilityPet.level,ability.name));

        TextView money = getView().findViewById(R.id.moneyLabel);
        // Assumes a logged-in trainer; a null trainer would throw here.
        money.setText(String.format("You have: $%d",GameService.getUserTrainer().money));
        money.setTypeface(BaseActivity.typewriter);

        // The shared AbilityPet must return to its real level before anything else reads it,
        // including the id sent by the train button.
        abilityPet.level -= 1;

        super.onStart();
    }

}
