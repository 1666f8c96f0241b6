package com.evvetor.monsterkingdom;

import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Robolectric's ShadowContextImpl.bindService always rejects implicit service intents
 * ("Service Intent must be explicit"), whatever targetSdkVersion says; a real device only does that
 * for targetSdkVersion >= 21. This shadow restores the old behaviour for bindService(implicit).
 * Enabled for every test in robolectric.properties.
 */
@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
public class ShadowContextImplAllowImplicitBind extends ShadowContextImpl {
    /**
     * The empty body means no service intent is ever rejected, explicit or implicit, so an
     * implicit bindService goes ahead here.
     */
    @Implementation
    @Override
    protected void validateServiceIntent(Intent service) {
        // targetSdkVersion 10: implicit intents are allowed (a device only logs a warning)
    }
}
