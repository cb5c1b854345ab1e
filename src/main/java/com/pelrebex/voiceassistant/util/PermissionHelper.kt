/*
 * Picks the runtime permissions for the running SDK level and checks or requests them as one set.
 * The result of a request goes to the activity's permission-result callback with request code
 * 1001.
 */
package com.pelrebex.voiceassistant.util

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

/**
 * 运行时权限：录音，以及 Android 13 起的通知权限（前台服务通知要显示）。
 */
object PermissionHelper {

    private const val REQUEST_CODE = 1001

    /**
     * POST_NOTIFICATIONS only exists from API 33 on, so it is asked for only there.
     */
    private fun requiredPermissions(): Array<String> =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
        } else {
            arrayOf(Manifest.permission.RECORD_AUDIO)
        }

    /**
     * True only if every listed permission is granted.
     */
    fun hasAllPermissions(activity: Activity): Boolean = requiredPermissions().all {
        ContextCompat.checkSelfPermission(activity, it) == PackageManager.PERMISSION_GRANTED
    }

    fun requestAllPermissions(activity: Activity) {
        ActivityCompat.requestPermissions(activity, requiredPermissions(), REQUEST_CODE)
    }
}
