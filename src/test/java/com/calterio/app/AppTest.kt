/*
 * Runs the polling worker and MainActivity under Robolectric against StubNotifyService. The first
 * test drives the worker directly with preset cookies and a last seen id. It checks handling of
 * missing and rejected sessions, the channel chosen for each type code, action titles, the stored
 * id and the delivery acknowledgements. The second test launches the activity, lets WorkManager's
 * test driver run the scheduled work, opens the tapped notification, then checks the offline panel
 * and retry.
 */
package com.calterio.app

import android.app.NotificationManager
import android.view.View
import android.webkit.*
import androidx.work.ListenableWorker.Result
import androidx.work.WorkManager
import androidx.work.testing.*
import org.json.JSONObject
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * These literal names must match the prefs name and keys the app uses, or the tests cannot see
     * what the app stores.
     */
    private val prefs = context.getSharedPreferences("calterio_prefs", 0)
    private val shown = shadowOf(context.getSystemService(NotificationManager::class.java))
    private val page = "https://notify-service.example/dashboard/"
    /**
     * Only a request carrying the cookie sid=1 is accepted by the stub.
     */
    private val service = StubNotifyService("sid=1")

    @After
    fun stop() = service.close()

    private fun poll(cookies: String?): Result {
        // Every poll starts from last seen id 2, and the assertions expect the entry with id 2
        // never to be shown.
        prefs.edit().putString("auth_cookies", cookies).putLong("last_ntf_id", 2).apply()
        // get() blocks until the worker's result is ready.
        return TestListenableWorkerBuilder.from(context, NotificationPollingWorker::class.java).build().startWork().get()
    }

    @Test
    fun pollShowsNewUnreadOnesOnTheirGroupChannels() {
        // These eight codes become ids 3 to 10, and the unknown code x is expected on the system
        // channel.
        val codes = listOf("sys_", "system_announcement", "link_", "hub_", "conn_", "pfl_", "sec_", "x")
        for ((i, code) in codes.withIndex()) service.notifications +=
            JSONObject("""{"id":${3 + i},"type_code":"$code","actions":[{"label":"Go","code":"go"},{"code":"no"}]}""")
        // Id 20 is read, so it is not shown, yet it still becomes the stored last id.
        service.notifications += listOf(JSONObject("""{"id":2}"""), JSONObject("""{"id":20,"is_read":true}"""))

        // With no cookies the poll is expected to succeed, and with a wrong session the stub
        // answers 401 and a retry is expected. Neither shows anything.
        assertEquals(Result.success(), poll(null))
        assertEquals(Result.retry(), poll("sid=2"))
        assertEquals(0, shown.size())
        assertEquals(Result.success(), poll("sid=1"))
        val groups = listOf("system", "system", "links", "hub", "connections", "profiles", "security", "system")
        assertEquals(groups, (3..10).map { shown.getNotification(it).channelId })
        assertEquals(listOf("Go", "no"), shown.getNotification(3).actions.map { it.title })
        assertEquals(20L, prefs.getLong("last_ntf_id", 0))
        // Acknowledged ids arrive newest first, following the stub's descending sort.
        assertEquals((10 downTo 3).toList(), service.delivered)
    }

    @Test
    fun appStartsPollsAndOpensTappedNotifications() {
        // The test WorkManager must exist before the activity enqueues its work.
        WorkManagerTestInitHelper.initializeTestWorkManager(context)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val view = activity.findViewById<WebView>(R.id.webview)!!
        assertEquals(page, shadowOf(view).lastLoadedUrl)
        CookieManager.getInstance().setCookie(page, "sid=1")
        // This triggers the cookie copy into prefs that the scheduled poll then uses.
        shadowOf(view).webViewClient.onPageFinished(view, page)

        service.notifications += JSONObject("""{"id":7}""")
        val work = WorkManager.getInstance(context).getWorkInfosForUniqueWork(NotificationPollingWorker.WORK_NAME).get()[0]
        // Marking the constraints and period as met makes the periodic work run now instead of
        // after fifteen minutes.
        WorkManagerTestInitHelper.getTestDriver(context)!!.run { setAllConstraintsMet(work.id); setPeriodDelayMet(work.id) }
        // The work runs on another thread, so the test waits up to 5 seconds (100 × 50 ms) for the
        // acknowledgement.
        repeat(100) { if (service.delivered.isEmpty()) Thread.sleep(50) }
        val tap = shadowOf(shown.getNotification(7).contentIntent).savedIntent
        val opened = Robolectric.buildActivity(MainActivity::class.java, tap).setup().get()
        // A notification with no url field is expected to open the notifications page.
        assertEquals("${page}notifications/", shadowOf(opened.findViewById<WebView>(R.id.webview)).lastLoadedUrl)

        shadowOf(view).webViewClient.onReceivedError(view, -2, "offline", null)
        val offlineView = activity.findViewById<View>(R.id.offline_view)!!
        assertTrue(offlineView.isShown)
        activity.findViewById<View>(R.id.btn_retry)!!.performClick()
        assertFalse(offlineView.isShown)
        // The count is 1 because only the retry click reloads.
        assertEquals(1, shadowOf(view).reloadInvocations)
    }
}
