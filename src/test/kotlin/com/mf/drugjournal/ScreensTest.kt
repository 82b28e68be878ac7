package com.mf.drugjournal

import android.content.Intent
import android.content.pm.PackageManager
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.getUnclippedBoundsInRoot
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.mf.drugjournal.data.DayMath
import com.mf.drugjournal.data.Entry
import com.mf.drugjournal.data.JournalDay
import com.mf.drugjournal.util.fmtTime
import java.security.MessageDigest
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowApplicationPackageManager

/** The 记录, 时间轴 and 我的 screens in the started app. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class ScreensTest {
    init { startFresh() }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val repo get() = (rule.activity.application as App).repo

    private fun record(name: String, dose: Double, unit: String, icl: String, hl: Double?, time: Long = System.currentTimeMillis()) =
        runBlocking { repo.save(name, name.replaceFirstChar(Char::uppercase), dose, unit, "口服", time, "", icl, hl) }

    private fun pick(query: String, display: String) {
        rule.onNodeWithText("搜索药物").performTextReplacement(query)
        rule.waitForText(display)
        rule.onNodeWithText(display).performClick()
    }

    private fun shows(day: JournalDay) = rule.onNodeWithText("${day.label} ${day.weekday}").assertExists()

    @Test fun searchRanksPrefixFirstAndBlankListsNothing() {
        rule.onNodeWithText("搜索药物").performTextReplacement("co")
        rule.waitForText("Alcohol")
        val top = { text: String -> rule.onNodeWithText(text).getUnclippedBoundsInRoot().top }
        assertTrue(top("Codeine") < top("Alcohol"))
        rule.onNodeWithText("搜索药物").performTextReplacement(" ")
        rule.waitFor { rule.onAllNodesWithText("Codeine").fetchSemanticsNodes().isEmpty() }
    }

    @Test fun recordSavesThePickedSubstanceAndRefusesAnEmptyDose() {
        pick("caff", "Caffeine")
        rule.onNodeWithText("常用剂量：50.0–200.0 mg · 口服").assertExists()
        rule.onNodeWithText("半衰期：5小时").assertExists()
        rule.onNodeWithText("剂量").performTextReplacement("")
        rule.onNodeWithText("保存").assertIsNotEnabled()
        rule.onNodeWithText("剂量").performTextReplacement("120")
        rule.onNodeWithText("3").performClick()
        rule.onNodeWithText("保存").performClick()
        val entries = repo.allEntries()
        var saved = emptyList<Entry>()
        rule.waitFor { saved = runBlocking(Dispatchers.IO) { entries.first() }; saved.isNotEmpty() }
        val e = saved.single()
        assertEquals(listOf<Any?>("caffeine", 120.0, "mg", "口服", "stimulant", 300.0, 3),
            listOf(e.name, e.dose, e.unit, e.route, e.icl, e.hl, e.intensity))
    }

    @Test fun interactionsWithTheDaysEntriesAreShown() {
        record("alprazolam", 0.5, "mg", "benzo", 660.0)
        pick("tram", "Tramadol")
        rule.waitForText("危险")
        rule.onNodeWithText("合用可致严重呼吸抑制与昏迷。").assertExists()
        pick("ibu", "Ibuprofen")
        rule.onNodeWithText("危险").assertDoesNotExist()
        rule.onNodeWithText("注意").assertDoesNotExist()
    }

    @Test fun dayJournalNavigatesPicksAndDeletes() {
        record("caffeine", 100.0, "mg", "stimulant", 300.0)
        val today = DayMath.dayFor(System.currentTimeMillis())
        rule.onNodeWithText("时间轴").performClick()
        rule.waitForText("Caffeine 100.0 mg 口服", substring = true)
        rule.onNodeWithText("›").performClick()
        shows(today)
        rule.onNodeWithText("‹").performClick()
        shows(DayMath.shift(today, -1))
        rule.onNodeWithText("今天").performClick()
        shows(today)

        val date = today.date.withDayOfMonth(if (today.date.dayOfMonth == 1) 2 else 1)
        rule.onNodeWithText("${today.label} ${today.weekday}").performClick()
        rule.onNode(hasText(DateTimeFormatter.ofPattern("EEEE, MMMM d, yyyy", Locale.US).format(date), substring = true)).performClick()
        rule.onNodeWithText("确定").performClick()
        shows(DayMath.dayAt(date))

        rule.onNodeWithText("今天").performClick()
        rule.waitForText("删除") // the day's entries are queried anew
        rule.onNodeWithText("删除").performClick()
        rule.waitFor { rule.onAllNodesWithText("Caffeine 100.0", substring = true).fetchSemanticsNodes().isEmpty() }
    }

    @Test fun curvesShowPeaksAndNameEntriesWithoutOne() {
        val now = System.currentTimeMillis()
        record("caffeine", 100.0, "mg", "stimulant", 300.0, now - 60_000)
        record("caffeine", 50.0, "mg", "stimulant", 300.0, now - 30_000)
        record("ethanol", 20.0, "ml", "depressant", null)
        rule.onNodeWithText("时间轴").performClick()
        rule.waitForText("Caffeine 口服：峰值 ${fmtTime(now - 30_000)} · 149.9 mg")
        rule.onNodeWithText("合计峰值 ${fmtTime(now - 30_000)} · 149.9 mg").assertExists()
        rule.onNodeWithText("Ethanol：单位或半衰期未知，无曲线").assertExists()
    }

    @Config(shadows = [SigningShadow::class])
    @Test fun shareWithoutForumOffersTheDownload() {
        rule.onNodeWithText("时间轴").performClick()
        rule.onNodeWithText("分享到论坛").performClick()
        rule.onNodeWithText("需要留白论坛 APK").assertExists()
        rule.onNodeWithText("下载论坛 APK").performClick()
        val intent = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://forum-downloads.example/community-apps/forum-latest.apk", intent.dataString)
    }

    @Test fun mineCountsClearsAfterConfirmingAndChecks() {
        record("caffeine", 100.0, "mg", "stimulant", 300.0)
        record("ibuprofen", 200.0, "mg", "nsaid", 120.0)
        rule.onNodeWithText("我的").performClick()
        rule.waitForText("共 2 条记录")
        rule.onNodeWithText("清空记录").performClick()
        rule.onNodeWithText("取消").performClick()
        rule.onNodeWithText("共 2 条记录").assertExists()
        rule.onNodeWithText("清空记录").performClick()
        rule.onNodeWithText("清空").performClick()
        rule.waitForText("共 0 条记录")
        // No update server answers: the manual check still ends in 已是最新版本, with no offer.
        rule.onNodeWithText("检查更新").performClick()
        rule.waitForText("已是最新版本")
    }
}

/** Robolectric lacks hasSigningCertificate; like Android, an app that isn't installed has no certificate. */
@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
class SigningShadow : ShadowApplicationPackageManager() {
    @Implementation protected fun hasSigningCertificate(packageName: String, certificate: ByteArray, type: Int): Boolean {
        val pm = ApplicationProvider.getApplicationContext<App>().packageManager
        val signers = runCatching { pm.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES).signingInfo!!.apkContentsSigners }
            .getOrDefault(emptyArray())
        return signers.any { MessageDigest.getInstance("SHA-256").digest(it.toByteArray()).contentEquals(certificate) }
    }
}
