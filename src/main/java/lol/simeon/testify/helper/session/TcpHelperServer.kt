/*
 * Runs a background accept loop on a loopback port and serves one JSON-line request per
 * connection. Each request is decoded and checked for a loopback peer, protocol version 1 and the
 * shared token. Only a request that passes reaches the handler, and every outcome is written back
 * as one response line. The socket is bound when the object is built, start launches the loop, and
 * close ends it by closing the socket.
 */
package lol.simeon.testify.helper.session

import lol.simeon.testify.helper.api.HelperRequest
import lol.simeon.testify.helper.api.HelperResponse
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketException
import java.nio.charset.StandardCharsets
import java.security.SecureRandom
import java.util.Base64
import kotlin.concurrent.thread

/** Loopback-only helper control server. Each accepted connection handles one request. */
class TcpHelperServer(
    private val handler: (HelperRequest) -> HelperResponse,
    val token: String = createToken(),
) : AutoCloseable {
    /**
     * Port 0 lets the system choose a free port, which clients learn through port; binding happens
     * at construction, before start.
     */
    private val serverSocket = ServerSocket(0, BACKLOG, InetAddress.getLoopbackAddress())

    @Volatile
    private var running = false

    @Volatile
    private var acceptThread: Thread? = null

    val port: Int get() = serverSocket.localPort

    fun start() {
        check(!running) { "Helper control server is already running." }
        running = true
        acceptThread = thread(name = "testify-helper-control", isDaemon = true) {
            while (running) {
                try {
                    // Connections are handled one after another on this single thread, so a slow
                    // handler delays every later client.
                    serverSocket.accept().use { socket -> handle(socket) }
                } catch (closed: SocketException) {
                    // close shuts the socket to unblock accept; with running already false the
                    // exception ends the loop quietly. A client's reset or broken pipe leaves the
                    // server socket open and is dropped like any failed connection; a server
                    // socket closed while running is rethrown and kills the thread.
                    if (running && serverSocket.isClosed) throw closed
                } catch (_: IOException) {
                    // A failed connection doesn't stop the server.
                }
            }
        }
    }

    override fun close() {
        running = false
        try {
            serverSocket.close()
        } catch (_: IOException) {
        }
        try {
            // Waits at most one second; a handler still running can keep the thread alive past
            // close.
            acceptThread?.join(SHUTDOWN_JOIN_MILLIS)
        } catch (_: InterruptedException) {
            Thread.currentThread().interrupt()
        }
    }

    private fun handle(socket: Socket) {
        val reader = BufferedReader(InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))
        val writer = BufferedWriter(OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8))
        // A client that disconnects without sending a line gets no reply.
        val requestLine = reader.readLine() ?: return
        val response = try {
            val request = HelperJson.format.decodeFromString(HelperRequest.serializer(), requestLine)
            // validate yields an error response or null; the token is cleared before the request
            // reaches the handler.
            validate(socket, request) ?: handler(request.copy(token = null))
        } catch (t: Throwable) {
            // Decode errors and handler failures alike become a failed response carrying the
            // exception message, or its class name when there is none.
            HelperResponse(false, t.message ?: t::class.simpleName.orEmpty())
        }
        writer.write(HelperJson.format.encodeToString(HelperResponse.serializer(), response))
        writer.newLine()
        writer.flush()
    }

    private fun validate(socket: Socket, request: HelperRequest): HelperResponse? = when {
        !socket.inetAddress.isLoopbackAddress ->
            HelperResponse(false, "Helper control channel accepts loopback clients only.")
        request.protocolVersion != HelperRequest.HELPER_PROTOCOL_VERSION ->
            HelperResponse(false, "Unsupported helper protocol version: ${request.protocolVersion}.")
        request.token != token -> HelperResponse(false, "Helper authentication failed.")
        else -> null
    }

    companion object {
        private const val BACKLOG = 8
        private const val SHUTDOWN_JOIN_MILLIS = 1_000L
        private const val TOKEN_BYTES = 32

        /**
         * Returns 32 random bytes as unpadded URL-safe Base64, which is 43 characters.
         */
        fun createToken(): String {
            val bytes = ByteArray(TOKEN_BYTES)
            SecureRandom().nextBytes(bytes)
            return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
        }
    }
}
