/*
 * Plain mutable holder for three capture thresholds; unset fields stay zero.
 */
package com.sytalix.cloroxpool;

public class CapturingParameters {
    public double overlayScale;
    public int minImageSize;
    public double minBluriness;
}
