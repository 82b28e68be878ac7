/*
 * Runs the app's update flow under Robolectric against a local HTTP server process started for
 * each test. Each test calls launch with the manifest arguments (version code, version name, APK
 * path, optional "force"). launch starts the server, waits until it is listening, points
 * Updater.manifestUrl at it and only then starts MainActivity. After each test, stop destroys the
 * process. Tests drive the Compose UI through rule and check the installer intent recorded by the
 * application's Robolectric shadow.
 */
package com.mf.drugjournal

import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.mf.drugjournal.update.Updater
import java.io.File
import java.net.ServerSocket
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** Update offers and installs against stubs/UpdateServer.java on 127.0.0.1; this build is version code 9. */
@RunWith(AndroidJUnit4::class)
class UpdateTest {
    init { startFresh() }

    @get:Rule val rule = createEmptyComposeRule()
    @get:Rule val tmp = TemporaryFolder()
    private lateinit var server: Process
    private val app get() = ApplicationProvider.getApplicationContext<App>()

    @After fun stop() { server.destroy() }

    private fun launch(vararg args: String): ActivityScenario<MainActivity> {
        val port = ServerSocket(0).use { it.localPort }
        // stderr is merged into stdout, so a startup error also ends the wait below.
        server = ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/UpdateServer.java", "$port", *args)
            .redirectErrorStream(true).start()
        // The server prints only after it starts, so the manifest is reachable before the activity
        // launches.
        server.inputStream.bufferedReader().readLine() // printed once it listens
        // Must be set before launch, because the offer appears without any click.
        Updater.manifestUrl = "http://127.0.0.1:$port/update.json"
        return ActivityScenario.launch(MainActivity::class.java)
    }

    @Test fun newerVersionIsOfferedAndLaterCloses() {
        // Code 10 is above this build's 9, so an offer appears; the APK path is never fetched
        // here.
        launch("10", "1.1", "none.apk")
        rule.waitForText("发现新版本 1.1")
        rule.onNodeWithText("What is new in 1.1").assertExists()
        rule.onNodeWithText("稍后").performClick()
        rule.onNodeWithText("发现新版本 1.1").assertDoesNotExist()
    }

    @Test fun forcedUpdateCannotBePutOff() {
        launch("10", "1.1", "none.apk", "force")
        rule.waitForText("需要更新后才能继续使用")
        rule.onNodeWithText("稍后").assertDoesNotExist()
    }

    @Test fun sameVersionIsNotOffered() {
        // Code 9 equals this build's, so the manual check reports 已是最新版本.
        launch("9", "1.0", "none.apk")
        rule.onNodeWithText("我的").performClick()
        rule.onNodeWithText("检查更新").performClick()
        rule.waitForText("已是最新版本")
        rule.onNodeWithText("发现新版本", substring = true).assertDoesNotExist()
    }

    @Test fun installDownloadsTheApkAndStartsTheInstaller() {
        // Bytes cycle through 0..255, so the final comparison checks real content.
        val apk = tmp.newFile("app.apk").apply { writeBytes(ByteArray(4096) { it.toByte() }) }
        launch("10", "1.1", apk.path)
        rule.waitForText("安装")
        rule.onNodeWithText("安装").performClick()
        rule.waitFor { shadowOf(app).peekNextStartedActivity() != null }
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
        // The installer gets a content URI with a read grant, not the cache file path.
        assertEquals("content://com.mf.drugjournal.files/updates/update.apk", intent.dataString)
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertArrayEquals(apk.readBytes(), File(app.cacheDir, "update.apk").readBytes())
    }

    @Test fun missingApkLeavesTheFailureOnMine() {
        // none.apk is missing, so /app.apk answers 404.
        launch("10", "1.1", "none.apk")
        rule.waitForText("安装")
        rule.onNodeWithText("安装").performClick()
        // The offer stays open after the failure and must be dismissed before 我的 shows the error.
        rule.waitForText("稍后")
        rule.onNodeWithText("稍后").performClick()
        rule.onNodeWithText("我的").performClick()
        rule.onNodeWithText("下载失败：HTTP 404").assertExists()
    }
}
