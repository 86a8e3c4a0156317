/*
 * Keeps the strip type and derives the rest from it: type 2 picks one chemical list and every
 * other type the default one, while the three mask drawables are the same for all types.
 */
package com.sytalix.cloroxpool.stripprofile;

import com.sytalix.cloroxpool.R;
import com.sytalix.cloroxpool.shared.Constants;

/**
 * One strip type, in Constants.STRIP_NAMES order: its chemicals, reference images and thresholds.
 */
public class StripProfile {
	private static final int BIOGUARD_PALETTE = 2;

	private final int mStripProfileType;
	/**
	 * Made once per profile; the getter returns this same instance, so a field changed by one
	 * caller is seen by every later caller of this profile.
	 */
	private final StripTresholds mTresholds = new StripTresholds();
	private final ScanRefineThresholds mRefineThresholds = new ScanRefineThresholds();

	public StripProfile(int type) {
		mStripProfileType = type;
	}

	public int getStripProfileType() {
		return mStripProfileType;
	}

	public String[] getChemicalNames() {
		return mStripProfileType == BIOGUARD_PALETTE ? Constants.CM_CHEMICALS_BIOGUARD : Constants.CM_CHEMICALS_CLOROX;
	}

	public int getMaskId() {
		return R.drawable.kikcameraplugin_mask_pads;
	}

	public int getWhiteMaskId() {
		return R.drawable.kikcameraplugin_mask_white;
	}

	public int getInitialMaskId() {
		return R.drawable.kikcameraplugin_mask_initial;
	}

	public StripTresholds getTresholds() {
		return mTresholds;
	}

	public ScanRefineThresholds getRefineThresholds() {
		return mRefineThresholds;
	}
}
