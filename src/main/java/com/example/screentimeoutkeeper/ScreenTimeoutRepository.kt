/*
 * Changes the system screen-off timeout through Settings.System and can put back the value that
 * was in effect before the first change. applyMinutes records the current timeout once in private
 * SharedPreferences, then writes the new value. restoreOriginal writes that recorded value and
 * then deletes it. Both writes go through writeAndVerify, which reads the setting back and reports
 * success only on an exact match. Results come back as sealed types, and each public write first
 * checks the write-settings permission.
 */
package com.example.screentimeoutkeeper

import android.content.ContentResolver
import android.content.Context
import android.content.SharedPreferences
import android.provider.Settings

class ScreenTimeoutRepository(context: Context) {
    /**
     * The application context is kept so that the repository does not hold on to an Activity that
     * was passed in.
     */
    private val appContext = context.applicationContext
    private val preferences: SharedPreferences = appContext.getSharedPreferences(
        PREFERENCES_NAME,
        Context.MODE_PRIVATE
    )

    fun canWriteSettings(): Boolean {
        return Settings.System.canWrite(appContext)
    }

    fun readCurrentTimeout(): TimeoutReadResult =
        readTimeout(appContext.contentResolver)

    fun readSavedOriginal(): Long? {
        // An absent key and a stored out-of-range value both give null; the -1 default can never
        // pass isValidTimeout.
        if (!preferences.contains(KEY_ORIGINAL_TIMEOUT_MS)) return null
        return preferences.getLong(KEY_ORIGINAL_TIMEOUT_MS, INVALID_TIMEOUT_MS)
            .takeIf(::isValidTimeout)
    }

    fun applyMinutes(minutes: Int): OperationResult {
        if (!canWriteSettings()) return OperationResult.PermissionRequired

        // Widening to Long before multiplying keeps the product from overflowing, so 5 minutes
        // becomes 300_000 ms; zero or negative minutes fail the range check below.
        val targetMilliseconds = minutes.toLong() * MILLIS_PER_MINUTE
        if (!isValidTimeout(targetMilliseconds)) {
            return OperationResult.Failure("設定する時間が有効な範囲外です。")
        }

        // The original value is stored only once, so repeated changes keep the first one.
        if (!preferences.contains(KEY_ORIGINAL_TIMEOUT_MS)) {
            // If the current value cannot be read cleanly, the change is refused so that a wrong
            // original is not recorded.
            when (val current = readCurrentTimeout()) {
                is TimeoutReadResult.Success -> {
                    // commit is synchronous and reports whether the write reached storage, so a
                    // failed save stops here before the system setting is touched.
                    val saved = preferences.edit()
                        .putLong(KEY_ORIGINAL_TIMEOUT_MS, current.milliseconds)
                        .commit()
                    if (!saved) {
                        return OperationResult.Failure("元の設定を端末内に保存できませんでした。")
                    }
                }
                is TimeoutReadResult.Invalid -> {
                    return OperationResult.Failure("現在のAndroid設定が異常なため、元の設定を安全に保存できません。")
                }
                TimeoutReadResult.Failure -> {
                    return OperationResult.Failure("現在のAndroid設定を読み取れないため、元の設定を保存できません。")
                }
            }
        }

        return writeAndVerify(targetMilliseconds)
    }

    fun restoreOriginal(): OperationResult {
        if (!canWriteSettings()) return OperationResult.PermissionRequired

        val original = readSavedOriginal()
            ?: return OperationResult.Failure("復元できる元の設定が保存されていません。")

        // The saved value is removed only after the write is verified, so a failed restore can be
        // retried.
        val result = writeAndVerify(original)
        if (result is OperationResult.Success) {
            val cleared = preferences.edit()
                .remove(KEY_ORIGINAL_TIMEOUT_MS)
                .commit()
            // The system setting is already restored at this point, but the key remains, so a
            // later call writes the same value again.
            if (!cleared) {
                return OperationResult.Failure("元の設定には戻しましたが、保存情報を消去できませんでした。もう一度お試しください。")
            }
        }
        return result
    }

    private fun writeAndVerify(milliseconds: Long): OperationResult {
        // This range check guarantees that the toInt conversion below cannot wrap around.
        if (!isValidTimeout(milliseconds)) {
            return OperationResult.Failure("画面タイムアウト値が有効な範囲外です。")
        }

        return try {
            val wrote = Settings.System.putInt(
                appContext.contentResolver,
                Settings.System.SCREEN_OFF_TIMEOUT,
                milliseconds.toInt()
            )
            if (!wrote) {
                return OperationResult.Failure("Android設定を書き換えられませんでした。")
            }

            // Reading the value back confirms what was actually stored; only an exact match counts
            // as success.
            when (val verified = readCurrentTimeout()) {
                is TimeoutReadResult.Success -> {
                    if (verified.milliseconds == milliseconds) {
                        OperationResult.Success(milliseconds)
                    } else {
                        OperationResult.Failure("Android設定の変更を確認できませんでした。")
                    }
                }
                is TimeoutReadResult.Invalid,
                TimeoutReadResult.Failure -> {
                    OperationResult.Failure("変更後のAndroid設定を確認できませんでした。")
                }
            }
        } catch (_: SecurityException) {
            OperationResult.PermissionRequired
        } catch (_: RuntimeException) {
            OperationResult.Failure("Android設定の変更中にエラーが発生しました。")
        }
    }

    private fun readTimeout(contentResolver: ContentResolver): TimeoutReadResult {
        return try {
            // getLong throws SettingNotFoundException when the setting is absent; that error,
            // security errors and other runtime errors all become Failure.
            val milliseconds = Settings.System.getLong(
                contentResolver,
                Settings.System.SCREEN_OFF_TIMEOUT
            )
            // Zero, negative values and values above Int.MAX_VALUE come back as Invalid and carry
            // the raw number.
            if (isValidTimeout(milliseconds)) {
                TimeoutReadResult.Success(milliseconds)
            } else {
                TimeoutReadResult.Invalid(milliseconds)
            }
        } catch (_: Settings.SettingNotFoundException) {
            TimeoutReadResult.Failure
        } catch (_: SecurityException) {
            TimeoutReadResult.Failure
        } catch (_: RuntimeException) {
            TimeoutReadResult.Failure
        }
    }

    private fun isValidTimeout(milliseconds: Long): Boolean {
        // The upper bound matches what putInt in writeAndVerify can store.
        return milliseconds in 1..Int.MAX_VALUE.toLong()
    }

    /**
     * Separates an unreadable setting from a readable but out-of-range one, which applyMinutes
     * reports with different messages.
     */
    sealed interface TimeoutReadResult {
        data class Success(val milliseconds: Long) : TimeoutReadResult
        data class Invalid(val milliseconds: Long) : TimeoutReadResult
        data object Failure : TimeoutReadResult
    }

    sealed interface OperationResult {
        data class Success(val milliseconds: Long) : OperationResult
        data object PermissionRequired : OperationResult
        data class Failure(val message: String) : OperationResult
    }

    private companion object {
        const val PREFERENCES_NAME = "screen_timeout_keeper"
        const val KEY_ORIGINAL_TIMEOUT_MS = "original_timeout_ms"
        const val MILLIS_PER_MINUTE = 60_000L
        const val INVALID_TIMEOUT_MS = -1L
    }
}
