package com.calterio.app

import android.content.Context

import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

import java.net.HttpURLConnection
import java.net.URL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

/**
 * WorkManager Worker that polls the notification API for new notifications.
 * Shows Android system notifications for unread ones newer than the last seen id,
 * then reports the shown ones as delivered.
 */
class NotificationPollingWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    companion object {
        const val WORK_NAME = "calterio_ntf_poll"
        const val PREFS_NAME = "calterio_prefs"
        const val KEY_AUTH_COOKIES = "auth_cookies"
        private const val KEY_LAST_NTF_ID = "last_ntf_id"
        const val BASE_URL = "https://notify-service.example"
        private const val FEED_URL = "$BASE_URL/api/ntf/feed/?limit=20&offset=0"
        private const val DELIVERED_URL = "$BASE_URL/api/ntf/delivered/"
    }

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        try {
            val prefs = applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            val cookies = prefs.getString(KEY_AUTH_COOKIES, null)

            // Skip if not logged in
            if (cookies.isNullOrEmpty()) {
                // With no stored cookies there is nothing to poll. Success avoids a retry loop.
                return@withContext Result.success()
            }

            val conn = URL(FEED_URL).openConnection() as HttpURLConnection
            conn.requestMethod = "GET"
            conn.setRequestProperty("Cookie", cookies)
            conn.setRequestProperty("Accept", "application/json")
            conn.connectTimeout = 15000
            conn.readTimeout = 15000

            val body = try {
                if (conn.responseCode != HttpURLConnection.HTTP_OK) return@withContext Result.retry()
                conn.inputStream.bufferedReader().use { it.readText() }
            } finally {
                conn.disconnect()
            }

            val json = JSONObject(body)
            // A non-"ok" status ends the run as success, without retrying.
            if (json.optString("status") != "ok") return@withContext Result.success()

            val notifications = json.optJSONArray("notifications") ?: return@withContext Result.success()
            if (notifications.length() == 0) return@withContext Result.success()

            val lastSeenId = prefs.getLong(KEY_LAST_NTF_ID, 0)
            var maxId = lastSeenId
            val newNtfIds = mutableListOf<Int>()

            for (i in 0 until notifications.length()) {
                val ntf = notifications.getJSONObject(i)
                val ntfId = ntf.getLong("id")
                val isRead = ntf.optBoolean("is_read", false)

                if (ntfId > lastSeenId && !isRead) {
                    val typeCode = ntf.optString("type_code", "system")
                    val priority = ntf.optInt("priority", 3)
                    val title = ntf.optString("title", "Notifier")
                    val bodyText = ntf.optString("body", "")

                    val sysGroup = inferGroupFromTypeCode(typeCode)
                    val channel = NotificationHelper.channelForGroup(sysGroup)

                    val actions = mutableListOf<Pair<String, String>>()
                    val actionsArr = ntf.optJSONArray("actions")
                    if (actionsArr != null) {
                        for (j in 0 until actionsArr.length()) {
                            val a = actionsArr.getJSONObject(j)
                            // A missing label falls back to the action code, so the button never
                            // shows empty text when a code exists.
                            actions.add(Pair(a.optString("label", a.optString("code")), a.optString("code")))
                        }
                    }

                    // The notification id comes from the API id, so showing the same item again
                    // replaces the earlier system notification instead of adding a second one.
                    NotificationHelper.showNotification(
                        applicationContext,
                        ntfId.toInt(),
                        title,
                        bodyText,
                        channel,
                        NotificationHelper.priorityForLevel(priority),
                        "$BASE_URL/dashboard/notifications/",
                        actions,
                    )
                    newNtfIds.add(ntfId.toInt())
                }

                // maxId also advances past read notifications, so a notification read elsewhere is
                // never shown on a later poll.
                if (ntfId > maxId) maxId = ntfId
            }

            // The last seen id is saved before the delivered report. If that report fails, the
            // notifications are still not shown again.
            if (maxId > lastSeenId) {
                prefs.edit().putLong(KEY_LAST_NTF_ID, maxId).apply()
            }

            // Mark shown notifications as delivered
            if (newNtfIds.isNotEmpty()) {
                markDelivered(cookies, newNtfIds)
            }

            Result.success()
        } catch (e: Exception) {
            // Any failure, including malformed JSON, asks WorkManager to retry. If the failure
            // happens mid-loop, the saved id is unchanged, so notifications already shown are
            // shown again under the same notification id.
            Result.retry()
        }
    }

    private fun inferGroupFromTypeCode(typeCode: String): String = when {
        // "system_announcement" does not match the "sys_" prefix, so it is listed separately.
        // Unknown codes also fall back to "system".
        typeCode.startsWith("sys_") || typeCode == "system_announcement" -> "system"
        typeCode.startsWith("link_") -> "links"
        typeCode.startsWith("hub_") -> "hub"
        typeCode.startsWith("conn_") -> "connections"
        typeCode.startsWith("pfl_") -> "profiles"
        typeCode.startsWith("sec_") -> "security"
        else -> "system"
    }

    private fun markDelivered(cookies: String, ntfIds: List<Int>) {
        try {
            val conn = URL(DELIVERED_URL).openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            conn.setRequestProperty("Cookie", cookies)
            conn.setRequestProperty("Content-Type", "application/json")
            conn.doOutput = true
            conn.connectTimeout = 10000
            conn.readTimeout = 10000

            val payload = JSONObject()
            payload.put("notification_ids", JSONArray(ntfIds))
            conn.outputStream.use { it.write(payload.toString().toByteArray()) }
            // Reading the response code makes sure the POST exchange completes before
            // disconnecting. The code itself is ignored.
            try { conn.responseCode } finally { conn.disconnect() }
        } catch (_: Exception) {}
    }
}
