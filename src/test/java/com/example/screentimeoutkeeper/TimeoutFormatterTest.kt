/*
 * Pins TimeoutFormatter's choice of units at the edges of each range.
 */
package com.example.screentimeoutkeeper

import org.junit.Assert.assertEquals
import org.junit.Test

class TimeoutFormatterTest {
    @Test
    fun formatPicksTheUnitsForEachRange() {
        assertEquals("不明な値", TimeoutFormatter.format(0))
        assertEquals("不明な値", TimeoutFormatter.format(-1))
        assertEquals("59秒", TimeoutFormatter.format(59_999))
        assertEquals("2分", TimeoutFormatter.format(120_000))
        assertEquals("1分30秒", TimeoutFormatter.format(90_000))
        assertEquals("1時間", TimeoutFormatter.format(3_600_000))
        // 3_725_000 is 1 h 2 min 5 s. The seconds are left out once hours appear.
        assertEquals("1時間2分", TimeoutFormatter.format(3_725_000))
    }

    @Test
    fun formatMinutesDoesNotOverflowInt() {
        // 35_792 times 60_000 exceeds Int.MAX_VALUE, so Int arithmetic would wrap negative.
        assertEquals("596時間32分", TimeoutFormatter.formatMinutes(35_792))
    }
}
