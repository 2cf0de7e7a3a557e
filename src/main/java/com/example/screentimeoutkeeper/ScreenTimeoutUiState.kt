/*
 * Holds what the screen shows: write permission, current and saved timeout text, and a message.
 */
package com.example.screentimeoutkeeper

internal data class ScreenTimeoutUiState(
    val canWriteSettings: Boolean = false,
    val currentTimeoutDisplay: String = "読み込み中…",
    val savedOriginalDisplay: String? = null,
    val message: String? = null
)
