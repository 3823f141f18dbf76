/*
 * Tests MyTimeStamp in two ways. The first packs a time gap and reads it back, which keeps it only
 * in 4 ms steps. The second builds its table of covered ranges, kept in mSegments as start=length,
 * where ranges that overlap or are already covered merge.
 */
package com.sellarel.mcloud.background.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MyTimeStampTest {

	@Test
	public void packedGapComesBackIn4msSteps() {
		// 75010 comes back as 75008, which is 4 × 18752, the nearest multiple of 4 below it.
		assertEquals(75008, MyTimeStamp.getGapByTimeStamp(MyTimeStamp.getTimeStampByGap(75010)));
	}

	@Test
	public void rangesMergeIntoTheCoveredTable() {
		MyTimeStamp table = new MyTimeStamp();
		table.addSegment(1000, 500);
		table.addSegment(1400, 300);
		assertEquals("{1000=700}", table.mSegments.toString());
		// The merged segment covers 1000 to 1700, so 1650 is inside and 1750 is not.
		assertTrue(table.contains(1650));
		assertFalse(table.contains(1750));

		table.addSegment(900, 200);
		assertEquals("{900=800}", table.mSegments.toString());
		table.addSegment(1000, 100);
		assertEquals("{900=800}", table.mSegments.toString());
		table.addSegment(3000, 100);
		assertEquals("{900=800, 3000=100}", table.mSegments.toString());
		// 800 to 1800 swallows the whole 900 to 1700 segment.
		table.addSegment(800, 1000);
		assertEquals("{800=1000, 3000=100}", table.mSegments.toString());
		// a later segment merges too; a range at a segment's start keeps it whole
		table.addSegment(3050, 100);
		table.addSegment(3000, 50);
		assertEquals("{800=1000, 3000=150}", table.mSegments.toString());
	}
}
