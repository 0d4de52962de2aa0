/*
 * Receives tween start, finish and per-step value-pair notifications.
 */
package com.solletia.nscreen.mobile.navi.adapter.component;

interface TweenCallback {
	public void onTweenStarted();

	public void onTweenFinished();

	public void onTweenValueChanged(float value1, float value2);
	
}
