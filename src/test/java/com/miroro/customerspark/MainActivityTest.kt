/*
 * Launches the app under Robolectric and checks four things. The launcher activity shows the
 * launch_screen layout in a dialog, asks for portrait orientation and ends up with a React context
 * that holds the Logger module. A later intent then replaces the one the activity started with.
 */
package com.miroro.customerspark

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.view.LayoutInflater
import android.view.ViewGroup
import com.facebook.react.ReactApplication
import com.miroro.ssui.logger.LoggerModule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

  @Test
  fun launcherStartsActivityWithSplashPortraitAndLoggerModule() {
    val app = RuntimeEnvironment.getApplication()
    // The class comes from the launcher intent instead of naming MainActivity, so the test fails
    // if the manifest's launcher entry points elsewhere.
    val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    @Suppress("UNCHECKED_CAST")
    val activityClass = Class.forName(launch.component!!.className) as Class<Activity>
    val activity = Robolectric.buildActivity(activityClass, launch).setup().get()

    val splash = ShadowDialog.getLatestDialog()
    assertTrue(splash.isShowing)
    // The splash layout is the first child of the dialog's content view. Matching its class and
    // background color against a freshly inflated launch_screen shows it is that layout.
    val shown = splash.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0)
    val launchScreen = LayoutInflater.from(app).inflate(R.layout.launch_screen, null)
    assertEquals(launchScreen.javaClass, shown.javaClass)
    assertEquals((launchScreen.background as ColorDrawable).color, (shown.background as ColorDrawable).color)
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
    val reactContext = (app as ReactApplication).reactNativeHost.reactInstanceManager.currentReactContext
    assertTrue(reactContext.getNativeModule("Logger") is LoggerModule)
  }

  @Test
  fun newIntentReplacesTheActivityIntent() {
    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    val deepLink = Intent(Intent.ACTION_VIEW, Uri.parse("customerspark://orders/42"))
    controller.newIntent(deepLink)
    assertSame(deepLink, controller.get().intent)
  }
}
