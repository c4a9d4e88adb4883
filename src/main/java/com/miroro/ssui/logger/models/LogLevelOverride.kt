/*
 * Holds a key, value and level, where equality and hashing use only key and value.
 */
package com.miroro.ssui.logger.models

data class LogLevelOverride(val key: String?, val value: String?, val level: String?) {
    /**
     * Two overrides that differ only in level are equal, so a hash set keeps just the first.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false
        other as LogLevelOverride
        if (key != other.key) return false
        if (value != other.value) return false
        return true
    }

    override fun hashCode(): Int {
        var result = key?.hashCode() ?: 0
        result = 31 * result + (value?.hashCode() ?: 0)
        return result
    }
}
