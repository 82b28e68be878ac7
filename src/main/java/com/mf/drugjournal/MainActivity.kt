/*
 * Hosts the Compose UI, handing AppNav the activity-scoped MainViewModel and starting an update
 * check.
 */
package com.mf.drugjournal

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import com.mf.drugjournal.ui.AppNav
import com.mf.drugjournal.ui.MainViewModel
import com.mf.drugjournal.ui.theme.AppTheme

class MainActivity : ComponentActivity() {
    /**
     * viewModels() keeps one instance across configuration changes, yet onCreate still calls
     * checkUpdate again after each recreation.
     */
    private val vm: MainViewModel by viewModels()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            AppTheme { AppNav(vm) }
        }
        // check for updates on launch
        vm.checkUpdate()
    }
}
