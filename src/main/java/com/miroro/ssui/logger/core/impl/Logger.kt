/*
 * Builds JSON log entries and hands them to the shared LogFileExecutor, dropping messages below
 * the effective level. Loggers form a chain: clone creates a child that points to this logger as
 * its parent, keeps its own config and fields, and shares the parent's session info. Each log call
 * resolves the level, config, user info and fields by walking up the parent chain, and the nearest
 * logger's values win. A message is then formatted, wrapped with context into a JSON entry and
 * written to a file under the resolved config.
 */
package com.miroro.ssui.logger.core.impl

import android.content.Context
import com.miroro.ssui.logger.commons.Constants
import com.miroro.ssui.logger.commons.Utils
import com.miroro.ssui.logger.core.ILogger
import com.miroro.ssui.logger.core.executors.LogFileExecutor
import com.miroro.ssui.logger.models.Config
import com.miroro.ssui.logger.models.LogLevel
import com.miroro.ssui.logger.models.LogLevelOverride
import com.miroro.ssui.logger.models.SessionInfo
import com.miroro.ssui.logger.models.UserInfo
import org.apache.commons.lang3.StringUtils
import org.json.JSONException
import org.json.JSONObject

class Logger(private val context: Context) : ILogger {

    /**
     * Set only by clone; null for a root logger, which ends every chain walk below.
     */
    private var parent: Logger? = null
    /**
     * Only this logger's own config; getConfig fills its gaps from the parents at write time.
     */
    private var config: Config? = null
    private var userInfo: UserInfo? = null
    private var sessionInfo: SessionInfo? = null
    /**
     * Set only through clone, after clearNotApplicableFields has filtered it.
     */
    private var fields: Map<String, String>? = null
    private var logLevel: LogLevel? = null

    override fun setConfig(config: Config) {
        // The first call stores the config as given; later calls merge the new one into the stored
        // one with mergeWithOverride.
        this.config = this.config?.mergeWithOverride(config) ?: config
    }

    override fun setUserInfo(userInfo: UserInfo) {
        this.userInfo = this.userInfo?.mergeWithOverride(userInfo) ?: userInfo
    }

    override fun setSessionInfo(sessionId: String) {
        // Only the first session id is kept; later calls leave the existing SessionInfo in place.
        sessionInfo = sessionInfo ?: SessionInfo(sessionId)
    }

    /**
     * The child gets no own user info or log level, so both resolve through this logger until set
     * on the child.
     */
    override fun clone(config: Config, fields: Map<String, String>): ILogger {
        val logger = Logger(context)
        logger.parent = this
        // The same SessionInfo object is shared, so the child reports the session of the logger it
        // was cloned from.
        logger.sessionInfo = sessionInfo
        logger.config = config
        // Filtering runs on this logger, the new child's parent, so the user info consulted is the
        // parent chain's.
        logger.fields = clearNotApplicableFields(fields)
        return logger
    }

    override fun setLogLevel(logLevel: LogLevel) {
        this.logLevel = logLevel
    }

    override fun debug(messagePattern: String, vararg params: Any?) {
        // A call is dropped when the effective weight is greater than this level's weight; the
        // same check guards every level method below.
        if (logLevelWeight > Constants.DEBUG_LEVEL_WEIGHT) {
            return
        }

        // Each pattern overload formats the message and sends no params, so the entry gets no
        // "params" key.
        saveLog("debug", getFormattedMessage(messagePattern, *params), null)
    }

    override fun debug(message: String, params: Map<String, Any?>?) {
        if (logLevelWeight > Constants.DEBUG_LEVEL_WEIGHT) {
            return
        }

        // Each map overload leaves the message unformatted; the map goes under "params" in the
        // entry.
        saveLog("debug", message, params)
    }

    override fun info(messagePattern: String, vararg params: Any?) {
        if (logLevelWeight > Constants.INFO_LEVEL_WEIGHT) {
            return
        }

        saveLog("info", getFormattedMessage(messagePattern, *params), null)
    }

    override fun info(message: String, params: Map<String, Any?>?) {
        if (logLevelWeight > Constants.INFO_LEVEL_WEIGHT) {
            return
        }

        saveLog("info", message, params)
    }

    override fun warn(messagePattern: String, vararg params: Any?) {
        if (logLevelWeight > Constants.WARN_LEVEL_WEIGHT) {
            return
        }

        saveLog("warn", getFormattedMessage(messagePattern, *params), null)
    }

    override fun warn(message: String, params: Map<String, Any?>?) {
        if (logLevelWeight > Constants.WARN_LEVEL_WEIGHT) {
            return
        }

        saveLog("warn", message, params)
    }

    override fun error(messagePattern: String, vararg params: Any?) {
        if (logLevelWeight > Constants.ERROR_LEVEL_WEIGHT) {
            return
        }

        saveLog("error", getFormattedMessage(messagePattern, *params), null)
    }

    override fun error(message: String, params: Map<String, Any?>?) {
        if (logLevelWeight > Constants.ERROR_LEVEL_WEIGHT) {
            return
        }

        saveLog("error", message, params)
    }

    // The nearest log level in the parent chain is used; every matching override
    // replaces the level, so the last match wins.
    private val logLevelWeight: Int
        get() {
            // Walks up until some logger has a level, so a child without one uses its nearest
            // ancestor's.
            var logLevel: LogLevel? = this.logLevel
            var parent: Logger? = this.parent
            while (logLevel == null && parent != null) {
                logLevel = parent.logLevel
                parent = parent.parent
            }
            if (logLevel != null) {
                // A null or empty default counts as "debug".
                var defaultLevel = logLevel.defaultLevel?.takeIf { StringUtils.isNotEmpty(it) } ?: "debug"
                var userInfo: UserInfo? = null
                var sessionInfo: SessionInfo? = null
                var fields: Map<String, String>? = null

                val overrides: Set<LogLevelOverride>? = logLevel.overrides
                if (overrides != null) {
                    for (logLevelOverride in overrides) {
                        val key = logLevelOverride.key
                        val value = logLevelOverride.value
                        // Overrides without a level are skipped even when their key and value
                        // match.
                        val level = logLevelOverride.level ?: continue
                        // User info is fetched lazily at most once per evaluation and reused by
                        // later overrides.
                        if (Constants.USER_INFO_KEYS.contains(key)) {
                            if (userInfo == null) {
                                userInfo = getUserInfo()
                            }
                            // StringUtils.equals treats two nulls as equal, so a null override
                            // value matches a missing user info value.
                            if (!StringUtils.equals(userInfo?.getValue(key), value)) {
                                continue
                            }
                        } else if (Constants.SESSION_INFO_KEYS.contains(key)) {
                            if (sessionInfo == null) {
                                sessionInfo = getSessionInfo()
                            }
                            if (!StringUtils.equals(sessionInfo?.getValue(key), value)) {
                                continue
                            }
                        } else {
                            // Any other key matches if either the user's additional info or the
                            // merged fields hold the value; additional info is checked first.
                            if (userInfo == null) {
                                userInfo = getUserInfo()
                            }
                            if (!StringUtils.equals(userInfo?.additionalInfo?.get(key), value)) {
                                if (fields == null) {
                                    fields = getFields()
                                }
                                if (!StringUtils.equals(fields[key], value)) {
                                    continue
                                }
                            }
                        }
                        // Since the overrides come from a Set, which match comes last depends on
                        // that set's iteration order.
                        defaultLevel = level
                    }
                }
                return getWeight(defaultLevel)
            }
            // Without a level anywhere in the chain, logging behaves as at debug.
            return getWeight(null)
        }

    private fun getWeight(logLevel: String?): Int {
        if (logLevel != null) {
            when (logLevel) {
                "debug" -> return Constants.DEBUG_LEVEL_WEIGHT
                "info" -> return Constants.INFO_LEVEL_WEIGHT
                "warn" -> return Constants.WARN_LEVEL_WEIGHT
                "error" -> return Constants.ERROR_LEVEL_WEIGHT
            }
        }
        // Null and unknown level names, such as "trace", also get the debug weight.
        return Constants.DEBUG_LEVEL_WEIGHT
    }

    // Merges the config with those of all parents without overriding own values.
    private fun getConfig(): Config? {
        var config: Config? = this.config
        var parent: Logger? = this
        while (true) {
            parent = parent!!.parent
            if (parent == null) {
                return config
            }
            // If this logger has no config, the nearest parent's config becomes the base, and
            // further parents only fill gaps.
            config = config?.mergeWithoutOverride(parent.config) ?: parent.config
        }
    }

    private fun getSessionInfo(): SessionInfo? {
        return sessionInfo
    }

    // Merges the user info with those of all parents without overriding own values.
    private fun getUserInfo(): UserInfo? {
        var userInfo: UserInfo? = this.userInfo
        var parent: Logger? = this
        while (true) {
            parent = parent!!.parent
            if (parent == null) {
                return userInfo
            }
            // Same walk as getConfig: the nearest non-null user info is the base, and ancestors
            // only add missing values.
            userInfo = userInfo?.mergeWithoutOverride(parent.userInfo) ?: parent.userInfo
        }
    }

    // Own fields take precedence over fields of the parents.
    private fun getFields(): Map<String, String> {
        // The child's own entries are inserted first, so a key already present is never replaced
        // by a parent's value.
        val mergedFields = LinkedHashMap<String, String>()
        if (fields != null) {
            mergedFields.putAll(fields!!)
        }
        var parent: Logger? = this
        while (true) {
            parent = parent!!.parent
            if (parent == null) {
                return mergedFields
            }
            val parentFields = parent.fields
            if (parentFields != null) {
                for ((key, value) in parentFields) {
                    if (!mergedFields.containsKey(key)) {
                        mergedFields[key] = value
                    }
                }
            }
        }
    }

    private fun clearNotApplicableFields(fields: Map<String, String>): Map<String, String> {
        val applicableFields = HashMap<String, String>()
        for ((key, value) in fields) {
            // getUserInfo is called again for every entry; its result does not change inside this
            // loop.
            val userInfo = getUserInfo()
            // Keys that are user info or session info keys, or that appear in the chain's
            // additional info, are dropped, so clone cannot add fields under those keys.
            if (!Constants.USER_INFO_KEYS.contains(key) &&
                !Constants.SESSION_INFO_KEYS.contains(key) &&
                userInfo?.additionalInfo?.containsKey(key) != true
            ) {
                applicableFields[key] = value
            }
        }
        return applicableFields
    }

    /**
     * Each param replaces the first remaining "{}". For "a {} b {}" with params (1), the result is
     * "a 1 b {}"; with (1, 2, 3), the 3 finds no placeholder and is ignored.
     */
    private fun getFormattedMessage(messagePattern: String, vararg params: Any?): String {
        var message = messagePattern
        for (param in params) {
            message = StringUtils.replaceOnce(
                message,
                "{}",
                when (param) {
                    // A Throwable is rendered as its message with its stack trace, not via
                    // toString.
                    null -> "null"
                    is Throwable -> Utils.getMessageAndStackTraceFromThrowable(param)
                    else -> param.toString()
                }
            )
        }
        return message
    }

    @Throws(JSONException::class)
    private fun getLogEntry(config: Config, level: String, message: String, eventParams: Map<String, Any?>?): String {
        // Result shape: {"index": ..., "event": {level, timestamp, message, params?, userInfo?,
        // sessionInfo?, fields}}; "fields" is always present, possibly as an empty object.
        val eventJsonObject = JSONObject()
        eventJsonObject.put("level", level)
        eventJsonObject.put("timestamp", Utils.getTimestamp())
        eventJsonObject.put("message", message)
        if (eventParams != null) {
            eventJsonObject.put("params", Utils.getJSONObjectFromMap(eventParams))
        }
        val userInfo = getUserInfo()
        if (userInfo != null) {
            eventJsonObject.put("userInfo", userInfo.toJSONObject())
        }
        val sessionInfo = getSessionInfo()
        if (sessionInfo != null) {
            eventJsonObject.put("sessionInfo", sessionInfo.toJSONObject())
        }
        val fields = getFields()
        eventJsonObject.put("fields", Utils.getJSONObjectFromMap(fields))
        val logEntryJsonObject = JSONObject()
        // The index comes from the merged config, so a child without its own index uses its
        // nearest ancestor's.
        logEntryJsonObject.put("index", config.index)
        logEntryJsonObject.put("event", eventJsonObject)
        return logEntryJsonObject.toString()
    }

    private fun saveLog(level: String, message: String, eventParams: Map<String, Any?>?) {
        // When no logger in the chain has a config, the message is silently discarded.
        val config = getConfig()
        if (config != null) {
            try {
                LogFileExecutor.getInstance(context)
                    .writeLogToFile(config, getLogEntry(config, level, message, eventParams))
            } catch (e: JSONException) {
                // The failure is reported through this same logger, so it also passes the warn
                // level check and needs a config to be written.
                warn("Error {} parsing log entry for message {}.", e, message)
            }
        }
    }

    companion object {
        @JvmStatic
        fun dumpFiles(context: Context) {
            LogFileExecutor.getInstance(context).dumpFiles()
        }

        @JvmStatic
        fun dumpFilesAndClear(context: Context) {
            LogFileExecutor.getInstance(context).dumpFilesAndClear()
        }
    }
}
