/*
 * Lets the user choose up to three pets for their active team. Pets already on the team appear as
 * cards in the pickedPets row. The rest fill a horizontal gallery sorted by level, highest first,
 * then by name. Tapping a gallery item moves it into the row, and tapping a card moves it back to
 * the front of the gallery. Each move updates petsInGallery in place, refreshes the adapter,
 * rechecks the done button and moves the tutorial step. saveTeam compares the picked ids with the
 * trainer's active_team_ids and sends an update only when they differ.
 */
package com.evvetor.monsterkingdom;

import android.os.Bundle;
import android.os.RemoteException;
import android.util.SparseBooleanArray;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.evvetor.monsterkingdom.models.Pet;
import com.evvetor.monsterkingdom.models.Trainer;
import com.evvetor.monsterkingdom.network.GameService;
import com.evvetor.monsterkingdom.network.IGameInterfaceResult;
import com.evvetor.monsterkingdom.view.PetInfoCard;
import com.evvetor.views.FixedHorizontalListView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;

public class PetPickerActivity extends BaseActivity {

  // Statics
  public static final String TAG = "PetPickerActivity";
  
  // Layout
  protected FixedHorizontalListView petsGallery;
  /**
   * Its child count is the current team size, and every child is a PetInfoCard; saveTeam casts on
   * that basis.
   */
  protected ViewGroup pickedPets;
  protected ImageButton doneButton;
  
  // Data
  List<Pet> petsInGallery = new ArrayList<Pet>();
  
  Comparator<Pet> comparator = new Comparator<Pet>() {
    public int compare(Pet o1, Pet o2) {
      // For levels 5 and 3, o2.level - o1.level is -2, so the level-5 pet sorts first; equal
      // levels fall back to a case-insensitive name order.
      if (o2.level == o1.level) {
        return String.CASE_INSENSITIVE_ORDER.compare(o1.name, o2.name);
      } else {
        return o2.level - o1.level;
      }
    }
  };
  
  /**
   * Holds the activity's own petsInGallery list, the same instance passed in onCreate, so changes
   * made by the activity show up after notifyDataSetChanged.
   */
  private static class PickerAdapter extends BaseAdapter {

    PetPickerActivity activity;
    List<Pet> pets;
    public PickerAdapter(PetPickerActivity activity, List<Pet> pets) {
        this.activity = activity;
        this.pets = pets;
    }
    
    public int getCount() {
        return pets.size();
    }

    public Object getItem(int position) {
        return pets.get(position);
    }

    public long getItemId(int position) {
      // The row id is the pet's id.
      return pets.get(position).id;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
      
      PetInfoCard c;
      // A recycled view of any other class is discarded, and a fresh card is built.
      if (null == convertView || !(convertView instanceof PetInfoCard)) {
        c = new PetInfoCard(activity);
      } else {
        c = (PetInfoCard)convertView;
      }
      c.setPet(pets.get(position));
      return c;
    }

  }
  
  @Override
  protected void onUserTrainerReady() throws RemoteException {
    super.onUserTrainerReady();
      // Rebuilds both areas from the trainer. Clearing first keeps repeated calls from duplicating
      // cards or gallery entries.
      Trainer trainer = GameService.getUserTrainer();
      Collection<Pet> petsList = trainer.getPets();
      Collection<Pet> teamList = trainer.getActiveTeam();
      pickedPets.removeAllViews();
      petsInGallery.clear();
      
      for (Pet pet : petsList) {
        if (teamList.contains(pet)) {
          pickedPets.addView(makePickedCard(pet));
        } else { 
          petsInGallery.add(pet);
        }
      }
      
      Collections.sort(petsInGallery, comparator);
      
      // Assumes onCreate has already installed a PickerAdapter on the gallery.
      PickerAdapter adapter = (PickerAdapter) petsGallery.getAdapter();
      adapter.notifyDataSetChanged();
      
      presentTutorial(mainTutorial, null);
      checkTeamSize();
  }

  
  /** Called when the activity is first created. */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.petpicker);
    pickedPets = (ViewGroup)findViewById(R.id.pickedPets);
    petsGallery = (FixedHorizontalListView)findViewById(R.id.petsGallery);
    petsGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position,
          long id) {
        // Taps are ignored once three pets are picked.
        if (pickedPets.getChildCount() < 3) {
          pickedPets.addView(makePickedCard(petsInGallery.get(position)));
          // position indexes petsInGallery, because the adapter shows that list in order; the pet
          // is removed only after its card is built.
          petsInGallery.remove(position);
          // Advance the tutorial.
          if (mainTutorial.getStep(PetPickerActivity.this) <= TutorialTrack.kDidPickMonsterStep)
            mainTutorial.setStep(PetPickerActivity.this, TutorialTrack.kDidPickMonsterStep);
          checkTeamSize();
          PickerAdapter adapter = (PickerAdapter) petsGallery.getAdapter();
          adapter.notifyDataSetChanged();
        }
      }
    });
    // Size the gallery children relative to the screen width.
    Display currentDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
    // Each gallery child gets a fixed width; a 720 px wide screen gives 160 px per child.
    petsGallery.setChildWidth((int)(currentDisplay.getWidth()/4.5));
    doneButton = (ImageButton) findViewById(R.id.doneButton);
    
    petsGallery.setAdapter(new PickerAdapter(this, petsInGallery));
  }
  
  @Override
  protected void presentTutorial(TutorialTrack track, Object param) {
    super.presentTutorial(track, param);
    // At the pick step, a team that already has a pet skips ahead to the did-pick step; otherwise
    // an arrow points at the first gallery child. At the did-pick step the arrow points at the
    // done button.
    int step = track.getStep(this);
    hideArrow();  // Clear any arrow from a previous step.
    if (step == TutorialTrack.kPickMonsterTutorialStep) {
      if (pickedPets.getChildCount() > 0) {
        track.setStep(this, TutorialTrack.kDidPickMonsterStep);
      } else if (petsGallery.getChildAt(0) != null) {
        justArrow(petsGallery.getChildAt(0), true, false);
      }
    } else if (step == TutorialTrack.kDidPickMonsterStep) {
      this.showArrow(findViewById(R.id.doneButton), false, true);
    }
  }
  /**
   * Determine whether to allow the users to click "done" when editing their team.
   */
  protected void checkTeamSize() {
    // The done button stops responding while no pets are picked.
    if (pickedPets.getChildCount() ==  0) {
      doneButton.setClickable(false);
    } else {
      doneButton.setClickable(true);
    }
  }
  
  /**
   * Construct a small "card" containing some information on the Pet.
   * Set the appropriate callbacks to affect the selection, and construct the appropriate layout
   * arguments for display as a LinearLayout child.
   * @param pet The pet to represent.
   * @return The PetInfoCard that can be added to the screen.
   */
  protected PetInfoCard makePickedCard(final Pet pet) {
    PetInfoCard t = new PetInfoCard(PetPickerActivity.this);
    t.setPet(pet);
    t.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        pickedPets.removeView(v);
        // A returned pet goes to the front of the gallery, out of sort order until the next
        // rebuild.
        petsInGallery.add(0 , pet);
        // Unpicking rewinds the tutorial to the pick step, but only if the track has not moved
        // past the did-pick step.
        if (mainTutorial.getStep(PetPickerActivity.this) <= TutorialTrack.kDidPickMonsterStep) 
          mainTutorial.setStep(PetPickerActivity.this, TutorialTrack.kPickMonsterTutorialStep);
        
        checkTeamSize();
        PickerAdapter adapter = (PickerAdapter) petsGallery.getAdapter();
        adapter.notifyDataSetChanged();
      }
    });
    // Zero width with weight 1 shares the row equally among the picked cards.
    t.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.FILL_PARENT, 1));
    return t;
  }
  
  public void saveTeam(View v) {
    
    ViewGroup pickedPets = (ViewGroup) findViewById(R.id.pickedPets);
    Trainer trainer = GameService.getUserTrainer();
    List<Integer> pets = new ArrayList<Integer>(pickedPets.getChildCount());
    // SparseBooleanArray.get returns false for any id not put in, which drives the membership
    // check below.
    SparseBooleanArray pickedPetIds = new SparseBooleanArray(3);
    for (int i=0; i<pickedPets.getChildCount(); i++) {
      PetInfoCard petContainer = (PetInfoCard) pickedPets.getChildAt(i);
      pets.add(petContainer.getPet().id);
      pickedPetIds.put(petContainer.getPet().id, true);
    }
    
    boolean didChangePets = false;
    // Order is ignored: with active [4,7] and picked [7,4], the counts match and both ids are
    // present, so nothing is sent. With picked [4,9], id 7 is missing, so the team counts as
    // changed.
    if (pickedPets.getChildCount() != trainer.active_team_ids.size()) {
      didChangePets = true;
    } else {
      for (int i=0; i<trainer.active_team_ids.size(); i++) {
        if (!pickedPetIds.get(trainer.active_team_ids.get(i))) {
          didChangePets = true;
        }
      }
    }
    if (didChangePets) {
      showLoading();
      Bundle data = new Bundle();
      JSONArray jsonArray = new JSONArray();
      ArrayList<String> petIds = new ArrayList<String>();
      for (Integer petId : pets) {
        jsonArray.put(petId.intValue());
        petIds.add(String.valueOf(petId));
      }
      // The ids are sent as strings under "pet_ids".
      data.putStringArrayList("pet_ids", petIds);
      
      try {
        gameInterface.updateActiveTeam(data, new IGameInterfaceResult.Stub() {
          @Override
          public void success(Bundle stuff) throws RemoteException {
            // On success the caller gets RESULT_OK and the picker closes.
            setResult(RESULT_OK);
            finish();
          }
        });
      } catch (RemoteException e) {
        e.printStackTrace();
        // If the call cannot be made, the spinner is hidden and the picker stays open.
        hideLoading();
      }
    } else {
      // RESULT_CANCELED tells the caller that no update was sent.
      setResult(RESULT_CANCELED);
      finish();
    }
  }

  @Override
  protected void setBackgroundImage() {
    super.setBackgroundImage();
    getBackground().setImageResource(R.drawable.luna_woods);
  }
  
  /* 
   * While shown, observe the main tutorial track; stop observing it when hidden.
   */
  @Override
  protected void onResume() {
    super.onResume();
    mainTutorial.addObserver(this);
  }

  @Override
  protected void onPause() {
    super.onPause();
    mainTutorial.deleteObserver(this);
  }
  
  @Override
  public void onDestroy() {
    super.onDestroy();
    // Dropping the listener and adapter releases their references to this activity.
    pickedPets.removeAllViews();
    petsGallery.setOnItemClickListener(null);
    petsGallery.setAdapter(null);
  }
}
