/*
 * Drives the real activity on Robolectric and checks both the system timeout setting and the texts
 * on screen. Views are found by their text and buttons are pressed through performClick. Started
 * intents are read back from the activity's shadow.
 */
package com.example.screentimeoutkeeper

import android.app.AppOpsManager
import android.os.Process
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun start(): MainActivity {
        // The timeout is stored before the activity is built, so the refresh in onResume already
        // reads 30 seconds.
        Settings.System.putInt(app.contentResolver, Settings.System.SCREEN_OFF_TIMEOUT, 30_000)
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun timeout() = Settings.System.getInt(app.contentResolver, Settings.System.SCREEN_OFF_TIMEOUT)

    private fun MainActivity.count(text: String) = views(text).size

    /**
     * Text search matches substrings, and the out-of-range message begins with the apply button's
     * label, so the match is narrowed to the one Button.
     */
    private fun MainActivity.press(label: String) = views(label).single { it is Button }.performClick()

    private fun MainActivity.views(text: String) = ArrayList<View>().also {
        window.decorView.findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT)
    }

    @Test
    fun setThenRestoreChangesTheTimeoutAndAnEmptyFieldChangesNothing() {
        val activity = start()
        activity.press("設定する")
        // The empty field goes in as 0, which the repository rejects, leaving 30_000 in place.
        assertEquals(1, activity.count("設定する時間が有効な範囲外です。"))
        assertEquals(30_000, timeout())

        val layout = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
        (0 until layout.childCount).map(layout::getChildAt).filterIsInstance<EditText>().single().setText("5")
        activity.press("設定する")
        // 5 minutes times 60_000 ms gives 300_000.
        assertEquals(300_000, timeout())
        assertEquals(1, activity.count("画面タイムアウトを5分に設定しました。"))
        assertEquals(1, activity.count("保存した元の設定: 30秒"))

        activity.press("元に戻す")
        assertEquals(30_000, timeout())
        assertEquals(1, activity.count("保存した元の設定: なし"))
    }

    @Test
    fun grantButtonOpensTheWriteSettingsScreenForThisApp() {
        // Refusing the write-settings op keeps the grant button visible. The text search passes
        // over hidden views, so press would find nothing otherwise.
        shadowOf(app.getSystemService(AppOpsManager::class.java)).setMode(
            AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.packageName, AppOpsManager.MODE_ERRORED
        )
        val activity = start()
        activity.press("設定の変更を許可する")
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, started.action)
        assertEquals("package:${app.packageName}", started.dataString)
    }
}
