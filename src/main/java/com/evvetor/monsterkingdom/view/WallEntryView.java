/*
 * Displays one wall post as a view that inflates its own layout and styles its labels once in
 * init. setWallEntry later fills the icon, name, date and body and links the icon and name to the
 * author's profile. The reply and wall-to-wall listeners read the wallEntry field only when they
 * are clicked. So setWallEntry must run before a click, and binding a new entry redirects those
 * buttons without wiring them again.
 */
package com.evvetor.monsterkingdom.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.evvetor.monsterkingdom.BaseActivity;
import com.evvetor.monsterkingdom.ProfileActivity;
import com.evvetor.monsterkingdom.R;
import com.evvetor.monsterkingdom.TrainerSpecificActivity;
import com.evvetor.monsterkingdom.WallActivity;
import com.evvetor.monsterkingdom.models.WallEntry;
import com.evvetor.monsterkingdom.util.MonsterKingdomIntent;

import java.io.Serializable;

public class WallEntryView extends FrameLayout implements Serializable {
    public WallEntry wallEntry;

    /**
     * Shared by all three constructors; the true flag inflates wall_entry as children of this
     * FrameLayout, so the findViewById calls below search this view.
     */
    protected void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.wall_entry, this, true);
        findViewById(R.id.replyButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the author as RECIPIENT_ID, which sends WallPostDialog's post handler
                // down its id branch rather than its Trainer branch.
                WallPostDialog dialog = new WallPostDialog();
                Bundle args = new Bundle();
                args.putInt(WallPostDialog.RECIPIENT_ID, wallEntry.author_id);
                dialog.setArguments(args);
                BaseActivity.currentActivity.showPopup(dialog, null);
            }
        });
        findViewById(R.id.wallToWallButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The wall_to_wall extra, together with the author's trainer_id, asks WallActivity
                // for the wall-to-wall view of that author.
                Intent intent = new MonsterKingdomIntent(BaseActivity.currentActivity, WallActivity.class);
                intent.putExtra("trainer_id", wallEntry.author_id);
                intent.putExtra("wall_to_wall", true);
                BaseActivity.currentActivity.startActivity(intent);
            }
        });
        {
            TextView v = (TextView) findViewById(R.id.nameLabel);
            v.setTypeface(BaseActivity.markerFelt);
            v = (TextView) findViewById(R.id.dateLabel);
            v.setTypeface(BaseActivity.typewriter);
            v = (TextView) findViewById(R.id.bodyLabel);
            v.setTypeface(BaseActivity.markerFelt);
        }
    }

    public WallEntryView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public WallEntryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public WallEntryView(Context context) {
        super(context);
        init();
    }

    public void showButtons(boolean show) {
        ViewGroup v = (ViewGroup) findViewById(R.id.buttonsLayout);
        if (show) {
            v.setVisibility(VISIBLE);
        }
        else {
            // GONE also frees the row's space, which INVISIBLE would not.
            v.setVisibility(GONE);
        }
    }

    public void setWallEntry(WallEntry m) {
        wallEntry = m;
        {
            TrainerIcon trainerIcon = (TrainerIcon) findViewById(R.id.trainerIcon);
            trainerIcon.setIconId(wallEntry.icon_id);
            // The icon and the name both lead to the author's profile; the icon through a
            // ready-made forward listener, the name through an explicit intent.
            trainerIcon.setOnClickListener(new TrainerSpecificActivity.ForwardListener(BaseActivity.currentActivity, ProfileActivity.class, wallEntry.author_id));
        }
        {
            TextView nameLabel = (TextView) findViewById(R.id.nameLabel);
            nameLabel.setText(m.getAuthorName());
            nameLabel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MonsterKingdomIntent intent = TrainerSpecificActivity.intentForTrainer(BaseActivity.currentActivity, ProfileActivity.class, wallEntry.author_id);
                    BaseActivity.currentActivity.startActivity(intent);
                }
            });
        }
        {
            TextView dateLabel = (TextView) findViewById(R.id.dateLabel);
            // toLocaleString formats the date in the device's default locale and time zone.
            dateLabel.setText(m.created_at.toLocaleString());
        }
        {
            TextView bodyLabel = (TextView) findViewById(R.id.bodyLabel);
            bodyLabel.setText(m.body);
        }
    }
}
