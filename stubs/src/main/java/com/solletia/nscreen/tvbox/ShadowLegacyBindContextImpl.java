package com.solletia.nscreen.tvbox;

import android.content.Intent;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Stands for the Android host the TV apps were written for: like Android's own ContextImpl, it
 * rejects a service intent without component or package only for apps targeting SDK 21 or later,
 * so apps with an old targetSdkVersion bind PeerServices by its action, as on the TV box.
 * Robolectric's own shadow rejects such intents whatever the target. Use with
 * {@code @Config(shadows = ShadowLegacyBindContextImpl.class)}.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class ShadowLegacyBindContextImpl extends ShadowContextImpl {
	@Override
	protected void validateServiceIntent(Intent service) {
		if (org.robolectric.RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= 21) {
			super.validateServiceIntent(service);
		}
	}
}
