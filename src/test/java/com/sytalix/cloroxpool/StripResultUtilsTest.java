/*
 * Checks that profile 2 turns four value and quality pairs into a CSV line, with the first and
 * last pairs left empty and the floats written as 2.0 and 120.0.
 */
package com.sytalix.cloroxpool;

import static org.junit.Assert.assertEquals;

import com.sytalix.cloroxpool.stripprofile.StripResultUtils;

import org.junit.Test;

public class StripResultUtilsTest {
    @Test
    public void fourChemicalStripLeavesHardnessAndCyanuricAcidEmpty() {
        float[] values = {1.5f, 2f, 7.2f, 120f};
        float[] qualities = {0.5f, 0.25f, 1f, 0.75f};

        assertEquals(",,1.5,0.5,2.0,0.25,7.2,1.0,120.0,0.75,,",
                StripResultUtils.getCSVLineFromResults(values, qualities, 2));
    }
}
