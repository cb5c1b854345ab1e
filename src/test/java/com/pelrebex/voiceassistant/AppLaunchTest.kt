/*
 * Launches the activity logged out and checks which panes show at first. It then checks that the
 * tab buttons swap the phone and WeChat panels and set currentTab to 1 for WeChat and 0 for phone.
 */
package com.pelrebex.voiceassistant

import com.pelrebex.voiceassistant.TestApp.click
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppLaunchTest {

    @Test
    fun launchesToTheLoginPaneAndTheTabsSwitchThePanels() {
        val activity = AppHost.launch().get()
        fun shown(id: Int) = TestApp.shown(activity, id)
        // The order is login pane, main pane, phone panel, WeChat panel.
        assertEquals(listOf(true, false, true, false),
            listOf(shown(R.id.layoutLogin), shown(R.id.layoutMain), shown(R.id.panelPhone), shown(R.id.panelWechat)))

        click(activity, R.id.btnTabWeChat)
        assertEquals(listOf(false, true), listOf(shown(R.id.panelPhone), shown(R.id.panelWechat)))
        assertEquals(1, activity.currentTab)

        click(activity, R.id.btnTabPhone)
        assertEquals(listOf(true, false), listOf(shown(R.id.panelPhone), shown(R.id.panelWechat)))
        assertEquals(0, activity.currentTab)
    }
}
