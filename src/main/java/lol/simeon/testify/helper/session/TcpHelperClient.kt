/*
 * Sends one request to the helper over a fresh TCP connection and reads one reply. It connects
 * with a bounded timeout, writes the request as a single UTF-8 JSON line, then decodes the first
 * line that comes back as the response.
 */
package lol.simeon.testify.helper.session

import lol.simeon.testify.helper.api.HelperRequest
import lol.simeon.testify.helper.api.HelperResponse
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.InetSocketAddress
import java.net.Socket
import java.nio.charset.StandardCharsets

/** Client that sends one JSON line request per connection to a helper plugin. */
class TcpHelperClient(
    private val host: String,
    private val port: Int,
    private val token: String,
) {
    fun execute(request: HelperRequest): HelperResponse {
        Socket().use { socket ->
            socket.connect(InetSocketAddress(host, port), CONNECT_TIMEOUT_MILLIS)
            // Bounds each blocking read, so a silent helper makes readLine throw instead of
            // hanging forever.
            socket.soTimeout = READ_TIMEOUT_MILLIS
            val writer = BufferedWriter(OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8))
            val reader = BufferedReader(InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))
            // Version and token are overwritten whatever the caller set, so they always match what
            // the server validates.
            val authenticatedRequest = request.copy(protocolVersion = HelperRequest.HELPER_PROTOCOL_VERSION, token = token)
            writer.write(HelperJson.format.encodeToString(HelperRequest.serializer(), authenticatedRequest))
            writer.newLine()
            writer.flush()
            // A null line means the server closed the socket without replying; requireNotNull
            // turns that into an exception.
            val response = requireNotNull(reader.readLine()) { "Helper plugin closed the connection." }
            return HelperJson.format.decodeFromString(HelperResponse.serializer(), response)
        }
    }

    private companion object {
        const val CONNECT_TIMEOUT_MILLIS = 2_000
        const val READ_TIMEOUT_MILLIS = 10_000
    }
}
