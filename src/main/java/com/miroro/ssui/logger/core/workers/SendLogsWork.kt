/*
 * Sends a batch of log events to the endpoint named in the work input as a WorkManager job. doWork
 * reads the url and content, getContent builds one JSON body with an events array, the client
 * posts it, and isSuccessful reads the reply to choose success, retry or failure.
 */
package com.miroro.ssui.logger.core.workers

import android.content.Context
import androidx.work.ListenableWorker
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.miroro.amp.httpsclient.HttpsClient
import com.miroro.ssui.logger.commons.Constants
import org.apache.commons.lang3.StringUtils
import org.json.JSONArray
import org.json.JSONObject

class SendLogsWork(context: Context, workerParams: WorkerParameters) :
    Worker(context, workerParams) {

    private val client: HttpsClient = HttpsClient()

    override fun doWork(): Result {
        val url = inputData.getString("url")
        val content = inputData.getString("content")
        // runAttemptCount is 0 on the first run, so attempt is 1-based; the run whose attempt
        // reaches the limit fails instead of retrying.
        val attempt = runAttemptCount + 1
        // A missing or empty url or content fails at once, with no retry.
        if (StringUtils.isNotEmpty(url) && StringUtils.isNotEmpty(content)) {
            try {
                val httpResponse = client.post(url!!, getHeadersForLogs(), getContent(content!!))
                // A reply that is not JSON throws here and, like a failed post, falls through to
                // the retry check.
                val res =
                    if (httpResponse.response != null) JSONObject(httpResponse.response) else JSONObject()
                if (isSuccessful(res))
                    return Result.success()
            } catch (e: Exception) {
                // Make sure any exception does not cause app crash.
            }
            if (attempt < Constants.MAX_ATTEMPTS_SEND_TO_SERVICE)
                return Result.retry()
        }
        return Result.failure()
    }

    private fun isSuccessful(res: JSONObject): Boolean {
        return !res.isNull("statusCode") && StringUtils.equalsIgnoreCase(
            res.getString("statusCode"), "200"
        )
    }

    private fun getHeadersForLogs(): Map<String, String> {
        val headers = HashMap<String, String>()
        headers["Content-Type"] = "text/plain"
        return headers
    }

    private fun getContent(content: String?): String {
        val jContent = JSONObject()
        val jArr = JSONArray()
        // For example, "{..}|^|{..}|^|" gives two events, because the trailing empty piece is
        // dropped.
        content?.split("|^|")?.filter { it.isNotEmpty() }
            ?.forEach { jArr.put(JSONObject(it)) }
        jContent.put("events", jArr)
        return jContent.toString()
    }
}
