/*
 * Game data access against the server. loadTrainer requests the user trainer and only logs the
 * outcome. saveContent serializes a received content list into a private file chosen by model
 * class, then records the content's signature in shared preferences.
 */
package com.evvetor.monsterkingdom.network;

import android.content.Context;
import android.content.SharedPreferences;

import com.evvetor.monsterkingdom.BaseActivity;
import com.evvetor.monsterkingdom.models.Model;
import com.evvetor.network.DefaultGameRequestDelegate;
import com.evvetor.network.GameRequest;
import com.evvetor.network.ServerFailure;
import com.evvetor.util.ZLog;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.List;

import org.codehaus.jackson.JsonNode;

public class DLGame extends DLBase {

    public static final String TAG = "DLGame";

    /**
     * The success callback discards the data; the error and failure callbacks run the default
     * delegate behaviour first and then log error.showstopper.
     */
    public void loadTrainer() {
        GameRequest.get(BaseActivity.currentActivity, "trainers/user_trainer", null, new DefaultGameRequestDelegate() {
            @Override
            public void gameRequestSucceeded(GameRequest request, JsonNode data) {
                ZLog.e(this, "Got user_trainer");
            }

            @Override
            public void gameRequestError(GameRequest request, ServerFailure error) {
                super.gameRequestError(request, error);
                ZLog.e(this, "Game request error: " + error.showstopper);
            }

            @Override
            public void gameRequestFailed(GameRequest request, ServerFailure error) {
                super.gameRequestFailed(request, error);
                ZLog.e(this, "Game request failure: " + error.showstopper);
            }
        });
    }

    public static void saveContent(Context context, HashMap<String, Object> data) {
    	String name = (String)data.get("name");
    	String signature = (String)data.get("signature");
    	// When present, class_name overrides name only for choosing the model class; the signature
    	// key is still built from name.
    	String className = name;
    	if (data.containsKey("class_name")) {
    		className = (String)data.get("class_name");
    	}
    	Class<? extends Model> klass;
		try {
			// Resolves the class by simple name in the models package, e.g. "Zone" gives
			// com.evvetor.monsterkingdom.models.Zone; an unknown name raises
			// ClassNotFoundException before any file is opened.
			klass = (Class<? extends Model>)Class.forName(String.format("com.evvetor.monsterkingdom.models.%s", className));
			List content = (List)data.get("content");
			// MODE_PRIVATE replaces any earlier file for this model class.
			FileOutputStream fileOutputStream = context.openFileOutput(Model.filenameForContent(klass), Context.MODE_PRIVATE);
			ObjectOutputStream objectOutputStream = new ObjectOutputStream(fileOutputStream);
			// The whole list is written as one object, so every element in it must be
			// Serializable.
			objectOutputStream.writeObject(content);
			objectOutputStream.close();
			SharedPreferences preferences = context.getSharedPreferences("MonsterKingdomPreferences", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();
			// The key is name plus "_signature", e.g. "zones_signature" for a name of "zones". It
			// is written only after the file has been closed, so an I/O failure leaves the old
			// signature in place.
			editor.putString(name+"_signature", signature);
			editor.commit();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
    }
    
}
