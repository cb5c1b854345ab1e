package com.pelrebex.voiceassistant

import android.view.View
import android.widget.Button
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppLaunchTest {

    @Test
    fun launchesToTheLoginPaneAndTheTabsSwitchThePanels() {
        val activity = AppHost.launch().get()
        fun shown(id: Int) = activity.findViewById<View>(id).visibility == View.VISIBLE
        assertEquals(listOf(true, false, true, false),
            listOf(shown(R.id.layoutLogin), shown(R.id.layoutMain), shown(R.id.panelPhone), shown(R.id.panelWechat)))

        activity.findViewById<Button>(R.id.btnTabWeChat).performClick()
        assertEquals(listOf(false, true), listOf(shown(R.id.panelPhone), shown(R.id.panelWechat)))
        assertEquals(1, activity.currentTab)

        activity.findViewById<Button>(R.id.btnTabPhone).performClick()
        assertEquals(listOf(true, false), listOf(shown(R.id.panelPhone), shown(R.id.panelWechat)))
        assertEquals(0, activity.currentTab)
    }
}
