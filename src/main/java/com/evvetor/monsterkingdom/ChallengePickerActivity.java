/*
 * Shows the challenges as pages in a pager inside a PagerContainer and opens
 * ChallengeTasksActivity for the challenge on the current page. onCreate loads the challenge list,
 * sizes the pager and wires the page listener and the lets-go button. The adapter is attached only
 * in onUserTrainerReady, after the trainer's zones finish loading. The list, the adapter, the
 * listener and the button all index challenges by pager position.
 */
package com.evvetor.monsterkingdom;

import android.content.Context;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.evvetor.monsterkingdom.models.Challenge;
import com.evvetor.monsterkingdom.models.Model;
import com.evvetor.monsterkingdom.network.GameService;
import com.evvetor.monsterkingdom.util.MonsterKingdomIntent;
import com.evvetor.monsterkingdom.view.ChallengeView;
import com.evvetor.views.PagerContainer;
import com.evvetor.views.ZImageButton;

import java.util.List;

public class ChallengePickerActivity extends StatusBarActivity{


	/**
	 * Filled once in onCreate and read by position everywhere, so pager page N always shows
	 * challenges.get(N).
	 */
	protected List<Challenge> challenges;
	protected ViewPager pager;
	protected PagerContainer pagerContainer;


	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.challenge_picker);

		pagerContainer = (PagerContainer)findViewById(R.id.pagerContainer);
		pager = pagerContainer.getViewPager();

		this.challenges = Model.allContent(this, Challenge.class);

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)pager.getLayoutParams();
		// The pager takes half the screen width so neighbouring pages peek in. For example, a 1280
		// px wide display gives a 640 px pager with a 128 px margin between pages.
		params.width = display.getWidth()/2;

		pager.setOffscreenPageLimit(2);
		pager.setPageMargin(display.getWidth()/10);
		// With child clipping off, neighbouring pages can draw outside the pager's narrowed
		// bounds. The offscreen limit of 2 keeps two pages alive on each side.
		pager.setClipChildren(false);

		pager.setOnPageChangeListener(pagerContainer.new onPageChangeListener(){
			// Runs the container's own handler first, then makes the button clickable only when
			// the selected challenge is not locked for the current user trainer.
			@Override
			public void onPageSelected(int position) {
				super.onPageSelected(position);
				Challenge challenge = challenges.get(position);
				ZImageButton letsGoButton = (ZImageButton)findViewById(R.id.letsgo);
				letsGoButton.setClickable(!challenge.isLocked(GameService.getUserTrainer()));
			}
		});

		findViewById(R.id.letsgo).setOnClickListener(new View.OnClickListener() {

			public void onClick(View view) {
				final Bundle params = new Bundle();
				// The challenge id is sent under the key zone_id, which ChallengeTasksActivity
				// reads back to look the challenge up.
				params.putInt("zone_id", challenges.get(pager.getCurrentItem()).id);
				MonsterKingdomIntent intent = new MonsterKingdomIntent(ChallengePickerActivity.this, ChallengeTasksActivity.class);
				intent.putExtras(params);
				startActivity(intent);
			}
		});

	}

	/**
	 * The adapter is attached only after loadTrainerZones succeeds, so the pager stays empty until
	 * then while the loading indicator is shown.
	 */
	@Override
	public void onUserTrainerReady() throws RemoteException {
		super.onUserTrainerReady();
		showLoading();
		gameInterface.loadTrainerZones(new UIGIResult(){

			@Override
			protected void successOnUiThread(Bundle result) {
				hideLoading();
				ChallengeAdapter adapter = new ChallengeAdapter(getSupportFragmentManager());				
				pager.setAdapter(adapter);
			}

		});
	}

	protected class ChallengeAdapter extends FragmentPagerAdapter{

        public ChallengeAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return ChallengeFragment.newInstance(challenges.get(position));
        }

        @Override
        public int getCount() {
            return challenges.size();
        }

    }

    /**
     * Static with a public no-argument constructor so the fragment manager can recreate it. The
     * challenge travels as a Serializable in the arguments Bundle and is read back in onCreate, so
     * it survives recreation.
     */
    protected static class ChallengeFragment extends Fragment {
        public Challenge challenge;

        public ChallengeFragment() {}

        static ChallengeFragment newInstance(Challenge challenge) {
            ChallengeFragment challengeFragment = new ChallengeFragment();

            Bundle args = new Bundle();
            args.putSerializable("challenge", challenge);
            challengeFragment.setArguments(args);

            return challengeFragment;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            challenge = (Challenge) getArguments().getSerializable("challenge");
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {


            return new ChallengeView(getActivity()).withChallengeAndTrainerZone(this.challenge);
        }
    }
	

}
