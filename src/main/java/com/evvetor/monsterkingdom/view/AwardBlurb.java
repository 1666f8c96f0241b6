/*
 * Dialog that shows one award's name, description, image and completion progress. The caller
 * passes the Award and a progress fraction in the arguments Bundle under AWARD and PROGRESS, and
 * onCreateView reads both before filling the views.
 */
package com.evvetor.monsterkingdom.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.evvetor.monsterkingdom.BaseActivity;
import com.evvetor.monsterkingdom.R;
import com.evvetor.monsterkingdom.models.Award;
import com.evvetor.util.ZUtils;
import com.evvetor.views.AutoResizeTextView;
import com.evvetor.views.RoundedProgressBar;

public class AwardBlurb extends ZDialog {

	public static final String TAG = "AwardBlurb";
	public static final String AWARD = "award";
	public static final String PROGRESS = "progress";

	Award award;
	/**
	 * Completion as a fraction; 1.0 is shown as 100%.
	 */
	float progress;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater
				.inflate(R.layout.award_blurb, container, false);

		// The arguments must be set and must hold a serialized Award under AWARD; PROGRESS falls
		// back to 0 when absent.
		Bundle args = getArguments();
		award = (Award) args.getSerializable(AWARD);
		progress = args.getFloat(PROGRESS);
		
		((AutoResizeTextView) view.findViewById(R.id.awardName)).setText(award.name);
		((AutoResizeTextView) view.findViewById(R.id.awardName)).setTypeface(BaseActivity.markerFelt);
		((AutoResizeTextView) view.findViewById(R.id.awardDescription)).setText(award.description);
		((AutoResizeTextView) view.findViewById(R.id.awardDescription)).setTypeface(BaseActivity.typewriter);
		((ImageView) view.findViewById(R.id.awardImage)).setImageDrawable(ZUtils.getDrawableByName(getActivity(), "award_" + award.id));
	
		((RoundedProgressBar) view.findViewById(R.id.progress)).setPercentage(progress);
		((AutoResizeTextView) view.findViewById(R.id.progressText)).setText(String.format("%d%% complete", (int)(progress * 100)));
		
		return view;
	}

}
