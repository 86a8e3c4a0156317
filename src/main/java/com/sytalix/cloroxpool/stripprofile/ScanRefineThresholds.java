package com.sytalix.cloroxpool.stripprofile;

/**
 * Handed to the native scan, which reads nothing from it here.
 */
public class ScanRefineThresholds {
}
