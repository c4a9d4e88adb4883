/*
 * Drives the Logger module through AppHarness as JavaScript would, and checks the JSON entries it
 * appends to each index's log file. The tests cover which loggers write at all, level filtering
 * with overrides, inheritance down copy chains, merging of repeated settings, userInfo cleaning
 * and teardown on destroy. Each test gets a new harness from its field initializer, so the process
 * singletons of an earlier test are dropped first. h.entries waits for the writes queued on the
 * logger's thread before reading.
 */
package com.miroro.ssui.logger

import androidx.work.WorkInfo
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import java.util.TimeZone
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LoggerModuleTest {
    private val h = AppHarness()
    private val logger = h.logger
    /**
     * Entry and session times must carry milliseconds and a +0000 offset.
     */
    private val timestamp = Regex("""\d{4}-\d\d-\d\d \d\d:\d\d:\d\d\.\d{3} \+0000""")

    private fun JSONObject.event() = getJSONObject("event")

    private fun levels(index: String) = h.entries(index).map { it.event().getString("level") }

    /**
     * Logs one entry per level in rising order, so a filter can be read off the levels that reach
     * the file.
     */
    private fun logAllLevels(id: String) {
        logger.debug(id, "d", JavaOnlyMap.of())
        logger.info(id, "i", JavaOnlyMap.of())
        logger.warn(id, "w", JavaOnlyMap.of())
        logger.error(id, "e", JavaOnlyMap.of())
    }

    @Test
    fun eachCallAppendsOneEntryWithAllItsParts() {
        logger.create("app")
        logger.setConfig("app", JavaOnlyMap.of("url", "http://127.0.0.1:9/logs", "index", "mobile", "format", "json"))
        logger.setUserInfo("app", JavaOnlyMap.of("userId", "u1", "country", "US", "market", "north", "storeNumber", "0123", "role", "lead"))
        logger.setSessionInfo("app", "s1")
        logger.debug("app", "opened", JavaOnlyMap.of(
            "count", 3, "ok", true, "none", null,
            "tags", JavaOnlyArray.of("a", 1, false, null, JavaOnlyArray.of("b"), JavaOnlyMap.of("c", 2)),
            "nested", JavaOnlyMap.of("k", "v", "list", JavaOnlyArray.of())
        ))
        logger.info("app", "i", JavaOnlyMap.of())
        logger.warn("app", "w", JavaOnlyMap.of())
        logger.error("app", "e", JavaOnlyMap.of())

        val entries = h.entries("mobile")
        // The |^| separator also follows the last entry, not only the gaps between entries.
        assertTrue(h.file("mobile").readText().endsWith("}|^|"))
        assertEquals(listOf("debug", "info", "warn", "error"), entries.map { it.event().getString("level") })
        assertEquals("mobile", entries[0].getString("index"))
        val event = entries[0].event()
        assertEquals("opened", event.getString("message"))
        assertTrue(timestamp.matches(event.getString("timestamp")))
        // Values keep their JSON types and nesting. A top-level null drops its key, so none is
        // missing, while the null inside tags stays.
        assertEquals(
            """{"count":3,"ok":true,"tags":["a",1,false,null,["b"],{"c":2}],"nested":{"k":"v","list":[]}}""",
            event.getJSONObject("params").toString()
        )
        // The string 0123 comes out as the number 123; the other keys keep the order they were
        // given in.
        assertEquals(
            """{"userId":"u1","country":"US","market":"north","storeNumber":123,"role":"lead"}""",
            event.getJSONObject("userInfo").toString()
        )
        val session = event.getJSONObject("sessionInfo")
        assertEquals("s1", session.getString("sessionId"))
        assertEquals(TimeZone.getDefault().id, session.getString("sessionTimeZone"))
        assertTrue(timestamp.matches(session.getString("sessionStartTime")))
        // A logger made by create, not copy, has an empty fields object.
        assertEquals(0, event.getJSONObject("fields").length())
    }

    @Test
    fun unknownIdsAndLoggersWithoutConfigWriteNothing() {
        logger.setConfig("ghost", JavaOnlyMap.of("index", "ghost"))
        logger.setUserInfo("ghost", JavaOnlyMap.of("userId", "u1"))
        logger.setSessionInfo("ghost", "s1")
        logger.setLogLevel("ghost", JavaOnlyMap.of("defaultLevel", "warn"))
        // Copying from an id that was never created gives no working child, so child's entries are
        // dropped too.
        logger.copy("ghost", "child", JavaOnlyMap.of("index", "child"), JavaOnlyMap.of())
        logAllLevels("ghost")
        logAllLevels("child")
        // A created logger that never got setConfig writes nothing, so no .log file appears at
        // all.
        logger.create("bare")
        logAllLevels("bare")

        h.awaitWrites()
        assertEquals(emptyList<String>(), h.app.filesDir.list()!!.filter { it.endsWith(".log") })
    }

    @Test
    fun levelDropsEntriesUnderIt() {
        logger.create("app")
        logger.setConfig("app", JavaOnlyMap.of("index", "levels"))
        logger.setLogLevel("app", JavaOnlyMap.of("defaultLevel", "warn"))
        logAllLevels("app")
        assertEquals(listOf("warn", "error"), levels("levels"))
    }

    /** The levels a child logger lets through under the parent's level, with the given overrides. */
    private fun levelsWith(index: String, logLevel: JavaOnlyMap): List<String> {
        logger.create(index)
        logger.setConfig(index, JavaOnlyMap.of("index", index))
        logger.setUserInfo(index, JavaOnlyMap.of("userId", "u1", "role", "lead"))
        logger.setSessionInfo(index, "s1")
        logger.setLogLevel(index, logLevel)
        // The copy's config is empty, so its entries go to the parent's index. Its screen field
        // gives an override keyed on screen something to match.
        logger.copy(index, "$index-child", JavaOnlyMap.of(), JavaOnlyMap.of("screen", "home"))
        logAllLevels("$index-child")
        return levels(index)
    }

    private fun override(key: Any?, value: Any?, level: Any?) = JavaOnlyMap.of("key", key, "value", value, "level", level)

    @Test
    fun overridesMatchUserInfoSessionAdditionalInfoAndFieldsAndTheLastMatchWins() {
        val all = listOf("debug", "info", "warn", "error")
        for ((key, value) in listOf("userId" to "u1", "sessionId" to "s1", "role" to "lead", "screen" to "home")) {
            // The four keys come from userInfo (userId), the session (sessionId), a userInfo extra
            // (role) and the child's fields (screen). Any one matching override lowers error to
            // debug.
            assertEquals(key, all, levelsWith(key, JavaOnlyMap.of("defaultLevel", "error", "overrides", JavaOnlyArray.of(override(key, value, "debug")))))
        }
        // None of these values match, so only the default error level applies.
        assertEquals(listOf("error"), levelsWith("other", JavaOnlyMap.of("defaultLevel", "error", "overrides", JavaOnlyArray.of(
            override("userId", "u2", "debug"), override("screen", "cart", "debug"), override("sessionStartTime", "x", "debug")
        ))))
        // Both overrides match and the later one wins. warn replaces debug, so debug and info are
        // dropped.
        assertEquals(listOf("warn", "error"), levelsWith("last", JavaOnlyMap.of("defaultLevel", "error", "overrides", JavaOnlyArray.of(
            override("userId", "u1", "debug"), override("sessionId", "s1", "warn")
        ))))
    }

    @Test
    fun malformedLevelsAndOverridesAreSkipped() {
        // Entries that are not maps or lack a string key, value or level are dropped.
        assertEquals(listOf("error"), levelsWith("skipped", JavaOnlyMap.of("defaultLevel", "error", "overrides", JavaOnlyArray.of(
            "userId", JavaOnlyMap.of("key", "userId", "value", "u1"), override(1, "u1", "debug"),
            override("userId", true, "debug"), override("userId", "u1", null)
        ))))
        // Without a string defaultLevel everything is logged and the overrides are ignored.
        val all = listOf("debug", "info", "warn", "error")
        // Without a default, even an override that would raise the level to error is ignored.
        assertEquals(all, levelsWith("nodefault", JavaOnlyMap.of("overrides", JavaOnlyArray.of(override("userId", "u1", "error")))))
        assertEquals(all, levelsWith("numeric", JavaOnlyMap.of("defaultLevel", 3)))
        // An unknown or empty level filters nothing.
        assertEquals(all, levelsWith("unknown", JavaOnlyMap.of("defaultLevel", "verbose")))
        assertEquals(all, levelsWith("empty", JavaOnlyMap.of("defaultLevel", "")))
    }

    @Test
    fun childLoggersInheritFromTheParentChainAndAddTheirOwnFields() {
        logger.create("parent")
        logger.setConfig("parent", JavaOnlyMap.of("url", "http://127.0.0.1:9/logs", "index", "family"))
        logger.setUserInfo("parent", JavaOnlyMap.of("userId", "u1", "country", "US", "role", "lead"))
        logger.setSessionInfo("parent", "s1")
        logger.setLogLevel("parent", JavaOnlyMap.of("defaultLevel", "info"))
        logger.copy("parent", "child", JavaOnlyMap.of(), JavaOnlyMap.of(
            "screen", "home", "tab", "orders", "empty", "", "count", 2, "userId", "x", "sessionId", "y", "role", "z"
        ))
        // The grandchild gets its own index, "grand", so its entries stay apart from the "family"
        // file.
        logger.copy("child", "grandchild", JavaOnlyMap.of("index", "grand"), JavaOnlyMap.of("screen", "cart"))
        // This merges into the inherited userInfo: country becomes CA and team is added. The
        // child's own userInfo, logged after this call, stays unchanged.
        logger.setUserInfo("grandchild", JavaOnlyMap.of("country", "CA", "team", "blue"))

        logger.debug("child", "dropped", JavaOnlyMap.of())
        logger.info("child", "from child", JavaOnlyMap.of())
        logger.debug("grandchild", "dropped", JavaOnlyMap.of())
        logger.info("grandchild", "from grandchild", JavaOnlyMap.of())

        val child = h.entries("family").single().event()
        assertEquals("from child", child.getString("message"))
        assertEquals("""{"userId":"u1","country":"US","role":"lead"}""", child.getJSONObject("userInfo").toString())
        assertEquals("s1", child.getJSONObject("sessionInfo").getString("sessionId"))
        // From the child's fields, the empty string, the number and the keys userId, sessionId and
        // role are left out. Only screen and tab remain.
        assertEquals(mapOf("screen" to "home", "tab" to "orders"), child.getJSONObject("fields").toMap())

        val grandchild = h.entries("grand").single().event()
        assertEquals("from grandchild", grandchild.getString("message"))
        assertEquals("""{"userId":"u1","country":"CA","role":"lead","team":"blue"}""", grandchild.getJSONObject("userInfo").toString())
        assertEquals("s1", grandchild.getJSONObject("sessionInfo").getString("sessionId"))
        // The grandchild's screen replaces the inherited one, while tab is carried down from the
        // child.
        assertEquals(mapOf("screen" to "cart", "tab" to "orders"), grandchild.getJSONObject("fields").toMap())
    }

    private fun JSONObject.toMap() = keys().asSequence().associateWith { getString(it) }

    @Test
    fun laterSettingsMergeIntoEarlierOnesAndTheFirstSessionStays() {
        logger.create("app")
        logger.setConfig("app", JavaOnlyMap.of("url", "http://127.0.0.1:9/logs", "index", "first"))
        logger.setConfig("app", JavaOnlyMap.of("url", "", "index", "second"))
        logger.setUserInfo("app", JavaOnlyMap.of("userId", "u1", "country", "US", "storeNumber", "42", "role", "lead"))
        logger.setUserInfo("app", JavaOnlyMap.of("userId", "", "country", "CA", "storeNumber", "4x2", "team", "blue"))
        logger.setSessionInfo("app", "s1")
        logger.setSessionInfo("app", "s2")
        logger.info("app", "merged", JavaOnlyMap.of())

        val event = h.entries("second").single().event()
        // Only the index in force when an entry is written counts, so "first" never gets a file.
        assertFalse(h.file("first").exists())
        // The merge runs key by key. The empty userId keeps u1, CA replaces US, the non-digit 4x2
        // keeps 42, role stays and team is added.
        assertEquals(
            """{"userId":"u1","country":"CA","storeNumber":42,"role":"lead","team":"blue"}""",
            event.getJSONObject("userInfo").toString()
        )
        // The second setSessionInfo leaves the first session in place.
        assertEquals("s1", event.getJSONObject("sessionInfo").getString("sessionId"))
    }

    @Test
    fun userInfoKeepsOnlyDigitStoreNumbersAndNonEmptyStringExtras() {
        val stored = mapOf<Any, String?>("0123" to "123", "12a" to null, "" to null, 42 to null, "123456789012345678901234567890" to "123456789012345678901234567890")
        for ((storeNumber, expected) in stored) {
            // The id gives each case its own file, for example "0123" gives store1234 and 42 gives
            // storenull2.
            val id = "store$expected${"$storeNumber".length}"
            logger.create(id)
            logger.setConfig(id, JavaOnlyMap.of("index", id))
            logger.setUserInfo(id, JavaOnlyMap.of("storeNumber", storeNumber, "team", "blue", "empty", "", "count", 2, "flag", true))
            logger.info(id, "i", JavaOnlyMap.of())
            val userInfo = h.entries(id).single().event().getJSONObject("userInfo")
            // Of the extras, only the non-empty string team survives; the empty string, the number
            // and the boolean are dropped. The Int 42 also counts as no store number.
            assertEquals(listOfNotNull(expected?.let { "storeNumber" }, "team"), userInfo.keys().asSequence().toList())
            // Read from the file's text: parsed back, a number this long would become a double.
            assertEquals("$storeNumber", expected != null, h.file(id).readText().contains(""""storeNumber":$expected,"""))
        }
    }

    @Test
    fun destroyFlushesAndClearsTheFilesAndDropsEveryLogger() {
        LocalLogServer().use { server ->
            logger.create("app")
            logger.setConfig("app", JavaOnlyMap.of("url", server.url, "index", "teardown"))
            // The entry is logged after the pause, so it is still in the file when destroy runs.
            h.activity.pause()
            logger.info("app", "in the background", JavaOnlyMap.of())
            h.awaitWrites()

            // Destroy sends what is left and empties the file instead of deleting it.
            h.activity.stop().destroy()
            h.awaitSendWork(WorkInfo.State.SUCCEEDED)
            assertEquals("in the background", server.events().single().single().event().getString("message"))
            assertEquals("", h.file("teardown").readText())

            // Destroy also stops the logger's thread for good; a new one shows the old id is gone.
            h.dropLogFileExecutor()
            logger.info("app", "after destroy", JavaOnlyMap.of())
            logger.create("fresh")
            logger.setConfig("fresh", JavaOnlyMap.of("index", "teardown"))
            logger.info("fresh", "new logger", JavaOnlyMap.of())
            // The old "app" id is gone, so only the fresh logger's entry reaches the shared
            // teardown index.
            assertEquals(listOf("new logger"), h.entries("teardown").map { it.event().getString("message") })
        }
    }
}
