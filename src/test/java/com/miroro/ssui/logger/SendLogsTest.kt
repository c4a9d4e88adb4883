/*
 * Checks how log files reach a LocalLogServer through SendLogsWork jobs started by the app. A
 * pause sends each file in its own text/plain request and empties it. A write that races a pause
 * is kept for the next one. Failing sends stop after three runs, and work without a url or content
 * fails on its first run. An entry too large is dropped, a full file is sent before the next
 * write, and low free space sends every file first.
 */
package com.miroro.ssui.logger

import android.content.ContextWrapper
import android.os.Looper
import androidx.work.Clock
import androidx.work.Data
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo.State.FAILED
import androidx.work.WorkInfo.State.SUCCEEDED
import androidx.work.WorkManager
import com.facebook.react.bridge.JavaOnlyMap
import com.miroro.ssui.logger.core.executors.LogFileExecutor
import com.miroro.ssui.logger.core.workers.SendLogsWork
import java.io.File
import java.time.Duration
import java.util.concurrent.TimeoutException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowStatFs

@RunWith(RobolectricTestRunner::class)
class SendLogsTest {

    private fun JSONObject.message() = getJSONObject("event").getString("message")

    private fun AppHarness.createLogger(id: String, url: String?, index: String) {
        logger.create(id)
        logger.setConfig(id, JavaOnlyMap.of("url", url, "index", index))
    }

    @Test
    fun pauseSendsEachFileOnceAndClearsIt() {
        val h = AppHarness()
        LocalLogServer().use { server ->
            h.createLogger("app", server.url, "orders")
            h.createLogger("other", server.url, "checkout")
            h.logger.info("app", "first", JavaOnlyMap.of("n", 1))
            h.logger.warn("app", "second", JavaOnlyMap.of())
            h.logger.error("other", "third", JavaOnlyMap.of())
            h.awaitWrites()

            h.activity.pause()
            h.awaitSendWork(SUCCEEDED, SUCCEEDED)
            assertEquals(listOf("text/plain", "text/plain"), server.contentTypes)
            // One request per index, with entries in written order. A set is compared because the
            // two jobs may post in either order.
            assertEquals(
                setOf(listOf("orders:first", "orders:second"), listOf("checkout:third")),
                server.events().map { batch -> batch.map { it.getString("index") + ":" + it.message() } }.toSet()
            )
            // Both files are emptied but kept.
            assertEquals("", h.file("orders").readText() + h.file("checkout").readText())

            // The cleared files are not sent again; only what came after the first pause is.
            h.activity.resume()
            h.logger.info("app", "later", JavaOnlyMap.of())
            h.awaitWrites()
            h.activity.pause()
            h.awaitSendWork(SUCCEEDED, SUCCEEDED, SUCCEEDED)
            // The third request carries only the entry written after the resume.
            assertEquals(listOf("later"), server.events()[2].map { it.message() })
        }
    }

    @Test
    fun aWriteDuringAPauseIsKeptForTheNextOne() {
        val h = AppHarness()
        var mainThreadCalls = 0
        // A pause takes filesDir before each file; before the first one, an entry goes to a new file.
        LogFileExecutor.getInstance(object : ContextWrapper(h.app) {
            override fun getFilesDir(): File {
                if (Looper.myLooper() == Looper.getMainLooper() && ++mainThreadCalls == 1) {
                    h.logger.info("late", "late", JavaOnlyMap.of())
                    // Waits at most a second for the late write and swallows a timeout, since that
                    // write may only run once the pause is done.
                    try { h.awaitWrites(1) } catch (_: TimeoutException) {}
                }
                return super.getFilesDir()
            }
        })
        // A null url does not stop a pause from enqueuing work for a file.
        for (id in listOf("a", "b", "late")) h.createLogger(id, null, id)
        h.logger.info("a", "a1", JavaOnlyMap.of())
        h.logger.info("b", "b1", JavaOnlyMap.of())
        h.awaitWrites()

        h.activity.pause()
        // The late entry is still in its file after the first pause.
        assertEquals(listOf("late"), h.entries("late").map { it.message() })
        h.activity.resume().pause()
        // The first pause gives jobs for a and b, and the second gives one for late: three in all.
        assertEquals(3, h.sendWork().size)
    }

    @Test
    fun failedSendsRetryUntilTheThirdRun() {
        var now = System.currentTimeMillis()
        val h = AppHarness(Clock { now })
        // Each reply is either unparsable or a 500. The last reply repeats, so every run fails.
        LocalLogServer("not json", """{"statusCode":"500"}""").use { server ->
            h.createLogger("app", server.url, "retry")
            h.logger.info("app", "kept trying", JavaOnlyMap.of())
            h.awaitWrites()

            h.activity.pause()
            // Moves WorkManager's clock and the main looper past each back-off.
            h.await {
                // Steps WorkManager's clock and the main looper one second per loop until the
                // single job has FAILED.
                now += 1_000
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
                h.sendWork().map { it.state } == listOf(FAILED)
            }
            // Three requests mean three runs, each resending the same single entry.
            assertEquals(3, server.bodies.size)
            assertEquals(listOf("kept trying"), server.events().map { it.single().message() }.distinct())
        }
    }

    @Test
    fun missingUrlOrContentFailsAtOnce() {
        val h = AppHarness()
        LocalLogServer().use { server ->
            h.createLogger("app", null, "nourl")
            h.logger.info("app", "nowhere to go", JavaOnlyMap.of())
            h.awaitWrites()
            h.activity.pause()
            // A job given a url but no content input also fails.
            WorkManager.getInstance(h.app).enqueue(
                OneTimeWorkRequest.Builder(SendLogsWork::class.java)
                    .setInputData(Data.Builder().putString("url", server.url).build()).build()
            )

            // Both jobs fail on their first run, with no retry and no request.
            assertEquals(listOf(1, 1), h.awaitSendWork(FAILED, FAILED).map { it.runAttemptCount })
            assertEquals(0, server.bodies.size)
        }
    }

    @Test
    fun entriesOverTheLimitAreDroppedAndAFullFileIsSentAndStartedAnew() {
        val h = AppHarness()
        LocalLogServer().use { server ->
            h.createLogger("app", server.url, "limits")
            val blob = "x".repeat(4000)
            h.logger.info("app", "first", JavaOnlyMap.of("blob", blob))
            h.logger.info("app", "second", JavaOnlyMap.of("blob", blob))
            // Two 4000-character entries fit together, while a 9300-character one is dropped on
            // its own.
            h.logger.info("app", "too big", JavaOnlyMap.of("blob", "x".repeat(9300)))
            assertEquals(listOf("first", "second"), h.entries("limits").map { it.message() })

            // This third 4000-character entry does not fit after the first two. The file is sent
            // without any pause, and the new entry starts it again.
            h.logger.info("app", "third", JavaOnlyMap.of("blob", blob))
            h.awaitSendWork(SUCCEEDED)
            assertEquals(listOf("first", "second"), server.events().single().map { it.message() })
            assertEquals(listOf("third"), h.entries("limits").map { it.message() })
        }
    }

    @Test
    fun lowFreeSpaceSendsAllFilesBeforeWriting() {
        val h = AppHarness()
        LocalLogServer().use { server ->
            h.createLogger("a", server.url, "a")
            h.createLogger("b", server.url, "b")
            h.logger.info("a", "a1", JavaOnlyMap.of())
            h.logger.info("b", "b1", JavaOnlyMap.of())
            h.awaitWrites()

            // Reports 4 of 100 blocks free for filesDir.
            ShadowStatFs.registerStats(h.app.filesDir, 100, 4, 4)
            // Before a2 is written, both files are sent; a then holds only a2 and b is left empty.
            h.logger.info("a", "a2", JavaOnlyMap.of())
            h.awaitSendWork(SUCCEEDED, SUCCEEDED)
            assertEquals(setOf(listOf("a1"), listOf("b1")), server.events().map { b -> b.map { it.message() } }.toSet())
            assertEquals(listOf("a2"), h.entries("a").map { it.message() })
            assertEquals("", h.file("b").readText())
        }
    }
}
