/*
 * Tracks progress through a named tutorial. The current step is stored in SharedPreferences under
 * "tutorial_" plus the track name, and observers are notified whenever it changes. getTrack keeps
 * one instance per name in a static map, and each instance maps a step and an observer tag to a
 * message. TutorialDialog shows the message for a step and tag taken from its arguments, and once
 * the dialog is removed it advances that named track to the next step. A track counts as complete
 * at step kLastTutorialMsg + 1, which is 21.
 */
package com.evvetor.monsterkingdom;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.flurry.android.FlurryAgent;
import com.evvetor.monsterkingdom.view.MKDialog;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;

public class TutorialTrack extends Observable implements Serializable
{
    public static final String OBSERVER_TAG = "observer_tag";
    public static final String LEVEL_UP = "level_up";
    public static final String MAIN = "main";

    public static final String TAG = "TutorialTrack";
    public static final String STEP = "step";
    public static final String TRACK = "track";

    protected String name;

    public static final int kPickMonsterTutorialStep = 4;
    public static final int kDidPickMonsterStep = 5;
    public static final int kDoTasksTutorialStep = 7;
    public static final int kPlayWithMonsterStep = 8;
    public static final int kFightDummyStep = 9;

    public static final int kGotoZonesTutorialStep = 2;

    public static final int kManaWoodItemId = 1000;

    public static final int kEquipItemStep = 13;
    public static final int kShopTutorialStep = 11;
    public static final int kTrainMonsterStep = 17;
    public static final int kLastTaskTutorialStep = 19;
    public static final int kGoToClassTaskStep = 15;

    /**
     * Setting step 20 logs the completion event, but isComplete needs 21, reached when the dialog
     * for step 20 is removed.
     */
    public static final int kLastTutorialMsg = 20;


    /**
     * Step, then observer tag, then message text. Kept in memory only and not persisted; it is
     * serialized along with the track into dialog arguments.
     */
    private Map<Integer, Map<String, String>> tutorialObservers = new HashMap<Integer, Map<String, String>>();


    /**
     * Lazily filled registry of instances, one per name, for the life of the process.
     */
    private static Map<String, TutorialTrack> _tracks = new HashMap<String, TutorialTrack>();

    public static TutorialTrack getTrack(String trackName){
        TutorialTrack track = _tracks.get(trackName);
        if(track == null){
            track = new TutorialTrack(trackName);
            _tracks.put(trackName, track);
        }

        return track;
    }

    private TutorialTrack(String name){
        this.name = name;
    }

    private SharedPreferences getPreferences(Context context){
        return context.getSharedPreferences("tutorial_" + this.name, Context.MODE_MULTI_PROCESS);
    }

    public int getStep(Context context){
        return getPreferences(context).getInt(STEP, 0);
    }

    /**
     * commit writes synchronously before observers run. setChanged is required, otherwise
     * notifyObservers does nothing, and observers receive the new step as an Integer.
     */
    public void setStep(Context context, int newStep){
        if(newStep == kLastTutorialMsg){
            FlurryAgent.logEvent("TutorialComplete");
        }
        getPreferences(context).edit().putInt(STEP, newStep).commit();
        setChanged();
        notifyObservers(newStep);
    }

    /**
     * Clears the stored step so getStep returns 0 again; the registered messages and observers
     * stay untouched.
     */
    public void reset(Context context){
        getPreferences(context).edit().clear().commit();
    }

    /**
     * True only when a non-null message is registered for the current stored step and this tag.
     */
    public boolean hasMessages(Context context, String observerTag){
        int step = getStep(context);
        Map<String, String> observers = tutorialObservers.get(step);
        if(observers != null){
            String message = observers.get(observerTag);
            if(message != null){
                return true;
            }
        }

        return false;
    }

    /**
     * A later call with the same step and tag overwrites the earlier message.
     */
    public void addTutorialMessage(String observerTag, Integer step, String message){
        Map<String, String> observers =  tutorialObservers.get(step);
        if(observers == null){
            observers = new HashMap<String, String>();
            tutorialObservers.put(step, observers);
        }
        observers.put(observerTag, message);
    }

    public static boolean isComplete(Context context, String track){
        TutorialTrack tutorialTrack = TutorialTrack.getTrack(track);
        return tutorialTrack.getStep(context) == TutorialTrack.kLastTutorialMsg + 1;
    }

    /**
     * Expects TRACK, STEP and OBSERVER_TAG in its arguments.
     */
    public static class TutorialDialog extends MKDialog {
        protected TutorialTrack track;
        protected String observerTag;
        protected int step;
        public static final String TAG = "TutorialDialog";
        protected int messageIndex = 0;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
            View view = super.onCreateView(inflater, container, savedInstanceState);
            Bundle args = getArguments();
            track = (TutorialTrack) args.getSerializable(TRACK);
            step = args.getInt(STEP);
            observerTag = args.getString(OBSERVER_TAG);
            String message = track.tutorialObservers.get(step).get(observerTag);
            setText(message);

            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TutorialDialog.this.dismiss();
                }
            });

            return view;
        }

        @Override
        public void onDestroyView(){
            super.onDestroyView();
            if (isRemoving()) {
                // isRemoving is true when the dialog is being dismissed rather than torn down with
                // its activity. getTrack(track.name) writes through the registry instance, so that
                // instance's observers are notified; e.g. step 20 becomes 21, which completes the
                // track.
                getTrack(track.name).setStep(getActivity(), step + 1);
            }
        }

    }
}
