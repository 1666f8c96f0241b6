/*
 * Shows the user's news feed as a scrolling list. Once the user trainer is ready, the game
 * interface returns a list of news ids; each id is loaded as a NewsItem into the shared newsItems
 * list, which is sorted newest first before the list redraws. The adapter reads newsItems directly
 * and binds each row through a NewsCell. Each cell sizes its rows from the display height and
 * picks an action button from the item's news_type.
 */
package com.evvetor.monsterkingdom;

import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.evvetor.monsterkingdom.models.Model;
import com.evvetor.monsterkingdom.models.NewsItem;
import com.evvetor.monsterkingdom.network.GameService;
import com.evvetor.monsterkingdom.util.MonsterKingdomIntent;
import com.evvetor.util.ZUtils;
import com.evvetor.views.AutoResizeTextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class NewsActivity extends BaseActivity {
    
  /**
   * These news_type codes are matched in NewsCell.withNewsItem; codes 1, 3 and 6, and any value
   * not listed, get no action button.
   */
  public static final int SYSTEM_NEWS = 1;
  public static final int BATTLE_NEWS = 2;
  public static final int PET_NEWS = 3;
  public static final int FEED_NEWS = 4;
  public static final int WALL_NEWS = 5;
  public static final int REWARD_NEWS = 6;
  public static final int FRIEND_REQUEST_NEWS = 7;
  public static final int AWARD_NEWS = 8;
  public static final int ICON_NEWS = 9;

  protected ArrayList<NewsItem> newsItems = new ArrayList<NewsItem>(); 
  protected ListView newsLayout;
  
  /**
   * Row view, inflated once per instance and then rebound by withNewsItem whenever the list reuses
   * it, so every per-item setting must be set again there.
   */
  private class NewsCell extends FrameLayout {
    public NewsCell(Context context) {
      super(context);
      ((LayoutInflater)context.getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.news_cell, this, true);
      setBackgroundResource(R.drawable.wall_entry_gradient);
    }
    
    /**
     * Returns this so that getView can hand the rebound cell straight back to the list.
     */
    public NewsCell withNewsItem(final NewsItem news) {
      
      AutoResizeTextView subjectText = (AutoResizeTextView) findViewById(R.id.textSubject);
      TextView bodyText = (TextView) findViewById(R.id.textBody);
      TextView buttonText = (TextView) findViewById(R.id.textButton);
      AutoResizeTextView dateText = (AutoResizeTextView) findViewById(R.id.textDate);
      
      // We want the finished cell to take up 30% of the height so...
      Display currentDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
      // For an 800 px display, maxHeight is 240, so the subject and date rows get 48 px each and
      // the button row gets 96 px.
      double maxHeight = currentDisplay.getHeight() * .3;
      LinearLayout.LayoutParams lparamsTextFrame = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, (int)(maxHeight * .2f));
      lparamsTextFrame.gravity = Gravity.BOTTOM;
      
      LinearLayout.LayoutParams lparamsDateFrame = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, (int)(maxHeight * .2f));
      
      LinearLayout.LayoutParams lparamsButtonFrame = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, (int)(maxHeight * .4f));
      lparamsButtonFrame.gravity = Gravity.CENTER;
      
      buttonText.setLayoutParams(lparamsButtonFrame);
      // With a 240 maxHeight, 0.12 gives 28 px top and bottom (28.8 truncated), leaving 40 px of
      // the 96 px button row for text.
      buttonText.setPadding(0, (int)(maxHeight * .12f), 0, (int)(maxHeight * .12f));
      subjectText.setLayoutParams(lparamsTextFrame);
      dateText.setLayoutParams(lparamsDateFrame);
      
      subjectText.setText(news.subject);
      subjectText.setTypeface(markerFelt);
      // toLocaleString formats the creation time in the device's locale.
      dateText.setText(news.created_at.toLocaleString());
      dateText.setTypeface(typewriter);
      
      bodyText.setText(news.body);
      bodyText.setTypeface(typewriter);
      // Size the body text from a one-line fit of the date row, scaled up by 1.2.
      float bodyTextSize = 1.2f * ZUtils.getTextSize(currentDisplay.getWidth(), (int)(maxHeight * .2f), dateText.getPaint(), dateText.getTextSize(), "1line");
      bodyText.setTextSize(TypedValue.COMPLEX_UNIT_PX, bodyTextSize);
      
      buttonText.setTypeface(markerFelt);
      // Recycled cells may have had the button hidden.
      buttonText.setVisibility(View.VISIBLE);
      
      switch(news.news_type) {
        case BATTLE_NEWS:
        case FEED_NEWS:
        case FRIEND_REQUEST_NEWS:
          buttonText.setText("View Their Profile");
          // For these three types info_id is passed as the trainer id, so the profile opened is
          // the other trainer's.
          buttonText.setOnClickListener(new TrainerSpecificActivity.ForwardListener(NewsActivity.this, ProfileActivity.class, news.info_id));
          break;
        case ICON_NEWS:
          buttonText.setText("Change Your Icon ");
          // Unlike the profile and awards buttons, this listener carries no trainer id.
          buttonText.setOnClickListener(new ForwardListener(NewsActivity.this, IconPickerActivity.class));
          break;
        case AWARD_NEWS:
          buttonText.setText("View Your Awards");
          // Awards always open for the logged-in trainer, not for info_id.
          buttonText.setOnClickListener(new TrainerSpecificActivity.ForwardListener(NewsActivity.this, AwardsActivity.class, GameService.getUserTrainer().id));
          break;
        case WALL_NEWS:
          buttonText.setText("View Wall-to-Wall");
          buttonText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
              Intent intent = new MonsterKingdomIntent(currentActivity, WallActivity.class);
              // The wall screen receives the other trainer's id plus a wall_to_wall flag.
              intent.putExtra("trainer_id", news.info_id);
              intent.putExtra("wall_to_wall", true);
              startActivity(intent);
            }
          });
          break;
        case PET_NEWS:
        case REWARD_NEWS:
        case SYSTEM_NEWS:
        default:
          buttonText.setVisibility(View.GONE); // Means no further action needed!
          break;
      }

      return this;
    }
  }
  
  /**
   * Reads newsItems live on every call. Because observer registration is ignored,
   * notifyDataSetChanged would reach no one, so the loader redraws with invalidateViews instead.
   */
  protected class NewsItemsAdapter implements ListAdapter {
    
    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
      // Do nothing
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
      // Do nothing
    }

    @Override
    public int getCount() {
      return newsItems.size();
    }

    @Override
    public Object getItem(int position) {
      return newsItems.get(position);
    }

    @Override
    public long getItemId(int position) {
      // Every row reports id 0, and hasStableIds returns false, so the list does not rely on ids.
      return 0;
    }

    @Override
    public boolean hasStableIds() {
      return false;
    }

    @Override
    public View getView(int position, View ret, ViewGroup parent) {
      NewsCell cell;
      // With a single view type, any recycled view passed in was built by this method, so the cast
      // to NewsCell holds.
      if (ret != null) {
        cell = (NewsCell) ret;
      } else {
        cell = new NewsCell(NewsActivity.this);
      }
      return cell.withNewsItem(newsItems.get(position));
    }

    @Override
    public int getItemViewType(int position) {
      return 0;
    }

    @Override
    public int getViewTypeCount() {
      return 1;
    }

    @Override
    public boolean isEmpty() {
      return newsItems.isEmpty();
    }

    @Override
    public boolean areAllItemsEnabled() {
      return true;
    }

    @Override
    public boolean isEnabled(int position) {
      return true;
    }
    
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.news);
    
    ((TextView)findViewById(R.id.textView1)).setTypeface(markerFelt);
    newsLayout = (ListView) findViewById(R.id.newsLayout);
    
    // The adapter starts over an empty list; rows appear only after onUserTrainerReady loads the
    // news.
    newsLayout.setAdapter(new NewsItemsAdapter());
  }

  @Override
  protected void setBackgroundImage() {
    super.setBackgroundImage();
    getBackground().setImageResource(R.drawable.awardsscreen_bg);
  }

  @Override
  protected void onUserTrainerReady() throws RemoteException {
    super.onUserTrainerReady();
    showLoading();
    // The result Bundle carries the news ids as an integer list under "news_items".
    gameInterface.loadNews(new UIGIResult() {
      @Override
      protected void successOnUiThread(Bundle resultData) {
        hideLoading();
        List<Integer> ids = resultData.getIntegerArrayList("news_items");
        // Clearing first means a repeated load replaces the feed rather than appending duplicates.
        newsItems.clear();
        for (int id : ids) {
          NewsItem newsItem = Model.load(NewsItem.class, id);
          newsItems.add(newsItem);
        }
        Collections.sort(newsItems, new Comparator<NewsItem>() {
          @Override
          public int compare(NewsItem lhs, NewsItem rhs) {
            // Comparing rhs to lhs reverses the natural date order, so a later created_at sorts
            // before an earlier one.
            return rhs.created_at.compareTo(lhs.created_at);
          }
        });
        // Forces the visible rows to rebind against the refilled list.
        newsLayout.invalidateViews();
      }
    });
  }

}
