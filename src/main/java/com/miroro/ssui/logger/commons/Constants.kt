/*
 * Shared string keys, log level names and their numeric weights, and the size and space limits
 * used by the file buffering and sending code. The user and session key lists group the field
 * names for those two kinds of info. There are no methods, only constants and two fixed lists.
 */
package com.miroro.ssui.logger.commons

object Constants {
    const val EMPTY = ""
    const val NULL = "null"
    const val DOT = "."
    /**
     * The override keys describe a config section of per-key level overrides; the nested level key
     * has the same text as LOG_LEVEL.
     */
    const val LOG_LEVEL_OVERRIDES = "overrides"
    const val LOG_LEVEL_OVERRIDDEN_LEVEL = "level"
    const val LOG_LEVEL_OVERRIDE_KEY = "key"
    const val LOG_LEVEL_OVERRIDE_VALUE = "value"
    /**
     * Pattern for SimpleDateFormat; Utils formats it in UTC, so Z always renders as +0000.
     */
    const val LOG_TS_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS Z"
    const val LOG_LEVEL = "level"
    const val LOG_TS = "timestamp"
    const val LOG_FIELDS = "fields"
    const val LOG_MESSAGE = "message"
    const val LOG_PARAMS = "params"
    const val LOG_USER_INFO = "userInfo"
    const val LOG_SESSION_INFO = "sessionInfo"
    const val LOG_PARSE_MESSAGE = "Error {} parsing log entry for message {}."
    const val DEFAULT_LOG_LEVEL = "defaultLevel"
    const val CURLY_BRACKETS_PLACEHOLDER = "{}"
    const val CONFIG_LOG_FORMAT = "format"
    const val INDEX = "index"
    const val EVENTS = "events"
    const val EVENT = "event"
    const val CONTENT = "content"
    /**
     * Same text as INDEX; the file executor uses the config's index as the log file's base name.
     */
    const val CONFIG_INDEX = "index"
    const val CONFIG_URL = "url"
    const val RESPONSE_SUCCESS = "200"
    const val RESPONSE_TEXT = "statusCode"
    /**
     * Appended after every entry written to a log file, so a file's content is a run of entries
     * each ended by this separator.
     */
    const val LOG_SPLIT = "|^|"
    const val LOG_FILE_EXTENSION = "log"
    const val LOG_CONTENT_TYPE = "text/plain"
    const val CONTENT_TYPE_HEADER = "Content-Type"
    const val DEBUG_LEVEL = "debug"
    /**
     * The weights rank the levels from debug 0 to error 3, so a larger weight is a more severe
     * level.
     */
    const val DEBUG_LEVEL_WEIGHT = 0
    const val INFO_LEVEL = "info"
    const val INFO_LEVEL_WEIGHT = 1
    const val WARN_LEVEL = "warn"
    const val WARN_LEVEL_WEIGHT = 2
    const val ERROR_LEVEL = "error"
    const val ERROR_LEVEL_WEIGHT = 3
    const val LOGGER = "Logger"
    const val USER_INFO_USER_ID = "userId"
    const val USER_INFO_COUNTRY = "country"
    const val USER_INFO_STORE_NUMBER = "storeNumber"
    const val USER_INFO_MARKET = "market"
    val USER_INFO_KEYS: List<String> = listOf(
        USER_INFO_USER_ID,
        USER_INFO_COUNTRY,
        USER_INFO_STORE_NUMBER,
        USER_INFO_MARKET
    )
    const val SESSION_INFO_SESSION_ID = "sessionId"
    const val SESSION_INFO_START_TIME = "sessionStartTime"
    const val SESSION_INFO_TIME_ZONE = "sessionTimeZone"
    val SESSION_INFO_KEYS: List<String> = listOf(
        SESSION_INFO_SESSION_ID,
        SESSION_INFO_START_TIME,
        SESSION_INFO_TIME_ZONE
    )
    /**
     * A fraction, not a percent: it is compared with the available-to-total block ratio, so 0.05
     * means 5% free.
     */
    const val MIN_AVAILABLE_SPACE_THRESHOLD_PERCENTAGE = 0.05
    /**
     * Caps both a single entry and a whole buffered file; an entry over 9 KB is dropped, and a
     * file that would pass 9 KB is sent first.
     */
    const val MAX_ALLOWED_FILE_SIZE_IN_KB = 9L
    const val MAX_ATTEMPTS_SEND_TO_SERVICE = 3
}
