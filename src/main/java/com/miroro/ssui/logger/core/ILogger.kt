/*
 * Contract for a logger: setters for config, level, user info and session, one log method pair per
 * level, and clone, which returns a new logger built from a config and a map of fields. Each level
 * takes either a message with a named-params map or a pattern with varargs.
 */
package com.miroro.ssui.logger.core

import com.miroro.ssui.logger.models.Config
import com.miroro.ssui.logger.models.LogLevel
import com.miroro.ssui.logger.models.UserInfo

interface ILogger {
    fun setConfig(config: Config)

    fun setLogLevel(logLevel: LogLevel)

    fun setUserInfo(userInfo: UserInfo)

    fun setSessionInfo(sessionId: String)

    fun clone(config: Config, fields: Map<String, String>): ILogger

    fun debug(message: String, params: Map<String, Any?>?)

    fun debug(messagePattern: String, vararg params: Any?)

    fun info(message: String, params: Map<String, Any?>?)

    fun info(messagePattern: String, vararg params: Any?)

    fun warn(message: String, params: Map<String, Any?>?)

    fun warn(messagePattern: String, vararg params: Any?)

    fun error(message: String, params: Map<String, Any?>?)

    fun error(messagePattern: String, vararg params: Any?)
}
