/*
 * Holds the journal screen's state as StateFlows and forwards writes to the repository on
 * viewModelScope. Update checking and installing share one UpdateState, each step changing only
 * its own fields through copy. The search text in query and the browsed day in _viewDay drive
 * searchResults and dayEntries through flatMapLatest, which drops the previous repository flow
 * whenever a new value arrives. Interactions and all entries come straight from the repository.
 */
package com.mf.drugjournal.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.mf.drugjournal.App
import com.mf.drugjournal.data.DayMath
import com.mf.drugjournal.data.DrugRepo
import com.mf.drugjournal.data.Entry
import com.mf.drugjournal.data.Interaction
import com.mf.drugjournal.data.JournalDay
import com.mf.drugjournal.data.Substance
import com.mf.drugjournal.update.Updater
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.time.LocalDate

class MainViewModel(app: Application) : AndroidViewModel(app) {
    /**
     * The cast fails with ClassCastException at construction unless the Application is an App.
     */
    private val repo: DrugRepo = (app as App).repo

    // —— 软件更新 ——
    private val _update = MutableStateFlow(UpdateState())
    val update: StateFlow<UpdateState> = _update.asStateFlow()

    /** [showResult] 为 true 时，无更新也给出提示。 */
    fun checkUpdate(showResult: Boolean = false) {
        viewModelScope.launch {
            // Clearing message here stops text from an earlier check staying visible during a new
            // one.
            _update.value = _update.value.copy(checking = true, message = null)
            val info = withContext(Dispatchers.IO) {
                Updater.check(9)
            }
            // A null info means no update was found, and only an explicit request (showResult)
            // then gets a message.
            _update.value = _update.value.copy(
                checking = false, info = info,
                message = if (info == null && showResult) "已是最新版本" else null,
            )
        }
    }

    /** 下载安装包并拉起系统安装器。 */
    fun installUpdate() {
        viewModelScope.launch {
            // Without pending update info there is nothing to download, so the call does nothing.
            val info = _update.value.info ?: return@launch
            _update.value = _update.value.copy(downloading = true, message = null)
            // Download errors are caught and turned into a message instead of crashing the
            // coroutine.
            runCatching {
                withContext(Dispatchers.IO) {
                    Updater.download(getApplication(), info)
                }
            }.onSuccess { file ->
                runCatching {
                    // Runs after withContext returns, so the installer is started from the main
                    // dispatcher.
                    Updater.install(getApplication(), file)
                }.onSuccess {
                    // Clearing info hides the update prompt only once the installer has started.
                    // On failure info is kept, so the user can try again.
                    _update.value = _update.value.copy(downloading = false, info = null)
                }.onFailure { e ->
                    _update.value = _update.value.copy(
                        downloading = false,
                        message = "无法启动安装：" + (e.message ?: "未知错误"),
                    )
                }
            }.onFailure { e ->
                _update.value = _update.value.copy(downloading = false, message = e.message ?: "下载失败")
            }
        }
    }

    /**
     * Only info is cleared. Any message or the checking and downloading flags stay as they are.
     */
    fun dismissUpdate() { _update.value = _update.value.copy(info = null) }

    /**
     * Starts blank, so searchResults stays empty until onQuery gets non-blank text.
     */
    private val query = MutableStateFlow("")
    /** 查询为空白时不检索。 */
    val searchResults: StateFlow<List<Substance>> = query
        .flatMapLatest { q ->
            if (q.isBlank()) flowOf(emptyList()) else repo.search(q)
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    // —— 日记日期导航：当前浏览的“哪一天”（默认今天）——
    private val _viewDay = MutableStateFlow(DayMath.dayFor(System.currentTimeMillis()))
    /**
     * The default day is computed once, when the view model is created.
     */
    val viewDay: StateFlow<JournalDay> = _viewDay.asStateFlow()

    /** 当前浏览日内的记录。 */
    val dayEntries: StateFlow<List<Entry>> = _viewDay
        .flatMapLatest { repo.entriesBetween(it.start, it.end) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /** 相互作用列表，立即开始收集。 */
    val interactions: StateFlow<List<Interaction>> = repo.interactions
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * Stays subscribed for 5 seconds after the last collector leaves, so brief interruptions in
     * collection do not restart the query.
     */
    val all: StateFlow<List<Entry>> = repo.allEntries()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    fun onQuery(q: String) { query.value = q }

    fun prevDay() { _viewDay.value = DayMath.shift(_viewDay.value, -1) }
    /** 不允许前进到今天之后。 */
    fun nextDay() {
        val today = DayMath.dayFor(System.currentTimeMillis())
        val next = DayMath.shift(_viewDay.value, 1)
        // Relies on key growing with the date. When today is being viewed, next is tomorrow with a
        // larger key, so the day does not change.
        if (next.key <= today.key) _viewDay.value = next
    }
    fun goToday() { _viewDay.value = DayMath.dayFor(System.currentTimeMillis()) }
    fun setDay(date: LocalDate) { _viewDay.value = DayMath.dayAt(date) }

    fun save(
        name: String, display: String,
        dose: Double, unit: String, route: String, timeMillis: Long, note: String,
        icl: String, hl: Double?, intensity: Int = 2,
    ) = viewModelScope.launch {
        // Runs in viewModelScope and returns its Job. It is cancelled if the view model is cleared
        // first.
        repo.save(name, display, dose, unit, route, timeMillis, note, icl, hl, intensity)
    }
    fun delete(id: String) = viewModelScope.launch { repo.delete(id) }
    fun clear() = viewModelScope.launch { repo.clear() }
}
