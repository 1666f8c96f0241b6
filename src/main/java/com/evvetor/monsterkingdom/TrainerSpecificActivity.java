/*
 * Base for screens that show one trainer, and builds the intents that open them. The trainer comes
 * from the intent extras: an id looked up through Model, or a serialized Trainer object. With
 * neither extra, the screen uses the logged-in user's trainer. The two intentForTrainer overloads
 * write those two extras, and ForwardListener wraps them as a click handler.
 */
package com.evvetor.monsterkingdom;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.evvetor.monsterkingdom.models.Model;
import com.evvetor.monsterkingdom.models.Trainer;
import com.evvetor.monsterkingdom.network.GameService;
import com.evvetor.monsterkingdom.util.MonsterKingdomIntent;

import java.util.Date;

public class TrainerSpecificActivity extends BaseActivity {
	public static final String TRAINER_ID = "trainerId";
	public static final String TRAINER = "trainer";
	protected int trainerId;
	protected Trainer trainer;
	protected Date profileLoaded;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle bundle = getIntent().getExtras();
		// The id extra is checked first, so an intent carrying both keys loads by id.
		if (bundle != null && bundle.containsKey(TRAINER_ID)) {
			trainer = Model.load(Trainer.class, bundle.getInt(TRAINER_ID));
			trainerId = bundle.getInt(TRAINER_ID);
		} else if (bundle != null && bundle.containsKey(TRAINER)) {
			trainer = (Trainer) bundle.getSerializable(TRAINER);
			trainerId = trainer.id;
		} else {
			// With no extras, the screen shows the user's own trainer.
			trainer = GameService.getUserTrainer();
			trainerId = trainer.id;
		}
	}
	
	/**
	 * Pairs with the TRAINER_ID branch of onCreate, which loads the trainer by id.
	 */
	public static MonsterKingdomIntent intentForTrainer(
			Context from,
			Class<? extends TrainerSpecificActivity> to,
			int trainerId) {
		MonsterKingdomIntent intent = new MonsterKingdomIntent(from, to);
		Bundle bundle = new Bundle();
		bundle.putInt(TRAINER_ID, trainerId);
		intent.putExtras(bundle);
		return intent;
	}

	/**
	 * Pairs with the TRAINER branch of onCreate; the trainer is stored as a Serializable.
	 */
	public static MonsterKingdomIntent intentForTrainer(
			Context from,
			Class<? extends TrainerSpecificActivity> to,
			Trainer trainer) {
		MonsterKingdomIntent intent = new MonsterKingdomIntent(from, to);
		Bundle bundle = new Bundle();
		bundle.putSerializable(TRAINER, trainer);
		intent.putExtras(bundle);
		return intent;
	}

	/**
	 * Click handler that opens a trainer screen, using either a trainer id or a Trainer object.
	 */
	public static class ForwardListener implements View.OnClickListener {
		private Activity from;
		private Class<? extends TrainerSpecificActivity> to;
		int trainerId = 0;
		Trainer trainer = null;

		public ForwardListener(Activity from) {
			this.from = from;
		}

		public ForwardListener(Activity from, Class<? extends TrainerSpecificActivity> to, int trainerId) {
			this.from = from;
			this.to = to;
			this.trainerId = trainerId;
		}

		public ForwardListener(Activity from, Class<? extends TrainerSpecificActivity> to, Trainer trainer) {
			this.from = from;
			this.to = to;
			this.trainer = trainer;
		}

		@Override
		public void onClick(View v) {
			MonsterKingdomIntent intent = null;
			// A positive id takes precedence over the Trainer object; trainerId starts at 0, so
			// only the id constructor gets this branch.
			if (trainerId > 0) {
				intent = TrainerSpecificActivity.intentForTrainer(from, to, trainerId);
			} else if (trainer != null) {
				intent = TrainerSpecificActivity.intentForTrainer(from, to, trainer);
			}

			from.startActivity(intent);
		}
	}


}
