package com.mf.drugjournal

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.mf.drugjournal.update.Updater
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The README's start command: starts the app and writes the first screen to target/first-screen.png. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class AppTest {
    init { startFresh() }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun startsImportsAndSwitchesTabs() {
        val repo = (rule.activity.application as App).repo
        val found = runBlocking { withTimeout(10_000) { repo.search("diaz").first { it.isNotEmpty() } } }
        assertEquals("diazepam", found.first().name)
        rule.waitForIdle()
        val view = rule.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/first-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }

        rule.onNodeWithText("药物记录").assertExists()
        rule.onNodeWithText("留白 · 研究").assertExists()
        rule.onNodeWithText("搜索药物").assertExists()
        rule.onNodeWithText("时间轴").performClick()
        rule.onNodeWithText("今天").assertExists()
        rule.onNodeWithText("我的").performClick()
        rule.onNodeWithText("检查更新").assertExists()
        rule.onNodeWithText("记录").performClick()
        rule.onNodeWithText("搜索药物").assertExists()
    }
}

/**
 * Robolectric runs a class's tests in one process, but AndroidViewModelFactory keeps the first
 * test's Application; dropping it gives each test's view model that test's App. The update check at
 * start finds no server: port 1 on this machine is closed.
 */
fun startFresh() {
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
    Updater.manifestUrl = "http://127.0.0.1:1/update.json"
}

/** Waits up to 10 s; waitForIdle lets the main looper run what the app's coroutines post to it. */
fun ComposeTestRule.waitFor(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "condition not met in 10 s" }
        Thread.sleep(20)
        waitForIdle()
    }
}

fun ComposeTestRule.waitForText(text: String, substring: Boolean = false) =
    waitFor { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }
