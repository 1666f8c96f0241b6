/*
 * Keeps a random UUID string per installation, cached in a static field and persisted in the given
 * SharedPreferences under installationId. clear wipes both copies, so the next id call generates a
 * new one.
 */
package com.evvetor.monsterkingdom.network;

import android.content.SharedPreferences;

import com.evvetor.util.ZLog;

import java.util.UUID;

/**
 * Class that will uniquely identify the application installation.
 */
public class InstallationIdentifier {

    public static final String TAG = "InstallationIdentifier";

    public static final String INSTALLATION_ID = "installationId";

    private static String sID = null;
    
    public synchronized static String id(SharedPreferences preferences) {
        // Preferences are read only on the first call; later calls return the cached value even if
        // a different preferences object is passed.
        if (sID == null) {
            sID = preferences.getString(INSTALLATION_ID, null);
            if (sID == null) {
                ZLog.e(InstallationIdentifier.class, "Installation identifier not found, generating a new one");
                sID = UUID.randomUUID().toString();
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString(INSTALLATION_ID, sID);
                editor.commit();
            }
        }
        return sID;
    }

    /**
     * Both methods lock on the class, so a clear cannot interleave with generating a new id.
     */
    public synchronized static void clear(SharedPreferences preferences) {
        sID = null;
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove(INSTALLATION_ID);
        editor.commit();
    }

}
