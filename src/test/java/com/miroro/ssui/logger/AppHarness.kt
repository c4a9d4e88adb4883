package com.miroro.ssui.logger

import android.app.Application
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.work.Clock
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import com.facebook.react.ReactApplication
import com.miroro.customerspark.MainActivity
import com.miroro.ssui.logger.commons.Constants
import com.miroro.ssui.logger.core.executors.LogFileExecutor
import com.miroro.ssui.logger.core.workers.SendLogsWork
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.ExecutorService
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * Starts the app from its launcher intent (MainApplication, MainActivity, React context) on a validated
 * network, and gives the Logger module as JavaScript's NativeModules would. WorkManager and
 * LogFileExecutor are process singletons that would outlive the Application of an earlier test,
 * so they are dropped first. A clock, when given, is WorkManager's, so a test can skip back-offs.
 */
class AppHarness(clock: Clock? = null) {
    val app: Application = RuntimeEnvironment.getApplication()

    init {
        dropLogFileExecutor()
        clearStatic(WorkManagerImpl::class.java, "sDefaultInstance")
        clearStatic(WorkManagerImpl::class.java, "sDelegatedInstance")
        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
        if (clock != null) {
            WorkManager.initialize(app, Configuration.Builder().setClock(clock).build())
        }
    }

    val activity = Robolectric.buildActivity(
        MainActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)
    ).setup()

    val logger = (app as ReactApplication).reactNativeHost.reactInstanceManager
        .currentReactContext.getNativeModule("Logger") as LoggerModule

    /** Drops the logger's file executor, so the next entry starts a new one, as a new process would. */
    fun dropLogFileExecutor() = clearStatic(LogFileExecutor::class.java, "instance")

    private fun clearStatic(type: Class<*>, field: String) =
        type.getDeclaredField(field).apply { isAccessible = true }.set(null, null)

    fun file(index: String) = File(app.filesDir, "$index.${Constants.LOG_FILE_EXTENSION}")

    /** Waits for the writes queued so far, which run one after another on the logger's thread. */
    fun awaitWrites(seconds: Long = 60) {
        val executor = LogFileExecutor::class.java.getDeclaredField("fileWriteExecutor")
            .apply { isAccessible = true }.get(LogFileExecutor.getInstance(app)) as ExecutorService
        executor.submit {}.get(seconds, TimeUnit.SECONDS)
    }

    /** The entries in a log file, once the queued writes are done. */
    fun entries(index: String): List<JSONObject> {
        awaitWrites()
        return events(file(index).readText())
    }

    fun sendWork(): List<WorkInfo> =
        WorkManager.getInstance(app).getWorkInfosByTag(SendLogsWork::class.java.name).get()

    /** Idles the main looper, where WorkManager starts work, until [done] holds. */
    fun await(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!done()) {
            if (System.currentTimeMillis() > end) fail("timed out: " + sendWork().map { it.state })
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    fun awaitSendWork(vararg states: WorkInfo.State): List<WorkInfo> {
        await { sendWork().map { it.state }.sorted() == states.sorted() }
        return sendWork()
    }

    companion object {
        fun events(content: String) =
            content.split(Constants.LOG_SPLIT).filter { it.isNotEmpty() }.map { JSONObject(it) }
    }
}

/** A local log server: answers each POST with the next reply (the last one repeats). */
class LocalLogServer(vararg val replies: String = arrayOf("""{"statusCode":"200"}""")) : AutoCloseable {
    val bodies: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())
    val contentTypes: MutableList<String?> = java.util.Collections.synchronizedList(mutableListOf())
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/logs") { exchange ->
            val reply = synchronized(bodies) {
                bodies.add(exchange.requestBody.readBytes().decodeToString())
                contentTypes.add(exchange.requestHeaders.getFirst("Content-Type"))
                replies[minOf(bodies.size, replies.size) - 1].toByteArray()
            }
            exchange.sendResponseHeaders(200, reply.size.toLong())
            exchange.responseBody.use { it.write(reply) }
        }
        start()
    }
    val url = "http://127.0.0.1:${server.address.port}/logs"

    /** The events of each request, as the server got them. */
    fun events(): List<List<JSONObject>> = bodies.toList().map { body ->
        JSONObject(body).getJSONArray("events").let { array -> List(array.length()) { array.getJSONObject(it) } }
    }

    override fun close() = server.stop(0)
}
