// Stand-in for the account/API server that the app talks to: a small HTTP server on 127.0.0.1. It serves
// the node display settings it is given, hands out connect ids, checks the ids it is told of at a stop,
// counts heartbeats and serves the subscription's nodes from a data file. It grants no account validity.
package backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer

import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

class ApiServer(private val countryFlag: Boolean, private val screenshotFlag: Boolean, private val nodes: File) {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val nextId = AtomicInteger()
    val heartbeats = AtomicInteger()
    val startedIds: MutableSet<Int> = ConcurrentHashMap.newKeySet()
    val stoppedIds: MutableSet<Int> = ConcurrentHashMap.newKeySet()

    /** Starts serving on a free loopback port and returns the port. */
    fun start(): Int {
        server.createContext("/") { answer(it) }
        server.start()
        return server.address.port
    }

    fun stop() = server.stop(0)

    private fun answer(exchange: HttpExchange) {
        val query = exchange.requestURI.query.orEmpty()
        val body = when (exchange.requestURI.path) {
            "/api/node/show" -> ok("""{"countryFlag":$countryFlag,"screenshotFlag":$screenshotFlag}""")
            "/api/app/start" -> ok("""{"id":${nextId.incrementAndGet().also { startedIds.add(it) }}}""")
            "/api/app/stop" -> query.removePrefix("id=").toIntOrNull()?.takeIf { it in startedIds }
                ?.let { stoppedIds.add(it); ok("null") } ?: error(404, "unknown connect id: $query")
            "/api/app/upload" -> ok(heartbeats.incrementAndGet().toString())
            "/api/subscribe" -> ok(nodes.readText())
            else -> error(404, "no such path: ${exchange.requestURI.path}")
        }.toByteArray()
        exchange.sendResponseHeaders(200, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }

    private fun ok(data: String) = """{"code":200,"data":$data}"""

    private fun error(code: Int, msg: String) = """{"code":$code,"msg":"$msg"}"""
}
