/*
 * Shows one pet's profile in a frameless dialog: portrait, level, experience, the three stats,
 * five item slots, abilities, and sell and reset buttons. The user can also spend the pet's
 * unspent stat points before closing. onActivityCreated reads the pet and three flags from the
 * arguments, observes the pet and both tutorial tracks, and builds the first full view. Later
 * notifications reach update(), which replays them on the UI thread. Stat clicks only change the
 * pending lifePoints, manaPoints and attackPoints counters that the dialog and its inner view
 * share. dismiss sends those counters in one levelUpPet call and closes only when that call
 * succeeds.
 */
package com.evvetor.monsterkingdom.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.util.AttributeSet;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.evvetor.monsterkingdom.BaseActivity;
import com.evvetor.monsterkingdom.R;
import com.evvetor.monsterkingdom.TutorialTrack;
import com.evvetor.monsterkingdom.models.AbilityPet;
import com.evvetor.monsterkingdom.models.Breed;
import com.evvetor.monsterkingdom.models.GameConstants;
import com.evvetor.monsterkingdom.models.OwnedItem;
import com.evvetor.monsterkingdom.models.Pet;
import com.evvetor.monsterkingdom.network.GameService;
import com.evvetor.monsterkingdom.network.IGameInterfaceResult;
import com.evvetor.util.ZLog;
import com.evvetor.util.ZUtils;
import com.evvetor.views.AutoResizeTextView;
import com.evvetor.views.ButtonWithAutohighlight;
import com.evvetor.views.RoundedProgressBar;
import com.evvetor.views.RoundedRelativeLayout;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class PetProfileDialog extends ZDialog implements Observer, Serializable {
	
	public static final String TAG = "PetProfileDialog";
	
    /**
     * Argument keys read in onActivityCreated. PET must hold a serialized Pet. Each boolean flag
     * defaults to true when its key is absent.
     */
    public static final String PET = "pet";
    public static final String UPGRADES_ENABLED = "upgradesEnabled";
    public static final String CAN_SELL = "canSell";
    public static final String CAN_EQUIP = "canEquip";
    /**
     * The hand-laid-out content view, created in onCreateView and rebuilt through its update
     * method.
     */
    PetProfileView         petProfileView;

    /**
     * The pet on display. It is set by setPet and set to null after a successful sale, which makes
     * dismiss close without sending stat points.
     */
    Pet pet;

    /**
     * Stat points the user has assigned but not yet sent. Their sum is subtracted from
     * pet.stat_points to get the remaining points, and each is scaled by its multiplier and added
     * to the shown totals. dismiss sends all three in one request.
     */
    int    lifePoints   = 0;
    int    manaPoints   = 0;
    int    attackPoints = 0;
    /**
     * Set to true in updateAbilities when any ability has a positive item_id. Nothing in this
     * class sets it back to false.
     */
    boolean hasItemAbilities = false;
    /**
     * True when the pet's trainer_id matches the current user trainer's id. It gates the
     * experience display, item slot clicks, ability upgrades and the next-ability preview.
     */
    boolean isTrainerPet;
    boolean upgradesEnabled = true;
    boolean canSell = true;
    boolean canEquip = true;
    /**
     * Header for the item-ability section. It is created in updateAbilities and left null when
     * there are none; onMeasure adds its height only when it is non-null.
     */
    AutoResizeTextView abilitiesFromItemsText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The ScrollView lets content taller than the dialog scroll. PetProfileView sizes itself
        // from this view's measured size minus its padding.
        ScrollView baseView = new ScrollView(getActivity());
        int padding = ZUtils.dpToPx(20, getResources());
        FrameLayout layout = new FrameLayout(getActivity());

        RoundedRelativeLayout bgLayout = new RoundedRelativeLayout(getActivity());
        bgLayout.interiorPaint.setColor(Color.WHITE);
        // Both rounded layers use a radius of 20dp minus one pixel, so their corners match the
        // 20dp side padding of the scroll view.
        bgLayout.radius = padding - 1;
        bgLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        RoundedRelativeLayout shadowLayout = new RoundedRelativeLayout(getActivity());
        shadowLayout.interiorPaint.setColor(Color.rgb(245, 244, 172));
        shadowLayout.radius = padding - 1;
        FrameLayout.LayoutParams paras = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // The 4-pixel margins inset the yellow layer, so the white layer beneath shows as a thin
        // border around it.
        paras.setMargins(4, 4, 4, 4);
        paras.gravity = Gravity.CENTER;
        shadowLayout.setLayoutParams(paras);
        layout.addView(bgLayout);
        layout.addView(shadowLayout);

        // Horizontal padding is 20dp, converted to pixels. Vertical padding is a raw 10 pixels.
        baseView.setPadding(padding, 10, padding, 10);
        baseView.setFadingEdgeLength(0);
        petProfileView = new PetProfileView(getActivity());
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT);
        petProfileView.setLayoutParams(layoutParams);
        baseView.addView(petProfileView);
        baseView.setVerticalScrollBarEnabled(false);
        baseView.setHorizontalScrollBarEnabled(false);
        // Added last, so the scroll view draws above both background layers.
        layout.addView(baseView);
        // No pet is bound yet. Arguments are applied and the first update happens in
        // onActivityCreated.
        return layout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // getArguments() must be non-null and must contain PET; otherwise setPet dereferences
        // null.
        Bundle args = getArguments();
        setPet((Pet) args.getSerializable(PET));
        upgradesEnabled = args.getBoolean(UPGRADES_ENABLED, true);
        canSell = args.getBoolean(CAN_SELL, true);
        canEquip = args.getBoolean(CAN_EQUIP, true);

        // Registers the level-up track's messages for steps 0 and 1 under this dialog's tutorial
        // tag.
        levelUpTutorial.addTutorialMessage(getTutorialTag(), 0,
                "Each time your monster levels up, you get to allocate more points to its stats.");
        levelUpTutorial.addTutorialMessage(getTutorialTag(), 1,
                "You can also level up your monster's abilities from its profile by training their abilities.");


        // Observing both tracks means any step change calls update(), which presents the tutorial
        // again for the new step.
        mainTutorial.addObserver(this);
        levelUpTutorial.addObserver(this);

        int mainTrackStep = mainTutorial.getStep(getActivity());
        int levelTrackStep = levelUpTutorial.getStep(getActivity());
        // The equip-item step of the main track takes priority. The level-up track starts only at
        // its step 0 and only if the pet has unspent points. Example: main step is kEquipItemStep,
        // level step is 0, stat_points is 3, so the main track is shown.
        if (mainTrackStep != TutorialTrack.kEquipItemStep && levelTrackStep == 0 && pet.stat_points > 0) {
            presentTutorial(levelUpTutorial, null);
        } else if (mainTrackStep == TutorialTrack.kEquipItemStep) {
            presentTutorial(mainTutorial, null);
        }
        // true builds items and abilities synchronously instead of posting them 100 ms later.
        petProfileView.update(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The style is set before super.onCreate so the frameless style is in effect when the
        // dialog is created.
        setStyle(STYLE_NO_FRAME, 0);
        super.onCreate(savedInstanceState);
    }

    /**
     * The view's update path needs this to run first. Registering as an observer makes
     * pet.notifyObservers refresh the view. A null pet throws here.
     */
    protected void setPet(Pet pet) {
        this.pet = pet;
        pet.addObserver(this);
        isTrainerPet = pet.trainer_id == GameService.getUserTrainer().id;
    }

    @Override
    public void update(final Observable observable, final Object data) {
        // Observable notifications can come from any thread, so all view work is posted to the
        // current activity's UI thread. The getView() check drops notifications that arrive after
        // the view is gone.
        BaseActivity.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                if (getView() != null) {
                    if (observable instanceof TutorialTrack) {
                        // A tutorial track notifies with a step payload, which is passed on for
                        // presentation. Any other observable, namely the pet, causes a full
                        // rebuild.
                        presentTutorial((TutorialTrack) observable, data);
                    } else {
                        ZLog.e(this, "pet updating!!!");
                        petProfileView.update(true);
                    }
                }
            }
        });
    }

    @Override
    public void dismiss() {
        // Observers are removed before the possible network call, so no further notifications
        // reach the closing dialog.
        if (pet != null) {
            pet.deleteObserver(this);
        }
        int levelTrackStep = levelUpTutorial.getStep(getActivity());
        // Step 3 is the stat-allocation step, where presentTutorial highlights the points label.
        // Closing the dialog at that step moves the track to step 4.
        if (levelTrackStep == 3) {
            levelUpTutorial.setStep(getActivity(), levelTrackStep+1);
        }
        mainTutorial.deleteObserver(this);
        levelUpTutorial.deleteObserver(this);
        if (pet != null && lifePoints + manaPoints + attackPoints > 0) { // null once sold
            BaseActivity base = (BaseActivity) getActivity();
            // The dialog stays open with a loading indicator until the server confirms. Example:
            // lifePoints 2, attackPoints 1, manaPoints 0 sends life=2, attack=1, mana=0.
            showLoading();
            Bundle stats = new Bundle();
            stats.putInt("life", lifePoints);
            stats.putInt("attack", attackPoints);
            stats.putInt("mana", manaPoints);
            try {
                base.gameInterface.levelUpPet(pet.id, stats, base.new UIGIResult() {
                    @Override
                    protected void successOnUiThread(Bundle result) {
                        PetProfileDialog.this.hideLoading();
                        // Calls the superclass directly. Calling this override again would resend
                        // the same points.
                        PetProfileDialog.super.dismiss();
                    }
                });
            } catch (RemoteException e) {
                e.printStackTrace();
                // If the remote call throws, the loading indicator is hidden and the dialog stays
                // open.
                hideLoading();
            }
        } else {
            super.dismiss();
        }
    }

    @Override
    protected void presentTutorial(TutorialTrack track, Object data) {
        // After the base presentation, exactly one highlight is applied. Level-up step 3 wins over
        // the main-track steps.
        super.presentTutorial(track, data);
        int levelTrackStep = levelUpTutorial.getStep(getActivity());
        if (levelTrackStep == 3) {
            BaseActivity base = (BaseActivity) getActivity();
            base.highlight(petProfileView.statPointsLabel);
        } else if (mainTutorial.getStep(getActivity()) == TutorialTrack.kEquipItemStep) {
            // Assumes itemsLayout has at least one child and that child contains R.id.itemText;
            // otherwise v or its lookup is null.
            View v = petProfileView.itemsLayout.getChildAt(0);
            BaseActivity base = (BaseActivity) getActivity();
            base.highlight(v.findViewById(R.id.itemText));
        } else if (mainTutorial.getStep(getActivity()) == TutorialTrack.kGoToClassTaskStep) {
            // An argument of -1 to highlightAnim is passed as is; the close button gets the
            // highlight animation for the class-task step.
            getCloseButton().startAnimation(BaseActivity.highlightAnim(-1));
        }
    }

    /**
     * Selects which pending counter a StatButtonListener changes.
     */
    enum Stat {
        ATTACK, LIFE, MANA
    }

    /**
     * Inflates R.layout.pet_profile and places every child by hand in onMeasure and onLayout,
     * using fractions of the scroll view's size. It reads and writes the dialog's pet, pending
     * counters and flags directly.
     */
    private class PetProfileView extends FrameLayout {
        PetView                petView;
        LevelBadgeView         levelBadge;
        AutoResizeTextView     xpText;
        RoundedProgressBar     xpBar;
        AutoResizeTextView petName;
        AutoResizeTextView petAge;
        ViewGroup              itemsLayout;
        /**
         * The five slots in layout order. A list index equals the slot number, and updateItems
         * uses OwnedItem.slot to index into this list.
         */
        List<ItemSlot>         itemSlots  = new ArrayList<ItemSlot>(5);
        ImageButton            moreLife;
        ImageButton            moreMana;
        ImageButton            moreAttack;
        ImageButton            lessLife;
        ImageButton            lessMana;
        ImageButton            lessAttack;
        AutoResizeTextView life;
        AutoResizeTextView mana;
        AutoResizeTextView attack;
        AutoResizeTextView lifeLabel;
        AutoResizeTextView manaLabel;
        AutoResizeTextView attackLabel;
        AutoResizeTextView statPointsLabel;
        ButtonWithAutohighlight sellButton;
        ButtonWithAutohighlight resetButton;
        AutoResizeTextView abilitiesLabel;
        AutoResizeTextView upgradeLabel;
        ViewGroup              abilitiesLayout;

        /**
         * Every constructor goes through init(), so all child references are set before any update
         * call.
         */
        public PetProfileView(Context context) {
            super(context);
            init();
        }

        public PetProfileView(Context context, AttributeSet attrs) {
            super(context, attrs);
            init();
        }

        public PetProfileView(Context context,
                AttributeSet attrs,
                int defStyle) {
            super(context, attrs, defStyle);
            init();
        }

        protected void init() {
            // attachToRoot is true, so the layout's views become children of this view and the
            // findViewById calls below can find them.
            LayoutInflater.from(getContext()).inflate(R.layout.pet_profile, this, true);
            petView = (PetView) findViewById(R.id.petView);
            petName = (AutoResizeTextView) findViewById(R.id.textPetName);
            petAge = (AutoResizeTextView) findViewById(R.id.textPetAge);
            petAge.setTypeface(BaseActivity.typewriter);
            itemsLayout = (ViewGroup) findViewById(R.id.itemsLayout);
            itemSlots.add((ItemSlot) findViewById(R.id.itemSlot1));
            itemSlots.add((ItemSlot) findViewById(R.id.itemSlot2));
            itemSlots.add((ItemSlot) findViewById(R.id.itemSlot3));
            itemSlots.add((ItemSlot) findViewById(R.id.itemSlot4));
            itemSlots.add((ItemSlot) findViewById(R.id.itemSlot5));
            attackLabel = (AutoResizeTextView) findViewById(R.id.attackLabel);
            attack = (AutoResizeTextView) findViewById(R.id.textAttack);
            attack.setTypeface(BaseActivity.typewriter);
            // The 6-pixel right padding keeps each value's digits off the minus button that sits
            // immediately to its right.
            attack.setPadding(0, 0, 6, 0);
            lifeLabel = (AutoResizeTextView) findViewById(R.id.lifeLabel);
            life = (AutoResizeTextView) findViewById(R.id.textLife);
            life.setTypeface(BaseActivity.typewriter);
            life.setPadding(0, 0, 6, 0);
            manaLabel = (AutoResizeTextView) findViewById(R.id.manaLabel);
            mana = (AutoResizeTextView) findViewById(R.id.textMana);
            mana.setTypeface(BaseActivity.typewriter);
            mana.setPadding(0, 0, 6, 0);

            moreAttack = (ImageButton) findViewById(R.id.moreAttack);
            moreLife = (ImageButton) findViewById(R.id.moreLife);
            moreMana = (ImageButton) findViewById(R.id.moreMana);

            lessAttack = (ImageButton) findViewById(R.id.lessAttack);
            lessLife = (ImageButton) findViewById(R.id.lessLife);
            lessMana = (ImageButton) findViewById(R.id.lessMana);

            // Each stat gets a +1 and a -1 listener. All six share one listener class and differ
            // only in modifier and stat.
            moreAttack.setOnClickListener(new StatButtonListener(1, Stat.ATTACK));
            moreLife.setOnClickListener(new StatButtonListener(1, Stat.LIFE));
            moreMana.setOnClickListener(new StatButtonListener(1, Stat.MANA));
            lessAttack.setOnClickListener(new StatButtonListener(-1, Stat.ATTACK));
            lessLife.setOnClickListener(new StatButtonListener(-1, Stat.LIFE));
            lessMana.setOnClickListener(new StatButtonListener(-1, Stat.MANA));
            // All pending counters start at zero, so the minus buttons start unclickable.
            // StatButtonListener re-enables each one once its counter rises above zero.
            lessAttack.setClickable(false);
            lessLife.setClickable(false);
            lessMana.setClickable(false);
            statPointsLabel = (AutoResizeTextView) findViewById(R.id.statPoints);
            levelBadge = (LevelBadgeView) findViewById(R.id.levelBadge);
            xpBar = (RoundedProgressBar) findViewById(R.id.xpProgressBar);
            xpText = (AutoResizeTextView) findViewById(R.id.xpText);
            abilitiesLabel = (AutoResizeTextView) findViewById(R.id.abilitiesText);
            upgradeLabel = (AutoResizeTextView) findViewById(R.id.upgradeText);
            abilitiesLayout = (ViewGroup) findViewById(R.id.abilitiesLayout);
            sellButton = (ButtonWithAutohighlight) findViewById(R.id.sellButton);
            sellButton.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    // The confirmation shows the pet's name and sell_price. Only the Yes button
                    // sends the sale; No cancels the alert.
                    builder.setMessage(String.format("Sell %s for $%d?", pet.name, pet.sell_price))
                            .setCancelable(false)
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                            showLoading();
                                    BaseActivity base = (BaseActivity) getActivity();
                                    try {
                                        // On success the pet is detached and the dialog closes.
                                        // The trainer's observers then receive "pets_updated" so
                                        // pet lists elsewhere can refresh.
                                        base.gameInterface.sellPet(pet.id, new IGameInterfaceResult.Stub() {
                                            public void success(Bundle result) {
                                                pet.deleteObserver(PetProfileDialog.this);
                                                // With pet set to null, the following dismiss()
                                                // skips observer removal and the level-up request
                                                // and closes at once. Any pending points are not
                                                // sent.
                                                pet = null;
                                                dismiss();
                                                // java.util.Observable sends nothing unless
                                                // setChanged() is called before notifyObservers.
                                                GameService.getUserTrainer().setChanged();
                                                GameService.getUserTrainer().notifyObservers("pets_updated");
                                            hideLoading();
                                            }
                                        });
                                    } catch (RemoteException e) {
                                        e.printStackTrace();
                                    hideLoading();
                                    }
                                }
                            })
                            .setNegativeButton("No", new DialogInterface.OnClickListener() {
                               public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                               }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            });
            resetButton= (ButtonWithAutohighlight) findViewById(R.id.resetButton);
            resetButton.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    // The reset request goes through UIGIResult, so its success handler runs on
                    // the UI thread and can refresh views directly.
                    builder.setMessage("Reset your monster's stat points for 10 mushrooms?")
                           .setCancelable(false)
                           .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                               public void onClick(DialogInterface dialog, int id) {
                               showLoading();
                                   BaseActivity base = (BaseActivity) getActivity();
                                   try {
                                       base.gameInterface.resetPet(pet.id, base.new UIGIResult() {
                                           @Override
                                           protected void successOnUiThread(Bundle result) {
                                               // Rebuilds the whole profile from the pet after the
                                               // reset. The pending counters in the dialog are not
                                               // touched here.
                                               PetProfileView.this.update(true);
                                           PetProfileDialog.this.hideLoading();
                                           }
                                       });
                                   } catch (RemoteException e) {
                                       e.printStackTrace();
                                   hideLoading();
                                   }
                               }
                           })
                           .setNegativeButton("No", new DialogInterface.OnClickListener() {
                               public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                               }
                           });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            });
        }

        /**
         * Slots are first cleared and given their index, pet and clickability. The pet's owned
         * items are then placed by their slot number. An item.slot outside 0–4 makes get() throw
         * IndexOutOfBoundsException.
         */
        public void updateItems() {
            int i = 0;
            for (ItemSlot slot : itemSlots) {
                slot.slot = i;
                slot.setPet(pet);
                slot.setClickable(isTrainerPet);
                slot.setOwnedItem(null);
                ++i;
            }
            for (OwnedItem item : pet.getOwnedItems()) {
                ItemSlot slot = itemSlots.get(item.slot);
                slot.setOwnedItem(item);
            }
            // The row shows only for the user's own pet when equipping is allowed. Set to GONE, it
            // is skipped by onMeasure.
            if (isTrainerPet && canEquip) {
                itemsLayout.setVisibility(View.VISIBLE);
            }
            else {
                itemsLayout.setVisibility(View.GONE);
            }
        }

        /**
         * Clears slots and ability views so the next update can rebuild them without duplicates.
         * The upgrade label stays hidden until updateAbilities finds an upgradeable ability.
         */
        protected void reset() {
            for (ItemSlot slot : itemSlots) {
                slot.setOwnedItem(null);
                slot.setPet(null);
            }
            abilitiesLayout.removeAllViews();
            upgradeLabel.setVisibility(View.INVISIBLE);
        }

        protected void updateLabels() {
            // Each shown value is the pet's total plus pending points times that stat's
            // multiplier. Example: total_attack 12, attackPoints 2, multiplier 3 gives "18".
            attack.setText(String.valueOf(pet.total_attack + attackPoints * GameConstants.getInstance(getActivity()).attack_stat_multiplier));
            life.setText(String.valueOf(pet.total_life + lifePoints * GameConstants.getInstance(getActivity()).life_stat_multiplier));
            mana.setText(String.valueOf(pet.total_mana + manaPoints * GameConstants.getInstance(getActivity()).mana_stat_multiplier));
            // Remaining points. Example: stat_points 5 with 2 attack and 1 life pending gives "2
            // points". A value of 1 gives the singular form, and 0 or less gives a single space.
            int diff = pet.stat_points - attackPoints - lifePoints - manaPoints;
            if (diff > 1) {
                statPointsLabel.setText(String.format("%d points", diff));
            } else if (diff == 1) {
                statPointsLabel.setText("1 point");
            } else {
                statPointsLabel.setText(" ");
            }
            updateXp();
            levelBadge.setLevel(pet.level);
            updateUpgrades();
        }

        protected void updateAbilities() {
            upgradeLabel.setVisibility(View.INVISIBLE);
            int abilityAdded = 0;
            Display display = ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            // Each ability row is 1/2.5 (two fifths) of the display height. Example: an 800-pixel
            // display gives 320-pixel rows.
            int height = (int) (display.getHeight() / 2.5f);
            // Abilities with ability_id 1 are skipped. Abilities with a positive item_id are held
            // back for the item section. The rest become rows and are counted in abilityAdded.
            for (AbilityPet abilityPet : pet.pet_abilities) {
                if (abilityPet.ability_id != 1) {
                    if (abilityPet.item_id > 0) {
                        hasItemAbilities = true;
                    } else {
                        AbilityView view = new AbilityView(getActivity());
                        // Learned abilities can be upgraded only on the user's own pet and only
                        // when upgradesEnabled is set. The preview and item rows below check
                        // ownership alone.
                        view.disableUpgrades = !isTrainerPet || !upgradesEnabled;
                        view.setAbilityPet(abilityPet);
                        if (abilityPet.upgradeable() && isTrainerPet) {
                            upgradeLabel.setVisibility(View.VISIBLE);
                        }
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);
                        params.weight = 1;
                        params.setMargins(0, 5, 0, 5);
                        view.setLayoutParams(params);
                        abilitiesLayout.addView(view);
                        abilityAdded++;
                    }
                }
            }
            if (isTrainerPet) {
                // show the next breed ability the pet hasn't learned yet
                Breed breed = pet.getBreed(getActivity());
                // abilityAdded is used as the index of the next breed ability. Example: 2 learned
                // rows and 4 breed abilities show breed ability 2; with 4 learned rows, nothing is
                // shown.
                List<AbilityPet> abilities = breed.abilityPets();
                if (abilityAdded < abilities.size()) {
                    AbilityPet abilityPet = abilities.get(abilityAdded);
                    AbilityView view = new AbilityView(getActivity());
                    view.disableUpgrades = !isTrainerPet;
                    view.setAbilityPet(abilityPet);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);
                    params.weight = 1;
                    params.setMargins(0, 5, 0, 5);
                    view.setLayoutParams(params);
                    abilitiesLayout.addView(view);
                }
            }
            if (hasItemAbilities) {
                // A new header is made on each rebuild. reset() has already removed the previous
                // one along with the other rows.
                abilitiesFromItemsText = new AutoResizeTextView(getActivity());
                abilitiesFromItemsText.setTextColor(Color.BLACK);
                abilitiesFromItemsText.setBackgroundColor(Color.TRANSPARENT);
                abilitiesFromItemsText.setText("Abilities From Items");
                abilitiesLayout.addView(abilitiesFromItemsText);
                for (AbilityPet abilityPet : pet.pet_abilities) {
                    if (abilityPet.item_id != 0) {
                        AbilityView view = new AbilityView(getActivity());
                        view.disableUpgrades = !isTrainerPet;
                        view.setAbilityPet(abilityPet);
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);
                        params.weight = 1;
                        params.setMargins(0, 5, 0, 5);
                        view.setLayoutParams(params);
                        abilitiesLayout.addView(view);
                    }
                }
            } else {
                abilitiesFromItemsText = null;
            }
        }

        protected void updateUpgrades() {
            // All six stat buttons and the remaining-points label appear only for the user's own
            // pet, with unspent points, when upgrades are enabled. INVISIBLE keeps their measured
            // space, so the stat rows do not shift.
            if (pet.stat_points > 0 && isTrainerPet && upgradesEnabled) {
                moreAttack.setVisibility(View.VISIBLE);
                moreLife.setVisibility(View.VISIBLE);
                moreMana.setVisibility(View.VISIBLE);
                lessAttack.setVisibility(View.VISIBLE);
                lessLife.setVisibility(View.VISIBLE);
                lessMana.setVisibility(View.VISIBLE);
                statPointsLabel.setVisibility(View.VISIBLE);
            } else {
                moreAttack.setVisibility(View.INVISIBLE);
                moreLife.setVisibility(View.INVISIBLE);
                moreMana.setVisibility(View.INVISIBLE);
                lessAttack.setVisibility(View.INVISIBLE);
                lessLife.setVisibility(View.INVISIBLE);
                lessMana.setVisibility(View.INVISIBLE);
                statPointsLabel.setVisibility(View.INVISIBLE);
            }
        }

        private void updateXp() {
            // The pet itself fills both the bar and its text.
            pet.setXpProgress(xpBar, xpText);
        }

        /**
         * Rebuild order: reset() first, then the header and labels, then items, abilities and
         * upgrades. Every call in this file passes true.
         */
        protected void update(boolean updateImmediately) {
            reset();
            petView.setPet(pet);
            petName.setText(pet.name);
            petAge.setText(petAge(pet.stage));
            if (isTrainerPet) {
                updateXp();
            }
            updateLabels();

            if (updateImmediately) {
                updateItems();
                updateAbilities();
                updateUpgrades();
            } else {
                // new Handler() binds to the calling thread's Looper, so the delayed branch needs
                // a looper thread such as the UI thread.
                Handler h = new Handler();
                h.postDelayed(new Runnable() {
                    public void run() {
                        updateItems();
                        updateAbilities();
                        updateUpgrades();
                    }
                }, 100);
            }
            // For another trainer's pet, sell, reset and the experience bar are removed. GONE also
            // makes onMeasure skip the bar.
            if (pet.trainer_id != GameService.getUserTrainer().id) {
                resetButton.setVisibility(View.GONE);
                sellButton.setVisibility(View.GONE);
                xpBar.setVisibility(View.GONE);
            }
            if (!canSell) {
                resetButton.setVisibility(View.GONE);
                sellButton.setVisibility(View.GONE);
            }
        }

        /**
         * Stage 1 maps to "baby" and stage 2 to "adolescent". Any other value, including 3, maps
         * to "adult".
         */
        private String petAge(int stage) {
            return (stage == 1) ? "baby" :
                   (stage == 2) ? "adolescent" :
                  "adult";
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            // x and y start at the padding. dx is the left edge of the column to the right of the
            // portrait.
            int x = getPaddingLeft();
            int y = getPaddingTop();
            int dx = x + petView.getMeasuredWidth();
            petView.layout(x, y, x + petView.getMeasuredWidth(), y + petView.getMeasuredHeight());
            levelBadge.layout(dx, y, dx + levelBadge.getMeasuredWidth(), y + levelBadge.getMeasuredHeight());
            petName.layout(dx + levelBadge.getMeasuredWidth(), y, dx + levelBadge.getMeasuredWidth() + petName.getMeasuredWidth(), y + petName.getMeasuredHeight());
            // The age line sits below the level badge, and the name sits to the badge's right on
            // the first row.
            petAge.layout(dx, y + levelBadge.getMeasuredHeight(), dx + petAge.getMeasuredWidth(), y + levelBadge.getMeasuredHeight() + petAge.getMeasuredHeight());
            y += levelBadge.getMeasuredHeight() + petAge.getMeasuredHeight();
            xpBar.layout(dx, y, dx+ xpBar.getMeasuredWidth(), y + xpBar.getMeasuredHeight());
            // The experience text takes the same rectangle as the bar, so it draws over it. The
            // points label sits to the right.
            xpText.layout(dx, y, dx+ xpText.getMeasuredWidth(), y + xpText.getMeasuredHeight());
            statPointsLabel.layout(dx+ xpBar.getMeasuredWidth(), y, dx+ xpBar.getMeasuredWidth() + statPointsLabel.getMeasuredWidth(), y + statPointsLabel.getMeasuredHeight());
            y += xpBar.getMeasuredHeight();
            int statHeight = attackLabel.getMeasuredHeight();
            int statWidth  = attackLabel.getMeasuredWidth();
            int pointsWidth = attack.getMeasuredWidth();
            int lessWidth = lessAttack.getMeasuredWidth();
            int moreWidth = moreAttack.getMeasuredWidth();
            // Each stat row runs left to right as label, value, minus, plus. Widths come from the
            // attack row's measurements, which onMeasure gives the same sizes as the other rows.
            attackLabel.layout(dx, y, dx + statWidth, y + statHeight);
            attack.layout(dx + statWidth, y, dx + statWidth + pointsWidth, y + statHeight);
            lessAttack.layout(dx + statWidth  + pointsWidth, y, dx + statWidth + pointsWidth + lessWidth, y + statHeight);
            moreAttack.layout(dx + statWidth  + pointsWidth  + lessWidth, y, dx + statWidth + pointsWidth + lessWidth + moreWidth, y + statHeight);
            y += statHeight;
            lifeLabel.layout(dx, y, dx + statWidth, y + statHeight);
            life.layout(dx + statWidth, y, dx + statWidth + pointsWidth, y + statHeight);
            lessLife.layout(dx + statWidth  + pointsWidth, y, dx + statWidth + pointsWidth + lessWidth, y + statHeight);
            moreLife.layout(dx + statWidth  + pointsWidth  + lessWidth, y, dx + statWidth + pointsWidth + lessWidth + moreWidth, y + statHeight);
            y += statHeight;
            manaLabel.layout(dx, y, dx + statWidth, y + statHeight);
            mana.layout(dx + statWidth, y, dx + statWidth + pointsWidth, y + statHeight);
            lessMana.layout(dx + statWidth  + pointsWidth, y, dx + statWidth + pointsWidth + lessWidth, y + statHeight);
            moreMana.layout(dx + statWidth  + pointsWidth  + lessWidth, y, dx + statWidth + pointsWidth + lessWidth + moreWidth, y + statHeight);
            // The lower section starts below the portrait. The right column exactly fills the
            // portrait's height: with remainingH 300, badge 60 + age 30 + xp 30 + three 60-pixel
            // stat rows = 300.
            y = getPaddingTop() + petView.getMeasuredHeight();
            itemsLayout.layout(x, y, x + itemsLayout.getMeasuredWidth(), y + itemsLayout.getMeasuredHeight());
            y += itemsLayout.getMeasuredHeight();
            abilitiesLabel.layout(x, y, x + abilitiesLabel.getMeasuredWidth(), y + abilitiesLabel.getMeasuredHeight());
            upgradeLabel.layout(x + abilitiesLabel.getMeasuredWidth(), y, x + abilitiesLabel.getMeasuredWidth() + upgradeLabel.getMeasuredWidth(), y + upgradeLabel.getMeasuredHeight());
            // The ability list starts under its header. The upgrade label sits beside the header
            // in the remaining width.
            abilitiesLayout.layout(x, y + abilitiesLabel.getMeasuredHeight(), x + abilitiesLayout.getMeasuredWidth(), y + abilitiesLabel.getMeasuredHeight() + abilitiesLayout.getMeasuredHeight());
            y += abilitiesLabel.getMeasuredHeight() + abilitiesLayout.getMeasuredHeight();
            // Sell and reset are placed side by side only when sell is visible. update() hides
            // both together.
            if (sellButton.getVisibility() != View.GONE) {
                sellButton.layout(x, y, x + sellButton.getMeasuredWidth(), y + sellButton.getMeasuredHeight());
                resetButton.layout(x+sellButton.getMeasuredWidth(), y, x + sellButton.getMeasuredWidth() + resetButton.getMeasuredWidth(), y + resetButton.getMeasuredHeight());
            }
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // The incoming specs are ignored. Sizes come from the parent scroll view's measured
            // size minus its padding, so h is the visible viewport height rather than the content
            // height.
            View p = (View) getParent();
            int w = p.getMeasuredWidth() - p.getPaddingLeft() - p.getPaddingRight();
            int h = p.getMeasuredHeight() - p.getPaddingTop() - p.getPaddingBottom();
            // The portrait takes a third of the width and three fifths of the height. Example: w
            // 900, h 1000 gives a 300×600 portrait, and the right column is 600 wide and 600 tall.
            petView.measure(MeasureSpec.makeMeasureSpec(w * 1/3, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(h * 3 / 5, MeasureSpec.EXACTLY));
            int remainingW = w * 2 / 3;
            int remainingH = h * 3 / 5;
            // The badge is a square one fifth of remainingH on each side. The name fills the rest
            // of the first row: with remainingW 600 and remainingH 600, that is 480×120.
            levelBadge.measure(MeasureSpec.makeMeasureSpec(remainingH / 5, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(remainingH / 5, MeasureSpec.EXACTLY));
            petName.measure(MeasureSpec.makeMeasureSpec(remainingW-remainingH / 5, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(remainingH / 5, MeasureSpec.EXACTLY));
            petAge.measure(MeasureSpec.makeMeasureSpec(remainingW, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(remainingH / 10, MeasureSpec.EXACTLY));
            if (xpBar.getVisibility() != View.GONE) {
                xpBar.measure(MeasureSpec.makeMeasureSpec(remainingW * 3 / 4, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(remainingH / 10, MeasureSpec.EXACTLY));
                xpText.measure(MeasureSpec.makeMeasureSpec(remainingW * 3 / 4, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(remainingH / 10, MeasureSpec.EXACTLY));
                statPointsLabel.measure(MeasureSpec.makeMeasureSpec(remainingW / 4, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(remainingH / 10, MeasureSpec.EXACTLY));
            }
            // Stat row widths add up to remainingW. With remainingW 600: label 300 + value 150 +
            // minus 75 + plus 75 = 600. Every row is remainingH/5 tall.
            attackLabel.measure(MeasureSpec.makeMeasureSpec(remainingW/2, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(remainingH / 5, MeasureSpec.EXACTLY));
            lifeLabel.measure(MeasureSpec.makeMeasureSpec(remainingW / 2, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(remainingH / 5, MeasureSpec.EXACTLY));
            manaLabel.measure(MeasureSpec.makeMeasureSpec(remainingW / 2, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(remainingH / 5, MeasureSpec.EXACTLY));
            attack.measure(MeasureSpec.makeMeasureSpec(remainingW/4, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(remainingH / 5, MeasureSpec.EXACTLY));
            life.measure(MeasureSpec.makeMeasureSpec(remainingW / 4, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(remainingH / 5, MeasureSpec.EXACTLY));
            mana.measure(MeasureSpec.makeMeasureSpec(remainingW / 4, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(remainingH / 5, MeasureSpec.EXACTLY));
            moreAttack.measure(MeasureSpec.makeMeasureSpec(remainingW/8, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(remainingH / 5, MeasureSpec.EXACTLY));
            moreLife.measure(MeasureSpec.makeMeasureSpec(remainingW / 8, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(remainingH / 5, MeasureSpec.EXACTLY));
            moreMana.measure(MeasureSpec.makeMeasureSpec(remainingW / 8, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(remainingH / 5, MeasureSpec.EXACTLY));
            lessAttack.measure(MeasureSpec.makeMeasureSpec(remainingW/8, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(remainingH / 5, MeasureSpec.EXACTLY));
            lessLife.measure(MeasureSpec.makeMeasureSpec(remainingW / 8, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(remainingH / 5, MeasureSpec.EXACTLY));
            lessMana.measure(MeasureSpec.makeMeasureSpec(remainingW / 8, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(remainingH / 5, MeasureSpec.EXACTLY));
            if (itemsLayout.getVisibility() != View.GONE) {
                // The items row is full width and three tenths of h tall, measured only when
                // visible.
                itemsLayout.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h * 3 / 10, MeasureSpec.EXACTLY));
            }
            // One ability is subtracted from the pet's list, and one is added back for a trainer
            // pet not at stage 3, matching the next-ability preview.
            int numberAbilities = pet.getAbilities(getContext()).size() - 1;
            // non-adult trainer pets also show the next ability to learn
            if (pet.stage != 3 && isTrainerPet) {
                numberAbilities++;
            }
            // Each ability gets two fifths of h. Example: getAbilities size 3, stage 2 trainer
            // pet, h 1000 gives 3 rows and 1200 pixels, plus the item header's height if present.
            int abilityHeight = numberAbilities * h * 2 / 5;
            if (abilitiesFromItemsText != null) {
                abilitiesFromItemsText.measure(MeasureSpec.makeMeasureSpec(w / 3, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h / 6, MeasureSpec.EXACTLY));
            abilityHeight += abilitiesFromItemsText.getMeasuredHeight();
        }
            abilitiesLabel.measure(MeasureSpec.makeMeasureSpec(w / 3, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h / 6, MeasureSpec.EXACTLY));
            if (upgradeLabel.getVisibility() == View.VISIBLE) {
                upgradeLabel.measure(MeasureSpec.makeMeasureSpec(w * 2 / 3, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h / 6, MeasureSpec.EXACTLY));
            }
            abilitiesLayout.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(abilityHeight, MeasureSpec.EXACTLY));
            if (sellButton.getVisibility() != View.GONE) {
                sellButton.measure(MeasureSpec.makeMeasureSpec(w / 2, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h/5, MeasureSpec.EXACTLY));
                resetButton.measure(MeasureSpec.makeMeasureSpec(w / 2, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h/5, MeasureSpec.EXACTLY));
            }
            // The total height counts only the left-hand stack, because the right column fits
            // within the portrait's height. A child never measured contributes a measured height
            // of zero.
            int height = petView.getMeasuredHeight() + itemsLayout.getMeasuredHeight() + abilitiesLabel.getMeasuredHeight() + abilitiesLayout.getMeasuredHeight() + sellButton.getMeasuredHeight();
            setMeasuredDimension(w, height);
        }

        /**
         * Adds or removes one pending point for one stat and keeps that stat's minus button
         * clickable only while its counter is above zero.
         */
        private class StatButtonListener implements OnClickListener {
            int  modifier;
            Stat stat;

            public StatButtonListener(int modifier, Stat stat) {
                this.modifier = modifier;
                this.stat = stat;
            }

            public void onClick(View v) {
                // Increments are refused when no points remain. Decrements are not checked here;
                // they rely on the minus button being unclickable at zero. Example: stat_points 3
                // with attack 2 and life 1 pending refuses +, and − twice on attack ends at 0 with
                // lessAttack unclickable.
                if (modifier > 0 && pet.stat_points - attackPoints - lifePoints - manaPoints <= 0) return;
                if (stat == Stat.ATTACK) {
                    attackPoints += modifier;
                    if (attackPoints <= 0) {
                        lessAttack.setClickable(false);
                    } else {
                        lessAttack.setClickable(true);
                    }
                }
                else if (stat == Stat.LIFE) {
                    lifePoints += modifier;
                    if (lifePoints <= 0) {
                        lessLife.setClickable(false);
                    } else {
                        lessLife.setClickable(true);
                    }
                }
                else if (stat == Stat.MANA) {
                    manaPoints += modifier;
                    if (manaPoints <= 0) {
                        lessMana.setClickable(false);
                    } else {
                        lessMana.setClickable(true);
                    }
                }
                // petProfileView is the dialog's field, which is this same outer view. Labels
                // refresh at once, and the points are sent only on dismiss.
                petProfileView.updateLabels();
            }

        }
    }

    /**
     * Only delegates to the superclass. Observer removal happens in dismiss, not here.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
}
