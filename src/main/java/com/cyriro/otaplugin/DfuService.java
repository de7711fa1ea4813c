/*
 * Gives the DFU library's base service Unity's player activity to open from its notification; all
 * transfer work comes from DfuBaseService.
 */
package com.cyriro.otaplugin;

import android.app.Activity;

import com.unity3d.player.UnityPlayerActivity;

import no.nordicsemi.android.dfu.DfuBaseService;

/**
 * The DFU service that OTA.FlashDevice starts. A tap on its notification opens Unity's player
 * activity.
 */
public class DfuService extends DfuBaseService {
	@Override
	protected Class<? extends Activity> getNotificationTarget() {
		return UnityPlayerActivity.class;
	}
}
