/*
 * Builds the app-wide DrugRepo once per process, on the Room database and an IO coroutine scope.
 */
package com.mf.drugjournal

import android.app.Application
import com.mf.drugjournal.data.AppDatabase
import com.mf.drugjournal.data.DrugRepo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

class App : Application() {
    lateinit var repo: DrugRepo
        private set
    override fun onCreate() {
        super.onCreate()
        // SupervisorJob lets one failed child coroutine fail without cancelling the rest.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        repo = DrugRepo(AppDatabase.build(this), this, scope)
    }
}
