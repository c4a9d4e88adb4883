/*
 * Records a session id with the time and time zone captured when the object is built, and exposes
 * them as JSON or by key name.
 */
package com.miroro.ssui.logger.models

import com.miroro.ssui.logger.commons.Utils
import org.json.JSONObject
import java.util.Date

/**
 * Data-class equality uses only sessionId, not the captured start time.
 */
data class SessionInfo(private val sessionId: String) {
    private val sessionStartTime: Date = Date()
    private val sessionTimeZone: String = Utils.getCurrentTimeZone()

    fun toJSONObject(): JSONObject {
        val jsonObject = JSONObject()
        jsonObject.put("sessionId", sessionId)
        jsonObject.put("sessionStartTime", Utils.getTimestamp(sessionStartTime))
        jsonObject.put("sessionTimeZone", sessionTimeZone)
        return jsonObject
    }

    /**
     * Unknown or null keys give null.
     */
    fun getValue(key: String?): String? {
        return when (key) {
            "sessionStartTime" -> Utils.getTimestamp(sessionStartTime)
            "sessionId" -> sessionId
            "sessionTimeZone" -> sessionTimeZone
            else -> null
        }
    }

}
