/*
 * One step of a scripted scene, which may show dialogue, move or fade an actor, or change the
 * background. The predicates report which of these a step carries, and one step can carry several.
 */
package com.evvetor.monsterkingdom.models;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.evvetor.util.ZUtils;

import java.util.LinkedList;
import java.util.List;

public class SceneEvent extends Model {
    public int scene_id;
    public String text;
    public int actor_id;
    public String position;
    public String image_name;
    
    /**
     * Linear scan of all scene events; matches keep the content list's order.
     */
    public static List<SceneEvent> getSceneEventsForSceneId(Context l, int sceneId) {
        LinkedList<SceneEvent> results = new LinkedList<SceneEvent>();
        for (SceneEvent se : Model.allContent(l, SceneEvent.class)) {
            if (se.scene_id == sceneId) {
                results.add(se);
            }
        }
        return results;
    }
    
    public boolean isActorTransition() {
        return position != null && !position.equals("");
    }
    
    public boolean isDialogue() {
        return text != null && !text.equals(""); 
    }
    
    public boolean isFadeout() {
        // Unlike isActorTransition, an empty position still counts here when actor_id is 0.
        return position != null && actor_id == 0;
    }
    
    public boolean isPositionedLeft() { return position != null && position.equals("l"); }
    public boolean shouldFadeBoth() { return position != null && position.equals("b"); }
    
    public boolean isBackgroundTransition() { return image_name != null && !image_name.equals(""); }
    public Drawable getDrawable(Context l) { return image_name != null ?
            ZUtils.getDrawableByName(l, image_name) : null; }

    public Actor getActor(Context l) { return Model.contentForKey(l, Actor.class, actor_id); }
}
