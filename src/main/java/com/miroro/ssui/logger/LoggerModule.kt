/*
 * Gives JavaScript a native module named "Logger" that keeps logger instances in a concurrent map
 * keyed by a caller-chosen id and forwards each call to the matching instance. JavaScript must
 * call create(id) before anything else for that id, because every other method uses a safe call on
 * the map lookup and quietly does nothing when the id is absent. Bridge values arrive as
 * ReadableMap or ReadableArray and are turned into Config, UserInfo, LogLevel or plain Kotlin maps
 * and lists before they reach the logger. The module also listens to the host lifecycle: pausing
 * dumps log files, and destroying dumps and clears them and then drops every logger.
 */
package com.miroro.ssui.logger

import android.util.Log
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.ReadableType
import com.miroro.ssui.logger.commons.Constants
import com.miroro.ssui.logger.core.ILogger
import com.miroro.ssui.logger.core.impl.Logger
import com.miroro.ssui.logger.models.Config
import com.miroro.ssui.logger.models.LogLevel
import com.miroro.ssui.logger.models.LogLevelOverride
import com.miroro.ssui.logger.models.UserInfo
import java.math.BigInteger
import java.util.concurrent.ConcurrentHashMap
import org.apache.commons.lang3.StringUtils
import org.apache.commons.lang3.math.NumberUtils

class LoggerModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext),
    LifecycleEventListener {

    /**
     * create() with an id already present replaces that logger. Lifecycle calls come on the UI
     * thread and JavaScript's calls on another, so the map is a concurrent one.
     */
    private val loggerMap: ConcurrentHashMap<String, ILogger> = ConcurrentHashMap()

    init {
        // Registering here is what makes onHostPause and onHostDestroy run at all; without it no
        // files are dumped when the app is paused or closed.
        reactContext.addLifecycleEventListener(this)
    }

    /**
     * React Native exposes the module to JavaScript under this string, so renaming it breaks every
     * JavaScript call site.
     */
    override fun getName(): String {
        return "Logger"
    }

    override fun onHostResume() {}

    override fun onHostPause() {
        val context = reactApplicationContext.applicationContext
        // dumpFiles is called on Logger itself rather than on an instance in the map, and the map
        // is left untouched, so logging goes on after the app resumes.
        Logger.dumpFiles(context)
    }

    override fun onHostDestroy() {
        val context = reactApplicationContext.applicationContext
        Logger.dumpFilesAndClear(context)
        // The map is emptied after the dump, so after a destroy each id must be created again
        // before its calls take effect.
        loggerMap.clear()
    }

    @ReactMethod
    fun create(id: String) {
        val context = reactApplicationContext.applicationContext
        // The application context is used rather than the activity.
        loggerMap[id] = Logger(context)
    }

    @ReactMethod
    fun setConfig(id: String, config: ReadableMap) {
        loggerMap[id]?.setConfig(getConfigFromReadableMap(config))
    }

    @ReactMethod
    fun setUserInfo(id: String, userInfo: ReadableMap) {
        loggerMap[id]?.setUserInfo(getUserInfoFromReadableMap(userInfo))
    }

    @ReactMethod
    fun setSessionInfo(id: String, sessionId: String) {
        loggerMap[id]?.setSessionInfo(sessionId)
    }

    @ReactMethod
    fun copy(baseLoggerId: String, newLoggerId: String, config: ReadableMap, fields: ReadableMap) {
        loggerMap[baseLoggerId]?.let {
            // If the base id is unknown, nothing is created. Otherwise the clone replaces any
            // logger already under newLoggerId, and every non-empty string field is passed on
            // because the ignore list is empty.
            loggerMap[newLoggerId] = it.clone(getConfigFromReadableMap(config), getStringMapFromReadableMap(fields, emptyList()))
        }
    }

    @ReactMethod
    fun setLogLevel(id: String, logLevel: ReadableMap) {
        loggerMap[id]?.setLogLevel(getLogLevelFromReadableMap(logLevel))
    }

    @ReactMethod
    fun debug(id: String, message: String, params: ReadableMap) {
        loggerMap[id]?.debug(message, getMapFromReadableMap(params))
    }

    @ReactMethod
    fun info(id: String, message: String, params: ReadableMap) {
        loggerMap[id]?.info(message, getMapFromReadableMap(params))
    }

    @ReactMethod
    fun warn(id: String, message: String, params: ReadableMap) {
        loggerMap[id]?.warn(message, getMapFromReadableMap(params))
    }

    @ReactMethod
    fun error(id: String, message: String, params: ReadableMap) {
        loggerMap[id]?.error(message, getMapFromReadableMap(params))
    }

    private fun getConfigFromReadableMap(config: ReadableMap): Config {
        // A missing key becomes null.
        return Config(
            url = if (config.hasKey("url")) config.getString("url") else null,
            index = if (config.hasKey("index")) config.getString("index") else null,
            format = if (config.hasKey("format")) config.getString("format") else null
        )
    }

    private fun getUserInfoFromReadableMap(userInfo: ReadableMap): UserInfo {
        // Only all-digit strings are kept, so "0123" gives 123, while "12a", "", a number or no
        // storeNumber gives null. BigInteger means a long digit string cannot overflow.
        val storeNumber = (if (checkStringTypeInMap(userInfo, "storeNumber")) userInfo.getString("storeNumber") else null)?.takeIf {
            NumberUtils.isDigits(it)
        }?.let {
            BigInteger(it)
        }
        // userId, country and market need only hasKey. additionalInfo holds the other non-empty
        // string fields, leaving out the keys in Constants.USER_INFO_KEYS.
        return UserInfo(
            userId = if (userInfo.hasKey("userId")) userInfo.getString("userId") else null,
            country = if (userInfo.hasKey("country")) userInfo.getString("country") else null,
            market = if (userInfo.hasKey("market")) userInfo.getString("market") else null,
            storeNumber = storeNumber,
            additionalInfo = getStringMapFromReadableMap(userInfo, Constants.USER_INFO_KEYS)
        )
    }

    private fun checkStringTypeInMap(map: ReadableMap?, key: String): Boolean =
        map != null && map.hasKey(key) && map.getType(key) == ReadableType.String

    /**
     * An entry is kept only when it is a map with string key, value and level. For example,
     * [{key:"a",value:"b",level:"warn"}, 5, {key:"a"}] yields one override. A null array gives an
     * empty set.
     */
    private fun getLogLevelOverridesFromReadableArray(logLevelOverrides: ReadableArray?): Set<LogLevelOverride> {
        return if (logLevelOverrides != null) {
            val logLevelOverrideSet: MutableSet<LogLevelOverride> = mutableSetOf()
            for (i in 0 until logLevelOverrides.size()) {
                if (logLevelOverrides.getType(i) == ReadableType.Map) {
                    logLevelOverrides.getMap(i).let { logLevelOverrideMap ->
                        if (logLevelOverrideMap != null
                        && checkStringTypeInMap(logLevelOverrideMap, "key")
                        && checkStringTypeInMap(logLevelOverrideMap, "value")
                        && checkStringTypeInMap(logLevelOverrideMap, "level")
                        ) {
                            logLevelOverrideSet.add(
                                LogLevelOverride(
                                    key = logLevelOverrideMap.getString("key"),
                                    value = logLevelOverrideMap.getString("value"),
                                    level = logLevelOverrideMap.getString("level"),
                                )
                            )
                        }
                    }
                }
            }
            logLevelOverrideSet
        } else emptySet()
    }

    private fun getLogLevelFromReadableMap(logLevel: ReadableMap): LogLevel {
        // When defaultLevel is missing or is not a string, the fallback is "debug" with null
        // overrides, and any overrides array is ignored. For example, {overrides:[...]} alone
        // gives debug with null.
        return if (
            logLevel.hasKey("defaultLevel")
            && logLevel.getType("defaultLevel") == ReadableType.String
        ) {
            LogLevel(
            defaultLevel = logLevel.getString("defaultLevel"),
            overrides = getLogLevelOverridesFromReadableArray(if (logLevel.hasKey("overrides")) logLevel.getArray("overrides") else null),
            )
        }
        else LogLevel(
                    defaultLevel = "debug",
                    overrides = null
                )
    }

    /**
     * Only string entries with a non-empty value and a key outside ignoreKeys are copied. For
     * example, {a:"x", b:"", c:3} with no ignored keys gives {a:"x"}.
     */
    private fun getStringMapFromReadableMap(readableMap: ReadableMap, ignoreKeys: List<String>): Map<String, String> {
        val map = HashMap<String, String>()

        val iterator = readableMap.keySetIterator()
        while (iterator.hasNextKey()) {
            val key = iterator.nextKey()
            if (readableMap.getType(key) == ReadableType.String && !ignoreKeys.contains(key)) {
                val value = readableMap.getString(key)
                // isNotEmpty is false for null, so the !! below only ever sees a non-null value.
                if (StringUtils.isNotEmpty(value)) {
                    map[key] = value!!
                }
            }
        }
        return map
    }

    /**
     * This mirrors getMapFromReadableMap for arrays, keeping element order and null elements. A
     * null array gives an empty list.
     */
    private fun getArrayFromReadableArray(readableArray: ReadableArray?): List<Any?> {
        if (readableArray == null) return emptyList()
        val list = ArrayList<Any?>()
        for (i in 0 until readableArray.size()) {
            when (readableArray.getType(i)) {
                ReadableType.Null -> list.add(null)
                // Bridge numbers are read as Double, so an integer 3 arrives as 3.0.
                ReadableType.Number -> list.add(readableArray.getDouble(i))
                ReadableType.Boolean -> list.add(readableArray.getBoolean(i))
                ReadableType.String -> list.add(readableArray.getString(i))
                ReadableType.Map -> list.add(
                    getMapFromReadableMap(
                        readableArray.getMap(i)
                    )
                )
                ReadableType.Array -> list.add(
                    getArrayFromReadableArray(
                        readableArray.getArray(i)
                    )
                )
                else -> list.add(readableArray.getDynamic(i).toString())
            }
        }
        return list
    }

    /**
     * Nested maps and arrays are converted recursively. A null map gives an empty map, a null
     * nested array gives an empty list, and a null value stays null.
     */
    private fun getMapFromReadableMap(readableMap: ReadableMap?): Map<String, Any?> {
        if (readableMap == null) return emptyMap()
        val map = mutableMapOf<String, Any?>()
        val iterator = readableMap.keySetIterator()
        while (iterator.hasNextKey()) {
            val key = iterator.nextKey()
            // Every key of every params map is written to logcat at debug level, including keys
            // from nested maps.
            Log.d("Logger", "Key: $key, Type: ${readableMap.getType(key)}")
            map[key] = when (readableMap.getType(key)) {
                ReadableType.Null -> null
                // As in arrays, numbers always become Double, so integer params lose their integer
                // type.
                ReadableType.Number -> readableMap.getDouble(key)
                ReadableType.Boolean -> readableMap.getBoolean(key)
                ReadableType.String -> readableMap.getString(key)
                ReadableType.Map -> getMapFromReadableMap(
                    readableMap.getMap(
                        key
                    )
                )
                ReadableType.Array -> getArrayFromReadableArray(
                    readableMap.getArray(
                        key
                    )
                )
                else -> readableMap.getDynamic(key).toString()
            }
        }
        return map
    }
}
