/*
 * Buffers log entries in one file per config index inside the app's files directory and hands file
 * contents to WorkManager for upload. writeLogToFile drops oversized entries on the caller's
 * thread. It queues the rest on a single worker thread that appends each entry under the instance
 * lock and records the file's config. A file that would grow too large, or low free space,
 * triggers sending. dumpFiles reads every known file, clears it and enqueues a SendLogsWork job
 * with the config URL and the content. One instance exists per process through getInstance.
 */
package com.miroro.ssui.logger.core.executors

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.miroro.ssui.logger.commons.Constants.CONFIG_URL
import com.miroro.ssui.logger.commons.Constants.CONTENT
import com.miroro.ssui.logger.commons.Constants.DOT
import com.miroro.ssui.logger.commons.Constants.EMPTY
import com.miroro.ssui.logger.commons.Constants.LOG_FILE_EXTENSION
import com.miroro.ssui.logger.commons.Constants.LOG_SPLIT
import com.miroro.ssui.logger.commons.Constants.MAX_ALLOWED_FILE_SIZE_IN_KB
import com.miroro.ssui.logger.commons.Constants.MIN_AVAILABLE_SPACE_THRESHOLD_PERCENTAGE
import com.miroro.ssui.logger.commons.Utils
import com.miroro.ssui.logger.core.workers.SendLogsWork
import com.miroro.ssui.logger.models.Config
import java.io.BufferedReader
import java.io.File
import java.io.FileOutputStream
import java.io.FileReader
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.apache.commons.lang3.StringUtils
import org.apache.commons.lang3.StringUtils.join

class LogFileExecutor private constructor(
    private val context: Context
) {
    /**
     * One thread runs the writes in the order they were submitted.
     */
    private var fileWriteExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Maps a file name to the last config written to it; dumpFiles walks only these files, so
     * files that were not written through this instance are never read.
     */
    private var fileConfigs = mutableMapOf<String, Config>()

    /**
     * Each file is cleared before its content is queued, so the same content is not queued twice.
     * Writes take the same lock, so none lands between a file's read and its clear.
     */
    @Synchronized
    fun dumpFiles() {
        fileConfigs.forEach { entry ->
            val f = File(context.filesDir, entry.key)
            // A failed read gives null, and that file is skipped without being cleared.
            safeReadContentsFromFile(f)
                ?.let {
                    if (StringUtils.isNotEmpty(it)) {
                        safeWriteContentsToFile(f, EMPTY, false)
                        sendLogs(entry.value, it)
                    }
                }
        }
    }

    @Synchronized
    fun dumpFilesAndClear() {
        // Tasks already queued still run after this returns and put their files back into
        // fileConfigs; new submissions are rejected.
        fileWriteExecutor.shutdown()
        dumpFiles()
        fileConfigs.clear()
    }

    fun writeLogToFile(config: Config, logEntry: String) {
        if (Utils.getStringSizeInKB(logEntry) > MAX_ALLOWED_FILE_SIZE_IN_KB) return
        try {
            // The inner catch swallows write errors; the outer catch swallows rejection once the
            // executor is shut down.
            fileWriteExecutor.submit { synchronized(this) {
                try {
                    val dir = context.filesDir
                    if (Utils.getAvailableSpacePercentage(dir) < MIN_AVAILABLE_SPACE_THRESHOLD_PERCENTAGE)
                        // dumpFiles is @Synchronized on the same monitor already held here; JVM
                        // monitors are reentrant, so this does not deadlock.
                        dumpFiles()

                    // An index of "app" gives "app.log".
                    val fileName = join(config.index, DOT, LOG_FILE_EXTENSION)
                    val file = File(context.filesDir, fileName)

                    fileConfigs[fileName] = config

                    // A file that would grow past the limit is sent first and then overwritten
                    var shouldAppend = !file.createNewFile()
                    // With an 8.0 KB file and a 2.0 KB entry, 10.0 > 9, so the old content is sent
                    // and the file is overwritten with the entry.
                    if (Utils.getFileSizeInKB(file) + Utils.getStringSizeInKB(logEntry) > MAX_ALLOWED_FILE_SIZE_IN_KB) {
                        shouldAppend = false
                        safeReadContentsFromFile(file)?.let {
                            if (StringUtils.isNotEmpty(it))
                                sendLogs(config, it)
                        }
                    }
                    safeWriteContentsToFile(file, logEntry, shouldAppend)
                } catch (_: Exception) {}
            } }
        } catch (_: Exception) {}
    }

    private fun sendLogs(config: Config, content: String) {
        // The job runs only with a connected network; on retry it waits linearly from 10 seconds.
        val request = OneTimeWorkRequest.Builder(SendLogsWork::class.java)
            .setInputData(
                Data.Builder()
                    .putString(CONFIG_URL, config.url)
                    .putString(CONTENT, content)
                    .build()
            )
            .setBackoffCriteria(
                BackoffPolicy.LINEAR,
                10000L,
                TimeUnit.MILLISECONDS
            )
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .build()

        WorkManager.getInstance(context).enqueue(request)
    }

    private fun safeReadContentsFromFile(file: File) : String? {
        return try {
            // readLine strips line terminators, so any line breaks inside entries are lost and
            // entries stay delimited only by LOG_SPLIT.
            FileReader(file).use { reader ->
                BufferedReader(reader).use { bufferedReader ->
                    val stringBuilder = StringBuilder()
                    var line: String?
                    while (bufferedReader.readLine().also { line = it } != null) {
                        stringBuilder.append(line)
                    }
                    stringBuilder.toString()
                }
            }
        } catch (_: Exception) {
            // A missing file or any read error gives null.
            null
        }
    }

    private fun safeWriteContentsToFile(file: File, content: String, shouldAppend: Boolean) {
        try {
            // With shouldAppend false the stream truncates the file before writing.
            FileOutputStream(file, shouldAppend).use {
                // Clearing writes no separator, so a cleared file is empty and is not sent again.
                if (StringUtils.isNotEmpty(content)) it.write(join(content, LOG_SPLIT).toByteArray())
            }
        } catch (_: Exception) {}
    }

    companion object {
        /**
         * Volatile so the unlocked first check in getInstance sees a fully built instance.
         */
        @Volatile
        private var instance: LogFileExecutor? = null

        @JvmStatic
        fun getInstance(context: Context) =
            instance ?: synchronized(this) {
                // Only the first caller's context is kept; later calls get the same instance
                // whatever context they pass.
                instance ?: LogFileExecutor(context).also { instance = it }
            }
    }
}
