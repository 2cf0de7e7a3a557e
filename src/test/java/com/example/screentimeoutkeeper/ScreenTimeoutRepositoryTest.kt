/*
 * Exercises ScreenTimeoutRepository directly against Robolectric's system settings. After each
 * call it checks the returned OperationResult, the stored timeout and the saved original. Each
 * test starts from a fresh environment, so a test that stores no timeout finds none.
 */
package com.example.screentimeoutkeeper

import android.app.AppOpsManager
import android.os.Process
import android.provider.Settings
import com.example.screentimeoutkeeper.ScreenTimeoutRepository.OperationResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ScreenTimeoutRepositoryTest {
    private val app = RuntimeEnvironment.getApplication()
    private val repository = ScreenTimeoutRepository(app)

    private fun setTimeout(milliseconds: Int) =
        Settings.System.putInt(app.contentResolver, Settings.System.SCREEN_OFF_TIMEOUT, milliseconds)

    private fun timeout() = Settings.System.getInt(app.contentResolver, Settings.System.SCREEN_OFF_TIMEOUT)

    @Test
    fun applyKeepsTheFirstOriginalAndRestorePutsItBack() {
        setTimeout(30_000)
        assertEquals(OperationResult.Success(300_000), repository.applyMinutes(5))
        // A second apply leaves the saved original alone: it still holds the 30_000 from before
        // the first apply.
        assertEquals(OperationResult.Success(600_000), repository.applyMinutes(10))
        assertEquals(600_000, timeout())
        assertEquals(30_000L, repository.readSavedOriginal())

        assertEquals(OperationResult.Success(30_000), repository.restoreOriginal())
        assertEquals(30_000, timeout())
        // Restoring clears the saved original, so a second restore has nothing to use and fails.
        assertNull(repository.readSavedOriginal())
        assertEquals(
            OperationResult.Failure("復元できる元の設定が保存されていません。"),
            repository.restoreOriginal()
        )
    }

    @Test
    fun refusedPermissionChangesNothing() {
        setTimeout(30_000)
        shadowOf(app.getSystemService(AppOpsManager::class.java)).setMode(
            AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.packageName, AppOpsManager.MODE_ERRORED
        )
        // With the op refused, both calls return PermissionRequired, and the timeout stays
        // unwritten.
        assertEquals(OperationResult.PermissionRequired, repository.applyMinutes(5))
        assertEquals(OperationResult.PermissionRequired, repository.restoreOriginal())
        assertEquals(30_000, timeout())
    }

    @Test
    fun applyRefusesOutOfRangeMinutesAndAnUnsafeCurrentValue() {
        val outOfRange = OperationResult.Failure("設定する時間が有効な範囲外です。")
        assertEquals(outOfRange, repository.applyMinutes(0))
        // 35_792 minutes is 2_147_520_000 ms, past Int.MAX_VALUE of 2_147_483_647. 35_791 minutes
        // would still fit at 2_147_460_000.
        assertEquals(outOfRange, repository.applyMinutes(35_792))
        // No timeout has been stored in this test, so reading the current value fails.
        assertEquals(
            OperationResult.Failure("現在のAndroid設定を読み取れないため、元の設定を保存できません。"),
            repository.applyMinutes(5)
        )
        // A stored 0 is readable but rejected, and both the setting and the saved original stay
        // untouched.
        setTimeout(0)
        assertEquals(
            OperationResult.Failure("現在のAndroid設定が異常なため、元の設定を安全に保存できません。"),
            repository.applyMinutes(5)
        )
        assertEquals(0, timeout())
        assertNull(repository.readSavedOriginal())
    }
}
