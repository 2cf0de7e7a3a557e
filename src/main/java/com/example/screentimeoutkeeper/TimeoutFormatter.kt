/*
 * Turns a timeout in milliseconds into Japanese text using the largest units that fit.
 */
package com.example.screentimeoutkeeper

object TimeoutFormatter {
    fun format(milliseconds: Long): String {
        if (milliseconds <= 0) return "不明な値"

        // Integer division drops sub-second parts, so 999 ms gives 0秒.
        val totalSeconds = milliseconds / 1_000
        if (totalSeconds < 60) return "${totalSeconds}秒"

        val totalMinutes = totalSeconds / 60
        val remainingSeconds = totalSeconds % 60
        if (totalMinutes < 60) {
            return if (remainingSeconds == 0L) {
                "${totalMinutes}分"
            } else {
                "${totalMinutes}分${remainingSeconds}秒"
            }
        }

        // From one hour on, seconds are dropped: 5_430_000 ms is 90 minutes 30 seconds, shown as
        // 1時間30分.
        val hours = totalMinutes / 60
        val remainingMinutes = totalMinutes % 60
        return if (remainingMinutes == 0L) {
            "${hours}時間"
        } else {
            "${hours}時間${remainingMinutes}分"
        }
    }

    /**
     * Any Int minute count fits in Long here, matching the conversion in applyMinutes.
     */
    fun formatMinutes(minutes: Int): String = format(minutes.toLong() * 60L * 1_000L)
}
