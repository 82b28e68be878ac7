/*
 * Builds the app's root screen: a fixed header and three switchable screens inside a Scaffold with
 * a bottom navigation bar, plus an update dialog laid over them. The selected tab index is held
 * locally and chooses which screen AnimatedContent shows, and every screen gets the same view
 * model. The dialog reads the view model's update state, and its buttons call back into the view
 * model to start installing or to dismiss. While a download runs, the dialog switches to a
 * progress view with no buttons.
 */
package com.mf.drugjournal.ui

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.EditNote
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.Timeline
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.NavigationBarItemColors
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.mf.drugjournal.update.UpdateInfo
import com.mf.drugjournal.ui.screens.MineScreen
import com.mf.drugjournal.ui.screens.RecordScreen
import com.mf.drugjournal.ui.screens.TimelineScreen

@Composable
fun AppNav(vm: MainViewModel) {
  // Tab index 0, 1 and 2 maps to the record, timeline and mine screens. rememberSaveable keeps the
  // chosen tab across configuration changes.
  var tab by rememberSaveable { mutableIntStateOf(0) }
  // collectAsState recomposes this function each time the view model publishes a new update state.
  val update by vm.update.collectAsState()

  val info: UpdateInfo? = update.info
  // The dialog stays up while downloading even if info is null, so the progress view cannot
  // disappear partway through a download.
  if (info != null || update.downloading) {
    AlertDialog(
      onDismissRequest = { if (!update.downloading && info?.force != true) vm.dismissUpdate() },
      title = {
        Text(
          when {
            // Downloading is checked first, so a forced update that is downloading shows the
            // download title rather than the forced one.
            update.downloading -> "正在下载更新"
            info?.force == true -> "需要更新后才能继续使用"
            else -> "发现新版本 ${info?.version ?: ""}"
          },
        )
      },
      text = {
        if (update.downloading) {
          // A CircularProgressIndicator without a progress value is indeterminate, because no
          // download progress is passed in.
          Column(horizontalAlignment = Alignment.CenterHorizontally) {
            CircularProgressIndicator()
            Text(
              "下载完成后会打开系统安装界面，点一次「安装」即可完成更新。",
              modifier = Modifier.padding(top = 12.dp),
              style = MaterialTheme.typography.bodyMedium,
              textAlign = TextAlign.Center,
            )
          }
        } else {
          Column(horizontalAlignment = Alignment.Start) {
            Text(
              (info?.notes ?: "").ifBlank { "改进体验与稳定性。" },
              style = MaterialTheme.typography.bodyMedium,
            )
            // Forced updates get an extra sentence before the shared note that installing over the
            // app keeps local data.
            Text(
              if (info?.force == true) {
                "这是一次强制更新：必须完成更新才能继续使用。更新为覆盖安装，记录与本机数据不受影响。"
              } else {
                "更新为覆盖安装，记录与本机数据不受影响。"
              },
              style = MaterialTheme.typography.labelMedium,
              color = MaterialTheme.colorScheme.onSurfaceVariant,
              modifier = Modifier.padding(top = 10.dp),
            )
          }
        }
      },
      confirmButton = {
        if (!update.downloading) {
          // The install button is not shown during a download, so it cannot start a second
          // install.
          Button(onClick = { vm.installUpdate() }) { Text("安装") }
        }
      },
      dismissButton = {
        if (!update.downloading && info?.force != true) {
          // There is no "later" button for forced updates or during a download, which leaves
          // install as the only way out of a forced prompt.
          TextButton(onClick = { vm.dismissUpdate() }) { Text("稍后") }
        }
      },
    )
  }

  Scaffold(
    containerColor = MaterialTheme.colorScheme.surface,
    bottomBar = {
      NavigationBar(
        containerColor = MaterialTheme.colorScheme.surfaceContainerLowest,
      ) {
        NavigationBarItem(
          selected = tab == 0,
          onClick = { tab = 0 },
          icon = { Icon(Icons.Outlined.EditNote, contentDescription = "记录", modifier = Modifier.size(22.dp)) },
          label = { Text("记录", style = MaterialTheme.typography.labelSmall) },
          colors = navColors(),
        )
        NavigationBarItem(
          selected = tab == 1,
          onClick = { tab = 1 },
          icon = { Icon(Icons.Outlined.Timeline, contentDescription = "时间轴", modifier = Modifier.size(22.dp)) },
          label = { Text("时间轴", style = MaterialTheme.typography.labelSmall) },
          colors = navColors(),
        )
        NavigationBarItem(
          selected = tab == 2,
          onClick = { tab = 2 },
          icon = { Icon(Icons.Outlined.Person, contentDescription = "我的", modifier = Modifier.size(22.dp)) },
          label = { Text("我的", style = MaterialTheme.typography.labelSmall) },
          colors = navColors(),
        )
      }
    },
  ) { pad ->
    Column(modifier = Modifier.fillMaxSize().padding(pad), horizontalAlignment = Alignment.Start) {
      AppHeader()
      // Switching tabs cross-fades the screens: the new one fades in over 220 ms while the old one
      // fades out over 180 ms.
      AnimatedContent(
        targetState = tab,
        modifier = Modifier.fillMaxSize(),
        transitionSpec = { fadeIn(tween(220)) togetherWith fadeOut(tween(180)) },
        label = "tabs",
      ) { t ->
        when (t) {
          // Any index other than 0 or 1 falls through to the mine screen.
          0 -> RecordScreen(vm)
          1 -> TimelineScreen(vm)
          else -> MineScreen(vm)
        }
      }
    }
  }
}

@Composable
private fun AppHeader() {
  // Only a title column is placed in this row, and weight(1f) gives it the full remaining width.
  Row(
    modifier = Modifier
      .fillMaxWidth()
      .padding(start = 18.dp, top = 14.dp, end = 18.dp, bottom = 6.dp),
    horizontalArrangement = Arrangement.Start,
    verticalAlignment = Alignment.CenterVertically,
  ) {
    Column(Modifier.weight(1f)) {
      Text("药物记录", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.SemiBold)
      Text(
        "留白 · 研究",
        style = MaterialTheme.typography.labelSmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
      )
    }
  }
}

/**
 * All three navigation items share these colors. The selected icon uses onPrimaryContainer so it
 * contrasts with the primaryContainer indicator pill behind it.
 */
@Composable
private fun navColors(): NavigationBarItemColors = NavigationBarItemDefaults.colors(
  selectedIconColor = MaterialTheme.colorScheme.onPrimaryContainer,
  selectedTextColor = MaterialTheme.colorScheme.onSurface,
  indicatorColor = MaterialTheme.colorScheme.primaryContainer,
  unselectedIconColor = MaterialTheme.colorScheme.onSurfaceVariant,
  unselectedTextColor = MaterialTheme.colorScheme.onSurfaceVariant,
)
