package com.sytalix.cloroxpool.stripprofile;

/**
 * The scanner's limits, on the scales of its scores: lower match scores are better, exposure is
 * the share of near-white pixels.
 */
public class StripTresholds {
	public float matchingTreshold = 0.4f;
	public float consistenceMastTreshold = 0.3f;
	public float matchingDiff = 0.6f;
	public float exposureTreshold = 0.3f;
}
