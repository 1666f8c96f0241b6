/*
 * Shows a trainer's awards on a screen with four tabs: unlocked awards, monsters found, monsters
 * mastered and arena season awards. Once the trainer is ready, onUserTrainerReady asks
 * gameInterface to load that trainer's awards, then reads the stored TrainerAward and fills each
 * tab's list of LazyView factories and its completed count, without building any views yet.
 * Pressing a tab empties the single shared table, builds that tab's cells into rows of numCols,
 * marks it as current and updates the shared progress bar and text. onCreate must bind the table
 * and every tab's button and light before any press, and the awards tab is pressed first when
 * loading succeeds.
 */
package com.evvetor.monsterkingdom;

import android.os.Bundle;
import android.os.RemoteException;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.evvetor.monsterkingdom.models.Award;
import com.evvetor.monsterkingdom.models.Model;
import com.evvetor.monsterkingdom.models.TrainerAward;
import com.evvetor.monsterkingdom.view.AwardBlurb;
import com.evvetor.util.ZUtils;
import com.evvetor.views.AutoResizeTextView;
import com.evvetor.views.ButtonWithAutohighlight;
import com.evvetor.views.DarkenOnTouch;
import com.evvetor.views.RoundedProgressBar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class AwardsActivity extends TrainerSpecificActivity {

        /**
         * One tab: its button, its indicator light, the factories for its cells and how many of
         * them count as completed. Every tab draws into the same table field, and current points
         * at the one on screen.
         */
        private class Tab {

                ButtonWithAutohighlight tabButton;
                ImageView activeLight;
                ArrayList<LazyView> views = new ArrayList<LazyView>();
                /**
                 * Suffix of the progress text, as in "3 / 10 awards unlocked"; the only
                 * constructor always replaces this initial value.
                 */
                private String text = "awards unlocked";

                public Tab(String tabText) {
                        text = tabText;
                }

                /**
                 * Grid tabs lay the table out vertically; ArenaTab overrides this to lay its cards
                 * out horizontally.
                 */
                protected void setupTable() {
                        table.setOrientation(TableLayout.VERTICAL);
                }

                /**
                 * Orientation is set at once, but the rebuild is posted only when this tab is not
                 * already current, so pressing the active tab again leaves its cells as they are.
                 * When called on the UI thread, as from a click or the load callback,
                 * runOnUiThread runs the rebuild immediately.
                 */
                public void press() {
                        System.gc();
                        setupTable();
                        if (current != this)
                                runOnUiThread(new Runnable() {
                                        public void run() {

                                                // remove all views
                                                showLoading();
                                                // Each child is cast to ViewGroup, which holds
                                                // because only TableRows are added to the table
                                                // below; each row is emptied before the rows
                                                // themselves are removed.
                                                for (int i = 0; i < table.getChildCount(); i++) {
                                                        ((ViewGroup) table.getChildAt(i)).removeAllViews();
                                                }
                                                table.removeAllViews();

                                                // current is null on the very first press, so there
                                                // is no previous tab to dim.
                                                if (current != null) {
                                                        current.tabButton.setImageResource(R.drawable.tabinactive_middle);
                                                        current.activeLight.setImageResource(R.drawable.tablight_dim);
                                                }

                                                // Ceiling division: 13 cells with 6 columns gives
                                                // (13 + 5) / 6 = 3 rows, the last holding one cell;
                                                // an empty tab gives 0 rows.
                                                int numRows = (views.size() + numCols - 1) / numCols;

                                                for (int i = 0; i < numRows; i++) {
                                                        TableRow row = new TableRow(AwardsActivity.this);

                                                        for (int j = 0; j < numCols; j++) {
                                                                // Row-major index; indexes past the end are skipped,
                                                                // so only the last row can be short.
                                                                int index = numCols * i + j;
                                                                if (index < views.size())
                                                                        row.addView(views.get(index).makeView());
                                                        }

                                                        table.addView(row);
                                                }

                                                table.invalidate();

                                                tabButton.setImageResource(R.drawable.tabactive_middle);
                                                activeLight.setImageResource(R.drawable.tablight_lit);
                                                // current changes only here, after the rebuild, so
                                                // the check in press compares against the tab last
                                                // drawn.
                                                current = Tab.this;
                                                hideLoading();

                                                RoundedProgressBar bar = (RoundedProgressBar) findViewById(R.id.awardTabProgress);
                                                TextView bartxt = (TextView) findViewById(R.id.awardTabProgressText);

                                                bar.setVisibility(View.VISIBLE);
                                                bartxt.setVisibility(View.VISIBLE);

                                                // The counts come from this tab, e.g. 4 found of 12
                                                // breeds gives "4 / 12 monsters found".
                                                bartxt.setText(String.format("%d / %d " + text, numCompleted, views.size()));

                                                // An empty tab would divide by zero, so it shows an
                                                // empty bar; 4 of 12 gives a fraction of about 0.33.
                                                if (views.size() > 0) {
                                                        bar.setPercentage(((float) numCompleted / views.size()));
                                                } else {
                                                        bar.setPercentage(0f);
                                                }
                                        }
                                });
                }

                /**
                 * The press happens only while the button reports itself clickable, so making it
                 * unclickable blocks switching to this tab.
                 */
                public void setOnClick() {
                        tabButton.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                        if (v.isClickable())
                                                press();
                                }
                        });
                }

                /**
                 * Filled in by onUserTrainerReady before the first press and read when the
                 * progress text is drawn.
                 */
                public int numCompleted = 0;
        }

        /**
         * Tab for arena season cards: they run in a horizontal line and the progress bar and text
         * are hidden.
         */
        private class ArenaTab extends Tab {

                public ArenaTab() {
                        super("awards unlocked");
                }

                @Override
                protected void setupTable() {
                        table.setOrientation(TableLayout.HORIZONTAL);
                }

                @Override
                public void press() {
                        // When called on the UI thread the rebuild, which makes the bar visible,
                        // has already run inside super.press, so hiding it afterwards wins; if
                        // this tab is already current nothing is rebuilt and the bar stays hidden.
                        super.press();
                        RoundedProgressBar bar = (RoundedProgressBar) findViewById(R.id.awardTabProgress);
                        TextView bartxt = (TextView) findViewById(R.id.awardTabProgressText);

                        bar.setVisibility(View.INVISIBLE);
                        bartxt.setVisibility(View.INVISIBLE);
                }

        }

        /**
         * Defers creating a cell until its tab is pressed; each call must return a new view, since
         * every press adds the result to a fresh row.
         */
        private interface LazyView {
                View makeView();
        }

        /**
         * Cells per table row; the screen width is also divided by it to get the cell size.
         */
        int numCols = 6;
        /**
         * Edge in pixels of a square grid cell, e.g. a 720 px wide display gives 720 / 6 = 120.
         */
        int size;
        /**
         * One layout params object shared by every cell that tableCell creates.
         */
        ViewGroup.LayoutParams allAwardsSize;

        TableLayout table;

        /**
         * The tab now drawn in the table; null until the first press.
         */
        Tab current;
        Tab awards = new Tab("awards unlocked");
        Tab found = new Tab("monsters found");
        Tab mastered = new Tab("monsters mastered");
        Tab arena = new ArenaTab();

        @Override
        public void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);

                setContentView(R.layout.awards);
                table = (TableLayout) findViewById(R.id.tableLayout1);
                // Integer division drops the remainder, so a 725 px display still gives 120 px
                // cells.
                size = (getWindowManager().getDefaultDisplay().getWidth() / numCols);

                allAwardsSize = new TableRow.LayoutParams(size, size);

                TextView title = (TextView) findViewById(R.id.textView1);
                title.setTypeface(markerFelt);
                // Without a trainer the title keeps the text from the layout.
                if (trainer != null) {
                        title.setText(trainer.username + "'s Awards");
                }

                TextView bartxt = (TextView) findViewById(R.id.awardTabProgressText);
                bartxt.setTypeface(markerFelt);
                // Shadow offset 2 px down and right in black at alpha 0x7f, about half opacity.
                bartxt.setShadowLayer(2, 2, 2, 0x7f000000);

                // The buttons and lights are bound here because press and setOnClick dereference
                // them; they must be set before the listeners below.
                awards.tabButton = (ButtonWithAutohighlight) findViewById(R.id.awardsTab);
                awards.activeLight = (ImageView) findViewById(R.id.tabLight1);
                found.tabButton = (ButtonWithAutohighlight) findViewById(R.id.foundTab);
                found.activeLight = (ImageView) findViewById(R.id.tabLight2);
                mastered.tabButton = (ButtonWithAutohighlight) findViewById(R.id.masteredTab);
                mastered.activeLight = (ImageView) findViewById(R.id.tabLight3);
                arena.tabButton = (ButtonWithAutohighlight) findViewById(R.id.arenaTab);
                arena.activeLight = (ImageView) findViewById(R.id.tabLight4);

                final AutoResizeTextView masteredText = (AutoResizeTextView) findViewById(R.id.masteredText);
                // The mastered label is sized first; after the posted layout pass its pixel size
                // is copied to the other three labels so all four match before any is shown.
                // COMPLEX_UNIT_PX is used because getTextSize returns pixels.
                masteredText.resizeText();
                masteredText.post(new Runnable() {
                        public void run() {
                                AutoResizeTextView awardsText = (AutoResizeTextView) findViewById(R.id.awardsText);
                                AutoResizeTextView foundText = (AutoResizeTextView) findViewById(R.id.foundText);
                                AutoResizeTextView arenaText = (AutoResizeTextView) findViewById(R.id.arenaText);
                                awardsText.setTextSize(TypedValue.COMPLEX_UNIT_PX, masteredText.getTextSize());
                                foundText.setTextSize(TypedValue.COMPLEX_UNIT_PX, masteredText.getTextSize());
                                arenaText.setTextSize(TypedValue.COMPLEX_UNIT_PX, masteredText.getTextSize());
                                masteredText.setVisibility(View.VISIBLE);
                                awardsText.setVisibility(View.VISIBLE);
                                foundText.setVisibility(View.VISIBLE);
                                arenaText.setVisibility(View.VISIBLE);
                        }
                });

                // Listeners are attached last, after every tab's views are bound.
                awards.setOnClick();
                found.setOnClick();
                mastered.setOnClick();
                arena.setOnClick();
        }

        /**
         * New frame for one grid cell, size by size pixels through the shared params.
         */
        private FrameLayout tableCell() {
                FrameLayout f = new FrameLayout(this);
                f.setLayoutParams(allAwardsSize);
                return f;
        }

        /**
         * Looks up the drawable named "pet_" plus the given suffix, such as "pet_12_1"; its 8 px
         * margin keeps it inside the 4 px margin of the frame background.
         */
        private ImageView makePetAward(String petID) {
                ImageView r = new ImageView(this);
                r.setImageDrawable(ZUtils.getDrawableByName(this, "pet_" + petID));
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                lp.gravity = Gravity.CENTER;
                lp.setMargins(8, 8, 8, 8);
                r.setLayoutParams(lp);

                return r;
        }

        /**
         * Adds the frame background to the cell first, so the pet image added afterwards draws
         * over it, and returns it so the caller can fade it.
         */
        ImageView petBG(FrameLayout frame) {
                ImageView frameBG = new ImageView(this);
                frameBG.setImageResource(R.drawable.masteredframe);
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                lp.gravity = Gravity.CENTER;
                lp.setMargins(4, 4, 4, 4);
                frameBG.setLayoutParams(lp);
                frame.addView(frameBG);
                return frameBG;
        }

        @Override
        protected void onUserTrainerReady() throws RemoteException {
                super.onUserTrainerReady();

                showLoading();
                final int id = trainer.id;

                gameInterface.loadTrainerAwards(id, new UIGIResult() {
                        @SuppressWarnings("synthetic-access")
                        @Override
                        protected void successOnUiThread(Bundle result) {
                                hideLoading();

                                // Reads the TrainerAward for this trainer id once the load has
                                // succeeded.
                                TrainerAward awardStuff = Model.load(TrainerAward.class, id);

                                @SuppressWarnings("hiding")
                                int numCompleted = 0;

                                // Copying into a TreeMap walks award ids in ascending order, so
                                // the grid order does not depend on the stored map. Each value
                                // holds progress then goal, and integer division rounds down, e.g.
                                // 3 of 8 gives 300 / 8 = 37.
                                for (Map.Entry<Integer, ArrayList<Integer>> e : new TreeMap<Integer, ArrayList<Integer>>(awardStuff.idToPercentage).entrySet()) {
                                        // Award id for this entry; it shadows the trainer id
                                        // captured above.
                                        final int id = e.getKey();
                                        final int percentage = (e.getValue().get(0) * 100) / e.getValue().get(1);

                                        final Award award = Model.find(AwardsActivity.this, Award.class, id);

                                        // Hidden awards are neither counted nor shown, so they do
                                        // not change the total either.
                                        if (award.hidden) {
                                                continue;
                                        }

                                        if (percentage >= 100) {
                                                numCompleted++;
                                        }

                                        // The factory captures id, percentage and award, so a cell
                                        // built later still shows the values from this load.
                                        awards.views.add(new LazyView() {
                                                @SuppressWarnings("synthetic-access")
                                                public View makeView() {
                                                        ImageView v = new ImageView(AwardsActivity.this);
                                                        v.setImageDrawable(ZUtils.getDrawableByName(AwardsActivity.this, "award_" + id));
                                                        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                                                        lp.gravity = Gravity.CENTER;
                                                        lp.setMargins(4, 4, 4, 4);
                                                        v.setLayoutParams(lp);
                                                        v.setOnTouchListener(new DarkenOnTouch(v.getDrawable()));
                                                        // Tapping opens an AwardBlurb popup with the award
                                                        // and its progress as a fraction, e.g. 37 percent as
                                                        // 0.37, tagged "blurb" plus the award id.
                                                        v.setOnClickListener(new View.OnClickListener() {
                                                                public void onClick(View v) {
                                                                        AwardBlurb blurb = new AwardBlurb();
                                                                        Bundle arguments = new Bundle();
                                                                        arguments.putSerializable("award", award);
                                                                        arguments.putFloat("progress", percentage / 100f);
                                                                        blurb.setArguments(arguments);
                                                                        addPopup(blurb, "blurb" + award.id);
                                                                }
                                                        });

                                                        FrameLayout frame = tableCell();
                                                        frame.addView(v);

                                                        // An unfinished award is drawn at alpha 127 of 255,
                                                        // about half; the percent label is added only above
                                                        // zero, so at 0 percent it is just the faded icon.
                                                        if (percentage < 100) {
                                                                v.setAlpha(127);

                                                                if (percentage > 0) {
                                                                        TextView text = new TextView(AwardsActivity.this);
                                                                        text.setText(percentage + "%");
                                                                        FrameLayout.LayoutParams lp1 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                                                                        lp1.gravity = Gravity.CENTER;
                                                                        text.setLayoutParams(lp1);
                                                                        // Size 30 in the default unit, scaled pixels.
                                                                        text.setTextSize(30);
                                                                        text.setTypeface(markerFelt);
                                                                        frame.addView(text);
                                                                }
                                                        }

                                                        return frame;
                                                }
                                        });
                                }

                                // Set after the loop so the tab sees the final count.
                                awards.numCompleted = numCompleted;

                                int numFound = 0;
                                int numMastered = 0;

                                // Each value holds found then mastered; the TreeMap sorts by breed
                                // id. Every breed adds one cell to both the found and the mastered
                                // tabs, so the two always have the same total.
                                for (Map.Entry<Integer, ArrayList<Boolean>> e : new TreeMap<Integer, ArrayList<Boolean>>(awardStuff.idToCollectedMastered).entrySet()) {
                                        final int breedId = e.getKey();
                                        final boolean didFind = e.getValue().get(0);
                                        final boolean didMaster = e.getValue().get(1);

                                        if (didFind) {
                                                numFound++;
                                        }
                                        if (didMaster) {
                                                numMastered++;
                                        }

                                        found.views.add(new LazyView() {
                                                public View makeView() {
                                                        FrameLayout babyFrame = tableCell();
                                                        ImageView babyBG = petBG(babyFrame);
                                                        // The found tab uses the breed's "_1" image and the
                                                        // mastered tab below uses its "_3" image.
                                                        ImageView baby = makePetAward(breedId + "_1");

                                                        babyFrame.addView(baby);

                                                        if (!didFind) {
                                                                // Breeds not yet found show the pet at alpha 127 and
                                                                // its frame at 63, about a quarter.
                                                                baby.setAlpha(127);
                                                                babyBG.setAlpha(63);
                                                        }

                                                        return babyFrame;
                                                }
                                        });

                                        mastered.views.add(new LazyView() {
                                                public View makeView() {
                                                        FrameLayout adultFrame = tableCell();
                                                        ImageView adultBG = petBG(adultFrame);
                                                        ImageView adult = makePetAward(breedId + "_3");

                                                        adultFrame.addView(adult);

                                                        if (!didMaster) {
                                                                adult.setAlpha(127);
                                                                adultBG.setAlpha(63);
                                                        }

                                                        return adultFrame;
                                                }
                                        });
                                }

                                found.numCompleted = numFound;
                                mastered.numCompleted = numMastered;

                                // One card per arena award map, with no completed count, since
                                // ArenaTab hides the progress bar.
                                for (final HashMap<String, Object> arenaAwardMap : awardStuff.arenaAwards) {
                                        arena.views.add(new LazyView() {
                                                @Override
                                                public View makeView() {
                                                        // Inflated without a parent; its layout params are
                                                        // set at the end of this method.
                                                        View awardView = LayoutInflater.from(AwardsActivity.this).inflate(R.layout.arena_award, null);

                                                        AutoResizeTextView season = (AutoResizeTextView) awardView.findViewById(R.id.season);
                                                        AutoResizeTextView ratingLabel = (AutoResizeTextView) awardView.findViewById(R.id.ratingLabel);
                                                        AutoResizeTextView ratingText = (AutoResizeTextView) awardView.findViewById(R.id.rating);
                                                        ImageView seasonImage = (ImageView) awardView.findViewById(R.id.seasonImage);
                                                        ImageView awardImage = (ImageView) awardView.findViewById(R.id.awardImage);
                                                        View awardOverlay = awardView.findViewById(R.id.awardOverlay);

                                                        // Unboxing expects an "in_progress" Boolean to be
                                                        // present in every arena award map.
                                                        boolean inProgress = (Boolean) arenaAwardMap.get("in_progress");
                                                        // show the overlay only while the season is in progress
                                                        awardOverlay.setVisibility(inProgress ? View.VISIBLE : View.INVISIBLE);

                                                        // set the text
                                                        season.setText((String) arenaAwardMap.get("arena_season_name"));

                                                        // Season id and award id may be absent; then the
                                                        // matching image is cleared instead of keeping the
                                                        // layout's drawable.
                                                        Integer arenaSeasonId = (Integer) arenaAwardMap.get("arena_season_id");
                                                        // set the season image
                                                        if (arenaSeasonId != null) {
                                                                seasonImage.setImageDrawable(ZUtils.getDrawableByName(AwardsActivity.this, String.format("arena_season_%d", arenaSeasonId)));
                                                        } else {
                                                                seasonImage.setImageDrawable(null);
                                                        }

                                                        Integer awardId = (Integer) arenaAwardMap.get("award_id");
                                                        // set the image
                                                        if (awardId != null) {
                                                                awardImage.setImageDrawable(ZUtils.getDrawableByName(AwardsActivity.this, String.format("award_%d", awardId)));
                                                        } else {
                                                                awardImage.setImageDrawable(null);
                                                        }

                                                        ratingLabel.setTypeface(typewriter);

                                                        // Rating may be a number or a string; any other
                                                        // type, or none, leaves the layout's text.
                                                        Object rating = arenaAwardMap.get("rating");

                                                        if (rating instanceof Number) {
                                                                ratingText.setText(((Number) rating).toString());
                                                        } else if (rating instanceof String) {
                                                                ratingText.setText((String) rating);
                                                        }

                                                        // width-to-height ratio of an arena award cell
                                                        float ratio = 0.66976744f;

                                                        View scrollView = findViewById(R.id.scrollView);
                                                        // Width follows the scroll view's height at the time
                                                        // the tab is pressed, e.g. a 500 px height gives
                                                        // (int) (500 * 0.66976744) = 334 px.
                                                        TableRow.LayoutParams layoutParams = new TableRow.LayoutParams((int) (scrollView.getHeight() * ratio), scrollView.getHeight());
                                                        layoutParams.setMargins(8, 0, 8, 0);
                                                        awardView.setLayoutParams(layoutParams);
                                                        return awardView;
                                                }
                                        });
                                }

                                // The awards tab is shown first, once all four lists are filled.
                                awards.press();
                        }
                });
        }

}
