// Stand-in for the notification service at notify-service.example: HTTPS on 127.0.0.1:443, reached via stubs/hosts.
package com.calterio.app

import com.sun.net.httpserver.*
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.SSLContext
import org.json.*

class StubNotifyService(private val session: String) : AutoCloseable {
    val notifications = CopyOnWriteArrayList<JSONObject>()
    val delivered = CopyOnWriteArrayList<Int>()
    private val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0)

    init {
        server.httpsConfigurator = HttpsConfigurator(SSLContext.getDefault())
        server.createContext("/api/ntf/feed/") {
            val (limit, offset) = it.requestURI.query.split("&").map { p -> p.substringAfter("=").toInt() }
            val page = notifications.sortedByDescending { n -> n.getLong("id") }.drop(offset).take(limit)
            if (session !in it.requestHeaders.getFirst("Cookie").orEmpty().split("; ")) reply(it, 401, JSONObject())
            else reply(it, 200, JSONObject().put("status", "ok").put("notifications", JSONArray(page)))
        }
        server.createContext("/api/ntf/delivered/") {
            val ids = JSONObject(it.requestBody.reader().readText()).getJSONArray("notification_ids")
            for (i in 0 until ids.length()) delivered += ids.getInt(i)
            reply(it, 200, JSONObject())
        }
        server.start()
    }

    private fun reply(exchange: HttpExchange, code: Int, json: JSONObject) {
        exchange.sendResponseHeaders(code, 0)
        exchange.responseBody.use { it.write(json.toString().toByteArray()) }
    }

    override fun close() = server.stop(0)
}
