/*
 * Builds the whole screen in code as one vertical column and keeps every shown value in a single
 * ScreenTimeoutUiState. Button presses call into ScreenTimeoutRepository and turn the returned
 * OperationResult into a message. They then re-read the permission, the current timeout and the
 * saved original before drawing, and onResume does the same re-read. render only copies state into
 * views, so a new field must be set in refresh or onResult before it can appear.
 */
package com.example.screentimeoutkeeper

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.text.InputType
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.example.screentimeoutkeeper.ScreenTimeoutRepository.OperationResult
import com.example.screentimeoutkeeper.ScreenTimeoutRepository.TimeoutReadResult

class MainActivity : Activity() {
    private lateinit var repository: ScreenTimeoutRepository
    /**
     * Replaced through copy on each change and never mutated in place; render reads nothing else.
     */
    private var state = ScreenTimeoutUiState()
    private lateinit var permissionText: TextView
    private lateinit var grantButton: Button
    private lateinit var currentText: TextView
    private lateinit var originalText: TextView
    private lateinit var minutesField: EditText
    private lateinit var messageText: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        repository = ScreenTimeoutRepository(this)

        permissionText = TextView(this)
        grantButton = button("設定の変更を許可する") {
            // The package: data URI opens the write-settings page for this app rather than the
            // general list.
            startActivity(Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:$packageName")))
        }
        currentText = TextView(this)
        originalText = TextView(this)
        minutesField = EditText(this).apply {
            inputType = InputType.TYPE_CLASS_NUMBER
            hint = "分"
        }
        // A field without a whole number goes in as 0, so the repository's range check answers it.
        val applyButton = button("設定する") {
            onResult(repository.applyMinutes(minutesField.text.toString().toIntOrNull() ?: 0))
        }
        val restoreButton = button("元に戻す") { onResult(repository.restoreOriginal()) }
        messageText = TextView(this)

        val layout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(32, 32, 32, 32)
        }
        listOf(
            permissionText, grantButton, currentText, originalText,
            minutesField, applyButton, restoreButton, messageText
        ).forEach(layout::addView)
        setContentView(layout)
        // Draws the default state. The first real values arrive when onResume calls refresh right
        // after onCreate.
        render()
    }

    override fun onResume() {
        super.onResume()
        // Read again, so a return from the system settings screen shows the granted state.
        refresh()
    }

    private fun button(label: String, onClick: () -> Unit) = Button(this).apply {
        text = label
        setOnClickListener { onClick() }
    }

    private fun onResult(result: OperationResult) {
        val message = when (result) {
            is OperationResult.Success ->
                "画面タイムアウトを${TimeoutFormatter.format(result.milliseconds)}に設定しました。"
            OperationResult.PermissionRequired -> "システム設定の変更を許可してください。"
            is OperationResult.Failure -> result.message
        }
        // The message also survives this and every later refresh, since refresh copies state
        // without touching it.
        state = state.copy(message = message)
        refresh()
    }

    private fun refresh() {
        state = state.copy(
            canWriteSettings = repository.canWriteSettings(),
            currentTimeoutDisplay = when (val current = repository.readCurrentTimeout()) {
                is TimeoutReadResult.Success -> TimeoutFormatter.format(current.milliseconds)
                is TimeoutReadResult.Invalid -> TimeoutFormatter.format(current.milliseconds)
                TimeoutReadResult.Failure -> "読み取れませんでした"
            },
            savedOriginalDisplay = repository.readSavedOriginal()?.let(TimeoutFormatter::format)
        )
        render()
    }

    private fun render() {
        permissionText.text = "システム設定の変更: ${if (state.canWriteSettings) "許可済み" else "未許可"}"
        // The grant button disappears once permission is held and comes back if a later refresh
        // finds it missing.
        grantButton.visibility = if (state.canWriteSettings) View.GONE else View.VISIBLE
        currentText.text = "現在の画面タイムアウト: ${state.currentTimeoutDisplay}"
        originalText.text = "保存した元の設定: ${state.savedOriginalDisplay ?: "なし"}"
        // The message is null before any operation, so this line starts blank.
        messageText.text = state.message.orEmpty()
    }
}
