/*
 * Status-bar button that opens the news screen and shows a badge with the trainer's unread news
 * count. The constructors inflate the layout and wire the click. The badge is refreshed by
 * update(), which runs once, deferred, after construction and can be called again by the status
 * bar. onMeasure sizes the badge frame and the count text as fixed fractions of the button's own
 * size.
 */
package com.evvetor.monsterkingdom.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.evvetor.monsterkingdom.ForwardListener;
import com.evvetor.monsterkingdom.NewsActivity;
import com.evvetor.monsterkingdom.R;
import com.evvetor.monsterkingdom.models.Trainer;
import com.evvetor.monsterkingdom.network.GameService;
import com.evvetor.views.AutoResizeTextView;
import com.evvetor.views.ButtonWithAutohighlight;

public class NewsButton extends StatusBarView {

    public NewsButton(Context context) {
        super(context);
        init(context);
    }

    public NewsButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public NewsButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Each constructor ends here, so the layout is inflated into this view exactly once.
     */
    private void init(Context context){
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.news_button, this);

        ButtonWithAutohighlight button =
                (ButtonWithAutohighlight)findViewById(R.id.buttonWithAutohighlight1);
        // Drops the button's default background so only the inflated layout's visuals show.
        button.setBackgroundDrawable(null);

        // A tap starts NewsActivity through a ForwardListener built with this context.
        button.setOnClickListener(new ForwardListener(context,NewsActivity.class));

        // View.post queues the first update on the UI thread and runs it only after the view is
        // attached, not while the constructor is still running.
        post(new Runnable() {
            @Override
            public void run() {
                update();
            }
        });
    }

    @Override
    public void typeface(Typeface tf) {

        AutoResizeTextView newsCount =
                (AutoResizeTextView)findViewById(R.id.textView1);

        newsCount.setTypeface(tf);
    }

    @Override
    public void update() {

        AutoResizeTextView newsCount =
                (AutoResizeTextView)findViewById(R.id.textView1);

        FrameLayout newsCountFrame = (FrameLayout)findViewById(R.id.newsCountFrame);

        Trainer trainer = GameService.getUserTrainer();

        // With no trainer, the badge keeps whatever state it had.
        if(trainer != null){

            if(trainer.unread_news_count == 0){
                // Zero unread items hides the badge with INVISIBLE rather than GONE, so the layout
                // keeps its space and the button does not shift.
                newsCountFrame.setVisibility(INVISIBLE);
            }
            else{
                newsCountFrame.setVisibility(VISIBLE);
                newsCount.setText(String.valueOf(trainer.unread_news_count));
            }
        }
    }

    /**
     * The parent pass runs first so getMeasuredWidth and getMeasuredHeight are valid. The two
     * children are then measured again with exact sizes. For a 200x100 button, the frame becomes
     * 80x40 (divided by 2.5) and the count becomes 57x28 (divided by 3.5, truncated).
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int parentWidth = getMeasuredWidth();
        int parentHeight = getMeasuredHeight();

        View newsCountFrame = findViewById(R.id.newsCountFrame);

        int newsFrameWidth =
                MeasureSpec.makeMeasureSpec((int)(parentWidth/2.5f),
                        MeasureSpec.EXACTLY);

        int newsFrameHeight =
                MeasureSpec.makeMeasureSpec((int)(parentHeight/2.5f),
                        MeasureSpec.EXACTLY);

        newsCountFrame.measure(newsFrameWidth,newsFrameHeight);

        View newsCount = findViewById(R.id.textView1);

        int countWidth =
                MeasureSpec.makeMeasureSpec((int)( parentWidth/3.5 ),
                        MeasureSpec.EXACTLY);

        int countHeight =
                MeasureSpec.makeMeasureSpec((int)( parentHeight/3.5 ),
                        MeasureSpec.EXACTLY);

        newsCount.measure(countWidth,countHeight);
    }
}
