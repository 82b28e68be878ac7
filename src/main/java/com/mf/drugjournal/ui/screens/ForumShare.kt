/*
 * Renders a button that hands a journal entry to an external forum app's composer activity, plus a
 * dialog that offers a download when the hand-off fails. On click, compatible checks the forum
 * package's signing certificate and whether the composer is exported before any intent is built.
 * The intent carries a draft id derived from key, the body text and, when a curve is given, a
 * thinned, normalised plot. A failed check or launch sets needsForum to show the dialog, and
 * downloadFailed switches that dialog from opening the link to copying it.
 */
package com.mf.drugjournal.ui.screens

import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import com.mf.drugjournal.data.JournalCurve
import java.security.MessageDigest
import java.util.UUID
import kotlin.math.roundToInt

private const val FORUM = "top.mindflux.lacuneo.forum"
private const val FORUM_CERT = "5d5d669f2355b40021620ed884894b062e9b4ad8b47d1117ae76280903066404"
private const val FORUM_DOWNLOAD = "https://forum-downloads.example/community-apps/forum-latest.apk"

// True when the forum app is signed with the expected certificate and its composer activity is exported.
private fun compatible(pm: PackageManager, target: ComponentName): Boolean = try {
    val trusted = if (Build.VERSION.SDK_INT >= 28) {
        // The hex constant becomes raw bytes, two hex digits per byte, because
        // hasSigningCertificate with CERT_INPUT_SHA256 compares byte arrays.
        val bytes = FORUM_CERT.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
        pm.hasSigningCertificate(FORUM, bytes, PackageManager.CERT_INPUT_SHA256)
    } else {
        @Suppress("DEPRECATION") val info = pm.getPackageInfo(FORUM, PackageManager.GET_SIGNATURES)
        // singleOrNull yields null for zero or several signatures, so on older releases only a
        // single-signer package can match.
        val signature = info.signatures?.singleOrNull()
        signature != null && MessageDigest.getInstance("SHA-256")
            .digest(signature.toByteArray())
            .joinToString("") { "%02x".format(it) } == FORUM_CERT
    }
    // The && short-circuits, so the activity is looked up only for a trusted package; a missing
    // package or activity throws NameNotFoundException, which becomes false.
    trusted && pm.getActivityInfo(target, 0).exported
} catch (e: PackageManager.NameNotFoundException) {
    false
}

@Composable
fun ForumShare(key: String, body: String, curve: JournalCurve? = null) {
    val context = LocalContext.current
    var needsForum by remember { mutableStateOf(false) }
    var downloadFailed by remember { mutableStateOf(false) }
    val target = ComponentName(FORUM, "top.mindflux.lacuneo.forum.JournalComposer")
    TextButton(onClick = {
        val pm = context.packageManager
        if (!compatible(pm, target)) {
            needsForum = true
            return@TextButton
        }
        val draftId = UUID.nameUUIDFromBytes(key.toByteArray()).toString()
        val intent = Intent("com.mf.drugjournal.OPEN_COMPOSER").setComponent(target)
            .putExtra("draft_id", draftId)
            .putExtra(Intent.EXTRA_TEXT, body)
        curve?.let { c ->
            // Thin the curve to about 240 samples, keeping the last and the peak,
            // and scale time and value to 0..1000 relative to the span and the peak.
            val t0 = c.points.first().time
            val span = (c.points.last().time - t0).toDouble()
            // Ceiling division: 1000 points give a step of 5, keeping indices 0, 5, …, 995 (200
            // samples) before the last and peak indices are added.
            val step = (c.points.size + 239) / 240
            // A set, so a last or peak index already on the step grid is not sent twice.
            val indices = (c.points.indices step step).toMutableSet()
            indices += c.points.lastIndex
            indices += c.points.indexOf(c.peak)
            intent.putExtra(
                "relative_plot",
                indices.sorted().joinToString(" ") {
                    val p = c.points[it]
                    // Example: for points spanning times 0 to 120, a point at time 30 maps to x
                    // 250, and a point at half the peak value maps to y 500.
                    val x = ((p.time - t0) / span * 1000).roundToInt()
                    val y = (p.value / c.peak.value * 1000).roundToInt()
                    "$x,$y"
                },
            )
        }
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            // A launch failure shows the same download dialog instead of crashing.
            needsForum = true
        } catch (e: SecurityException) {
            needsForum = true
        }
    }) { Text("分享到论坛") }

    if (needsForum) AlertDialog(
        onDismissRequest = { needsForum = false },
        confirmButton = {
            TextButton(onClick = {
                if (downloadFailed) {
                    // Reached only after viewing the link failed; the link is copied and the
                    // dialog closes.
                    context.getSystemService(ClipboardManager::class.java)
                        .setPrimaryClip(ClipData.newPlainText("论坛 APK", FORUM_DOWNLOAD))
                    needsForum = false
                } else try {
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(FORUM_DOWNLOAD)))
                    needsForum = false
                } catch (e: ActivityNotFoundException) {
                    // The dialog stays open, now offering to copy the link and showing it in its
                    // text.
                    downloadFailed = true
                }
            }) { Text(if (downloadFailed) "复制下载链接" else "下载论坛 APK") }
        },
        dismissButton = { TextButton(onClick = { needsForum = false }) { Text("取消") } },
        title = { Text("需要留白论坛 APK") },
        text = { Text(if (downloadFailed) "请用浏览器打开 $FORUM_DOWNLOAD" else "安装留白社区 1.3.1 或更高版本后，回到这里即可打开论坛编辑器。") },
    )
}
