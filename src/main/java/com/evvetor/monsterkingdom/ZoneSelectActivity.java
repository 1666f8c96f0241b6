/*
 * Lets the player pick a zone from a horizontal pager of zone cards and returns the chosen zone id
 * to the calling activity as its result. Zones and the trainer's owned breed ids load only in
 * onUserTrainerReady; the adapter is then notified and the pager jumps to the zone id passed in.
 * Each page is a fragment that receives its Zone through arguments and reads owned breeds from a
 * static field, so that field must be set before pages are built. The background image follows the
 * selected page.
 */
package com.evvetor.monsterkingdom;

import android.app.Activity;
import android.content.Intent;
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

import com.evvetor.monsterkingdom.models.Model;
import com.evvetor.monsterkingdom.models.TrainerZone;
import com.evvetor.monsterkingdom.models.Zone;
import com.evvetor.monsterkingdom.network.GameService;
import com.evvetor.monsterkingdom.util.MonsterKingdomIntent;
import com.evvetor.monsterkingdom.view.ZoneView;
import com.evvetor.util.ZLog;
import com.evvetor.views.PagerContainer;

import java.util.ArrayList;
import java.util.Set;

public class ZoneSelectActivity extends BaseActivity
{
	/**
	 * Empty until loaded, so the pager shows no pages before then.
	 */
	private ArrayList<Zone> zones = new ArrayList<Zone>();
	protected ViewPager pager;
	protected PagerContainer pagerContainer;
	/**
	 * One-based; the page index is zoneId - 1, so zone 3 is page 2.
	 */
	protected int zoneId = 1;
	/**
	 * Static so the static fragment class can read it; null until the first load.
	 */
	private static Set<Integer> ownedBreeds = null;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.zones);

		this.pagerContainer = (PagerContainer) findViewById(R.id.pagerContainer);
		this.pager = this.pagerContainer.getViewPager();
		this.pager.setAdapter(new ZoneSelectAdapter(getSupportFragmentManager()));

		this.pager.setOnPageChangeListener(pagerContainer.new onPageChangeListener()
		{
			@Override
			public void onPageSelected(int position)
			{
				super.onPageSelected(position);

				// The position indexes zones directly, so the background shows the selected zone's
				// large image.
				ZoneSelectActivity.this.getBackground().setImageDrawable
					(ZoneSelectActivity.this.zones.get(position).getLargeImage(ZoneSelectActivity.this));
			}
		});
		
		Display display = ((WindowManager) getSystemService(Activity.WINDOW_SERVICE)).getDefaultDisplay();
		FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) pager.getLayoutParams();
		// Pager is half the screen wide and, with clipping off and two offscreen pages kept,
		// neighbouring cards show on each side; a 1080 px display gives a 540 px pager and a 36 px
		// margin.
		layoutParams.width = display.getWidth() / 2;

		pager.setOffscreenPageLimit(2);
		pager.setPageMargin(display.getWidth() / 30);
		pager.setClipChildren(false);

		// Defaults to 1 when no "zone_id" extra is given.
		this.zoneId = this.getIntent().getIntExtra("zone_id", 1);
	}

	@Override
	protected void onUserTrainerReady() throws RemoteException
	{
		super.onUserTrainerReady();

		showLoading();

		gameInterface.loadTrainerZones(new UIGIResult()
		{
			@Override
			protected void successOnUiThread(Bundle results)
			{
				ZoneSelectActivity.this.hideLoading();
				ZoneSelectActivity.this.zones = Model.allContent(ZoneSelectActivity.this,
						Zone.class);
				// Set before notifyDataSetChanged so the fragments created next see the owned
				// breeds.
				ZoneSelectActivity.ownedBreeds = GameService.getUserTrainer().getOwnedBreedIds();
				ZoneSelectActivity.this.pager.getAdapter().notifyDataSetChanged();
				// Page index is zoneId - 1, so this relies on zones being ordered by id starting
				// at 1.
				ZoneSelectActivity.this.pager.setCurrentItem(ZoneSelectActivity.this.zoneId - 1);
			}
		});
	}

	protected class ZoneSelectAdapter extends FragmentPagerAdapter
	{

		public ZoneSelectAdapter(FragmentManager fm)
		{
			super(fm);
		}

		@Override
		public Fragment getItem(int position)
		{
			return ZoneViewFragment.newInstance(ZoneSelectActivity.this.zones.get(position));
		}

		@Override
		public int getCount()
		{
			return ZoneSelectActivity.this.zones.size();
		}

	}

	public static class ZoneViewFragment extends Fragment
	{
		public Zone zone;

		/**
		 * The zone travels as a serializable argument, so the framework can rebuild the fragment
		 * with it.
		 */
		static ZoneViewFragment newInstance(Zone zone)
		{
			ZoneViewFragment zoneFragment = new ZoneViewFragment();
			Bundle args = new Bundle();
			args.putSerializable("zone", zone);
			zoneFragment.setArguments(args);
			return zoneFragment;
		}
		
		@Override
		public void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);

			this.zone = (Zone) getArguments().getSerializable("zone");
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
		{
			ZLog.e(this, String.format("Create view for zone %s", this.zone.name));
			ZoneView zoneView = new ZoneView(this.getActivity());
			zoneView.setZone(this.zone);
			zoneView.setTrainerZone(TrainerZone.getByZoneId(this.zone.id));
			zoneView.setOwnedBreedIds(ZoneSelectActivity.ownedBreeds);
			zoneView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Clicks on locked zones are ignored; otherwise RESULT_OK with "zone_id" goes
					// back and the activity finishes.
					if (!zone.isLocked(GameService.getUserTrainer()))
					{
						Intent zoneSelectedIntent = new MonsterKingdomIntent();
						zoneSelectedIntent.putExtra("zone_id", zone.id);
						getActivity().setResult(Activity.RESULT_OK, zoneSelectedIntent);
						getActivity().finish();
					}
				}
			});
			
			return zoneView;
		}
	}

	@Override
	protected void setBackgroundImage()
	{
		super.setBackgroundImage();

		// Classroom image is the background until a page is selected.
		this.getBackground().setImageResource(R.drawable.classroom);
	}
}
