/*
 * Checks how getWhichPlan and getPlanDuration map a SKU's days suffix to a plan constant and a
 * period word, including the trial form.
 */
package com.weltadex.common.util;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class UtilMethodsPlanTest {

    @Test
    public void planAndDurationFromSku() {
        assertEquals(UtilMethods.PLAN_WEEKLY, UtilMethods.getWhichPlan("avv.sub.days_7"));
        assertEquals(UtilMethods.PLAN_MONTHLY, UtilMethods.getWhichPlan("avv.sub.trial.days_30"));
        assertEquals(UtilMethods.PLAN_ANNUAL, UtilMethods.getWhichPlan("avv.sub.days_365"));
        // A SKU with no days suffix falls to the weekly plan.
        assertEquals(UtilMethods.PLAN_WEEKLY, UtilMethods.getWhichPlan("avv.sub.lifetime"));
        assertEquals("Week", UtilMethods.getPlanDuration("avv.sub.days_7"));
        assertEquals("Month", UtilMethods.getPlanDuration("avv.sub.days_30"));
        assertEquals("Year", UtilMethods.getPlanDuration("avv.sub.days_365"));
    }
}
