/*
 * Serves as the app's entry point for React Native and WorkManager. One host registers only the
 * Logger package, and WorkManager builds itself from a default configuration.
 */
package com.miroro.customerspark

import android.app.Application
import androidx.work.Configuration
import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.miroro.ssui.logger.LoggerPackage

class MainApplication : Application(), ReactApplication, Configuration.Provider {

  /**
   * Built once per Application, so every getReactNativeHost call returns this same host.
   */
  private val reactNativeHost: ReactNativeHost = object : ReactNativeHost(this) {
    override fun getPackages(): List<ReactPackage> = listOf(LoggerPackage())
  }

  override fun getReactNativeHost(): ReactNativeHost = reactNativeHost

  /**
   * WorkManager initializes itself from this on first use, which sending the logs needs.
   */
  override val workManagerConfiguration: Configuration
    get() = Configuration.Builder().build()
}
