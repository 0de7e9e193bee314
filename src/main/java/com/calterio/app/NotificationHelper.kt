/*
 * Posts a notification on a channel named after its group, whose tap and action buttons each
 * reopen MainActivity at a URL.
 */
package com.calterio.app

import android.app.*
import android.content.*
import android.net.Uri

object NotificationHelper {

    fun channelForGroup(group: String): String = group

    /**
     * Level 3 maps to PRIORITY_DEFAULT (0). Level 1 gives -2 (MIN), and level 7 gives 4, which is
     * clamped to 2 (MAX).
     */
    fun priorityForLevel(level: Int): Int = (level - 3).coerceIn(Notification.PRIORITY_MIN, Notification.PRIORITY_MAX)

    fun showNotification(
        context: Context, id: Int, title: String, body: String, channel: String, priority: Int, url: String,
        actions: List<Pair<String, String>>,
    ) {
        val manager = context.getSystemService(NotificationManager::class.java)!!
        // This runs on every call, and for an existing id Android keeps the channel's importance.
        manager.createNotificationChannel(NotificationChannel(channel, channel, NotificationManager.IMPORTANCE_DEFAULT))
        val builder = Notification.Builder(context, channel).setSmallIcon(R.mipmap.ic_launcher).setContentTitle(title)
            .setContentText(body).setPriority(priority).setAutoCancel(true).setContentIntent(open(context, id, url))
        for ((label, code) in actions) {
            val actionUrl = Uri.parse(url).buildUpon().appendQueryParameter("action", code).toString()
            builder.addAction(Notification.Action.Builder(null, label, open(context, id, actionUrl)).build())
        }
        manager.notify(id, builder.build())
    }

    /**
     * All intents of one notification share request code id but differ in their data URI, so each
     * gets its own PendingIntent.
     */
    private fun open(context: Context, id: Int, url: String): PendingIntent = PendingIntent.getActivity(
        context, id, Intent(Intent.ACTION_VIEW, Uri.parse(url), context, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE,
    )
}
