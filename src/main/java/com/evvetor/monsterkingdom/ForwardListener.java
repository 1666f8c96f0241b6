package com.evvetor.monsterkingdom;

import android.content.Context;
import android.view.View;

import com.evvetor.monsterkingdom.util.MonsterKingdomIntent;

/**
 * A click listener that forwards from a context to another activity.
 * The base constructor forwards to {@code HomeScreenActivity}.
 * The overloaded constructor allows specification of location to be forwarded to.
 * When clicked, the view will then set off the nextIntent with specified c-tor params.
 */
public class ForwardListener implements View.OnClickListener{
    /**
     * The target is HomeScreenActivity unless the two-argument constructor sets another.
     */
    private Class<? extends Context> to = HomeScreenActivity.class;
    /**
     * The listener keeps this context for as long as the listener itself is held.
     */
    private Context from;

    /**
     * Constructor forwarding to {@code HomeScreenActivity}.
     * @param from The activity of the originator.
     */
    public ForwardListener(Context from){
        this.from = from;
    }

    /**
     * Constructor defining the class of the targeted activity.
     * @param from The activity of the originator.
     * @param to Class type of where to forward to.
     */
    public ForwardListener(Context from, Class<? extends Context> to){
        this.from = from;
        this.to = to;
    }

    /**
     * On a Click with the view from, set off a new {@code Intent} and then forward to the activity
     * defined by member {@code to}.
     * @param v The calling view. Can be {@code null}.
     */
    @Override
    public void onClick(View v) {
        // A new intent is built on each click. The clicked view is not used, so passing null is
        // fine.
        MonsterKingdomIntent nextIntent = new MonsterKingdomIntent(from, to);

        from.startActivity(nextIntent);
    }
}
