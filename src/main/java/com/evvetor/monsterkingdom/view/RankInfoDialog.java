/*
 * Dialog showing one rank. The rank is passed as a Serializable argument under RANK. onCreateView
 * inflates the layout and hands it to showRank, which fills in the title, name, description and
 * large image and sets their fonts. RankUpDialog reuses showRank with its own layout and title.
 */
package com.evvetor.monsterkingdom.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvetor.monsterkingdom.BaseActivity;
import com.evvetor.monsterkingdom.R;
import com.evvetor.monsterkingdom.models.Rank;

public class RankInfoDialog extends ZDialog {

	public static final String TAG = "RankInfoDialog";
	public static final String RANK = "rank";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.rank_info_dialog, container, false);

		// The caller must store a Rank under RANK before the dialog is shown. If it is missing,
		// rank is null and the next line throws on rank.rating.
		Rank rank = (Rank) getArguments().getSerializable(RANK);
		// For a rank whose rating is 120, the title reads "120+ rating".
		showRank(view, rank, String.format("%d+ rating", rank.rating));

		return view;
	}

	/**
	 * Package-private so that RankUpDialog can share it. The view must contain rankTitle,
	 * rankName, rankDescription and rankImage, and the fonts come from BaseActivity's static
	 * fields.
	 */
	static void showRank(View view, Rank rank, String title) {
		TextView rankTitle = (TextView) view.findViewById(R.id.rankTitle);
		rankTitle.setText(title);
		rankTitle.setTypeface(BaseActivity.markerFelt);
		TextView rankName = (TextView) view.findViewById(R.id.rankName);
		rankName.setText(rank.name);
		rankName.setTypeface(BaseActivity.markerFelt);
		TextView rankDescription = (TextView) view.findViewById(R.id.rankDescription);
		rankDescription.setText(rank.description);
		rankDescription.setTypeface(BaseActivity.typewriter);
		((ImageView) view.findViewById(R.id.rankImage)).setImageDrawable(rank.getLargeImage(view.getContext()));
	}
}
