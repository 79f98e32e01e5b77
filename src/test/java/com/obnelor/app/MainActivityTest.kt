package com.obnelor.app

import android.app.Application
import androidx.test.platform.app.InstrumentationRegistry
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = InstrumentationRegistry.getInstrumentation().targetContext as Application

    @Test
    fun launcherStartsMainScreen() {
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(MainActivity::class.java.name, launch.component!!.className)

        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        val switchButton = activity.findViewById<android.widget.Button>(R.id.cameraSwitchButton)
        assertEquals(app.getString(R.string.camera_front_button), switchButton.text.toString())
    }
}
