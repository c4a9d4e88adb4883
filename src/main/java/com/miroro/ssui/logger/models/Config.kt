/*
 * Holds logger endpoint settings and merges another Config into this one in place; both merges
 * return this and change nothing for a null argument.
 */
package com.miroro.ssui.logger.models

import org.apache.commons.lang3.StringUtils

class Config(var url: String?, var index: String?, private var format: String?) {

    /**
     * Any field that is non-empty in the argument replaces ours.
     */
    fun mergeWithOverride(config: Config?): Config {
        config?.let { mergedConfig ->
            if (StringUtils.isNotEmpty(mergedConfig.url))
                this.url = mergedConfig.url
            if (StringUtils.isNotEmpty(mergedConfig.index))
                this.index = mergedConfig.index
            if (StringUtils.isNotEmpty(mergedConfig.format))
                this.format = mergedConfig.format
        }
        return this
    }

    /**
     * Only our null or empty fields take the argument's value, which may itself be null.
     */
    fun mergeWithoutOverride(config: Config?): Config {
        config?.let { mergedConfig ->
            if (StringUtils.isEmpty(this.url))
                this.url = mergedConfig.url
            if (StringUtils.isEmpty(this.index))
                this.index = mergedConfig.index
            if (StringUtils.isEmpty(this.format))
                this.format = mergedConfig.format
        }
        return this
    }
}
