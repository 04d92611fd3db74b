/*
 * Stand-in for the model download host, which can't be reached here: a small HTTPS file server
 * on localhost that serves the files of a folder, with byte ranges for resumed downloads. Its
 * certificate is the self-signed one in localhost.p12 beside this file (made once with keytool);
 * a test trusts it by making [ssl] the default for HTTPS connections.
 */
package stubs.download

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.FileInputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

class DownloadServer(private val folder: File) : AutoCloseable {
    private val server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val threads = Executors.newCachedThreadPool()

    init {
        server.httpsConfigurator = HttpsConfigurator(ssl)
        server.executor = threads
        server.createContext("/") { exchange -> exchange.use { serve(it) } }
        server.start()
    }

    fun url(name: String) = "https://localhost:${server.address.port}/$name"

    /** 200 with the whole file; "Range: bytes=N-" gets 206 from N on, or 416 when N is past the end. */
    private fun serve(exchange: HttpExchange) {
        val file = File(folder, exchange.requestURI.path.removePrefix("/"))
        if (file.parentFile != folder || !file.isFile) return exchange.sendResponseHeaders(404, -1)
        val size = file.length()
        // Only the start of the range is read, so "bytes=N-M" still gets everything from N to the
        // end, whereas HTTP range rules would stop at M. A header in any other form gets the whole
        // file with 200.
        val from = exchange.requestHeaders.getFirst("Range")
            ?.removePrefix("bytes=")?.substringBefore('-')?.toLongOrNull()
        if (from != null && from >= size) {
            exchange.responseHeaders.add("Content-Range", "bytes */$size")
            return exchange.sendResponseHeaders(416, -1)
        }
        if (from != null) exchange.responseHeaders.add("Content-Range", "bytes $from-${size - 1}/$size")
        val start = from ?: 0L
        exchange.sendResponseHeaders(if (from != null) 206 else 200, size - start)
        FileInputStream(file).use { input ->
            input.channel.position(start)
            input.copyTo(exchange.responseBody, 256 * 1024)
        }
    }

    override fun close() { server.stop(0); threads.shutdown() }

    companion object {
        /** The server's key, and trust in its certificate for the client side. */
        val ssl: SSLContext by lazy {
            val password = "stubpass".toCharArray()
            val store = KeyStore.getInstance("PKCS12")
            File("stubs/download/localhost.p12").inputStream().use { store.load(it, password) }
            val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(store, password) }
            val trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(store) }
            SSLContext.getInstance("TLS").apply { init(keys.keyManagers, trust.trustManagers, null) }
        }
    }
}
