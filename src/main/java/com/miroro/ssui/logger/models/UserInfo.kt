/*
 * Holds user fields plus free-form extra attributes, and merges another UserInfo into this one in
 * place, either letting the argument win or only filling gaps. The result is read back as flat
 * JSON or field by field through getValue.
 */
package com.miroro.ssui.logger.models

import org.apache.commons.lang3.StringUtils
import org.json.JSONObject
import java.math.BigInteger
import java.util.LinkedHashMap

data class UserInfo(
    private var userId: String?,
    private var country: String?,
    private var market: String?,
    private var storeNumber: BigInteger?,
    var additionalInfo: Map<String, String>?
) {

    /**
     * Non-empty strings and a non-null storeNumber from the argument replace ours; a null argument
     * changes nothing.
     */
    fun mergeWithOverride(userInfo: UserInfo?): UserInfo {
        userInfo?.let { mergedUser ->
            if (StringUtils.isNotEmpty(mergedUser.userId))
                this.userId = mergedUser.userId
            if (StringUtils.isNotEmpty(mergedUser.country))
                this.country = mergedUser.country
            if (mergedUser.storeNumber != null)
                this.storeNumber = mergedUser.storeNumber
            if (StringUtils.isNotEmpty(mergedUser.market))
                this.market = mergedUser.market
            if (mergedUser.additionalInfo != null) {
                // Ours go in first and the argument's after, so on a shared key the argument wins,
                // e.g. {a=1} merged with {a=2, b=3} gives {a=2, b=3}.
                val attributes: MutableMap<String, String> = LinkedHashMap()
                this.additionalInfo?.let { attributes.putAll(it) }
                attributes.putAll(mergedUser.additionalInfo!!)
                this.additionalInfo = attributes
            }
        }

        return this
    }

    fun mergeWithoutOverride(userInfo: UserInfo?): UserInfo {
        userInfo?.let { mergedUser ->
            if (StringUtils.isEmpty(this.userId))
                this.userId = mergedUser.userId
            if (StringUtils.isEmpty(this.country))
                this.country = mergedUser.country
            if (this.storeNumber == null)
                this.storeNumber = mergedUser.storeNumber
            if (StringUtils.isEmpty(this.market))
                this.market = mergedUser.market
            if (mergedUser.additionalInfo != null) {
                // This is the reverse of the override order, so ours win on a shared key: {a=1}
                // with {a=2, b=3} gives {a=1, b=3}, with the argument's keys first.
                val attributes: MutableMap<String, String> = LinkedHashMap()
                attributes.putAll(mergedUser.additionalInfo!!)
                this.additionalInfo?.let { attributes.putAll(it) }
                this.additionalInfo = attributes
            }
        }
        return this
    }

    /**
     * Extra attributes are written after the fixed fields, so one named userId replaces it. Null
     * fields are left out, because put with null removes the key.
     */
    fun toJSONObject(): JSONObject {
        val jsonObject = JSONObject()
        jsonObject.put("userId", userId)
        jsonObject.put("country", country)
        jsonObject.put("market", market)
        jsonObject.put("storeNumber", storeNumber)

        additionalInfo?.forEach { (key, value) -> jsonObject.put(key, value) }
        return jsonObject
    }

    fun getValue(key: String?): String? {
        return when (key) {
            "storeNumber" -> storeNumber?.toString()
            "market" -> market
            "userId" -> userId
            "country" -> country
            else -> null
        }
    }
}
