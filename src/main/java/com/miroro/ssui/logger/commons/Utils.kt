/*
 * Stateless helpers for the logger: map-to-JSON conversion, throwable formatting, size and
 * free-space measures used by the file executor, and UTC timestamps.
 */
package com.miroro.ssui.logger.commons

import android.os.StatFs
import android.util.Log
import com.google.gson.Gson
import com.miroro.ssui.logger.commons.Constants.LOGGER
import com.miroro.ssui.logger.commons.Constants.LOG_TS_FORMAT
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.apache.commons.lang3.exception.ExceptionUtils
import org.json.JSONException
import org.json.JSONObject

object Utils {
    @JvmStatic
    @Throws(JSONException::class)
    fun <T> getJSONObjectFromMap(map: Map<String, T>): JSONObject {
        // Gson serializes the map to a JSON string and org.json parses that string back, so the
        // values end up as org.json types.
        val jsonObject = JSONObject(Gson().toJson(map))
        Log.d(LOGGER, "Map: $map, JSON: $jsonObject")

        return jsonObject
    }

    @JvmStatic
    fun getMessageAndStackTraceFromThrowable(throwable: Throwable): String {
        return "[message: ${ExceptionUtils.getMessage(throwable)}, stack: ${ExceptionUtils.getStackTrace(throwable)}"
    }

    @JvmStatic
    fun getStringSizeInKB(string: String): Double {
        // Uses the platform default charset; a 2048-byte string gives 2.0.
        return string.toByteArray().size / 1024.0
    }

    @JvmStatic
    fun getFileSizeInKB(file: File): Double {
        return file.length() / 1024.0
    }

    @JvmStatic
    fun getAvailableSpacePercentage(file: File): Double {
        val stat = StatFs(file.path)
        // Ratio of free to total blocks on the file's volume, between 0 and 1; for example, 40
        // free of 1000 gives 0.04.
        return stat.availableBlocksLong.toDouble() / stat.blockCountLong.toDouble()
    }

    @JvmStatic
    fun getTimestamp(): String {
        return getTimestamp(Date())
    }

    @JvmStatic
    fun getCurrentTimeZone(): String {
        return TimeZone.getDefault().id
    }

    @JvmStatic
    fun getTimestamp(date: Date) : String {
        // A new formatter is built on every call because SimpleDateFormat holds mutable state.
        val utcFormat = SimpleDateFormat(LOG_TS_FORMAT, Locale.US)
        utcFormat.timeZone = TimeZone.getTimeZone("UTC")
        return utcFormat.format(date)
    }
}
