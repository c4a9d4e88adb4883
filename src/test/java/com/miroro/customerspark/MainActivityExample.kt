package com.miroro.customerspark

import androidx.work.WorkInfo
import com.facebook.react.bridge.JavaOnlyMap
import com.miroro.ssui.logger.AppHarness
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Not a test: the app's start under Robolectric (README, "Run the app"). It launches MainActivity
 * from the launcher intent, does JavaScript's part with the Logger module, and pauses the app so
 * the entries go to the log server at -Dlog.server.url, which prints to -Dlog.server.output.
 */
@RunWith(RobolectricTestRunner::class)
class MainActivityExample {

  @Test
  fun run() {
    val url = requireNotNull(System.getProperty("log.server.url")) { "set -Dlog.server.url" }
    val app = AppHarness()
    val logger = app.logger
    logger.create("main")
    logger.setConfig("main", JavaOnlyMap.of("url", url, "index", "customerspark", "format", "json"))
    logger.setUserInfo("main", JavaOnlyMap.of("userId", "associate-1", "country", "US", "storeNumber", "0042"))
    logger.setSessionInfo("main", "session-1")
    logger.info("main", "App opened", JavaOnlyMap.of("screen", "home"))
    logger.warn("main", "Slow response", JavaOnlyMap.of("screen", "orders", "ms", 1200))
    app.awaitWrites()
    println("Log file ${app.file("customerspark")}:\n${app.file("customerspark").readText()}\n")

    app.activity.pause()
    println("Sending: ${app.awaitSendWork(WorkInfo.State.SUCCEEDED).single().state}\n")
    System.getProperty("log.server.output")?.let { println("The log server got:\n${File(it).readText()}") }
  }
}
