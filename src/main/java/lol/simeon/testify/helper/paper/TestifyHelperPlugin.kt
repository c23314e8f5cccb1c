/*
 * Starts a TcpHelperServer on enable whose handler hands each request to the main server thread
 * and waits up to 10 seconds for HelperSession's reply. The bound port and token are then written
 * to helper.properties in the plugin's data folder, where a client can read them. onDisable closes
 * the server.
 */
package lol.simeon.testify.helper.paper

import java.nio.file.Files
import java.util.concurrent.TimeUnit
import lol.simeon.testify.helper.api.HelperRequest
import lol.simeon.testify.helper.api.HelperResponse
import lol.simeon.testify.helper.session.HelperSession
import lol.simeon.testify.helper.session.TcpHelperServer
import org.bukkit.plugin.java.JavaPlugin

/**
 * Paper plugin entry point. It delegates all logic to [HelperSession]; requests
 * are executed synchronously on the server tick thread.
 */
class TestifyHelperPlugin : JavaPlugin() {
    private lateinit var helperSession: HelperSession
    private var controlServer: TcpHelperServer? = null

    override fun onEnable() {
        helperSession = HelperSession(BukkitHelperBackend(this))
        // The handler blocks the TCP server's calling thread until the tick thread has run the
        // request.
        val server = TcpHelperServer(handler = { request -> executeOnServerThread(request) })
        server.start()
        // Written after start so the marker holds the port actually bound.
        writePortMarker(server.port, server.token)
        logger.info("Testify helper listening on 127.0.0.1:${server.port}")
        controlServer = server
    }

    override fun onDisable() {
        controlServer?.close()
        controlServer = null
    }

    private fun executeOnServerThread(request: HelperRequest): HelperResponse =
        server.scheduler.callSyncMethod(this) { helperSession.execute(request) }
            .get(REQUEST_TIMEOUT_SECONDS, TimeUnit.SECONDS)

    private fun writePortMarker(port: Int, token: String) {
        val marker = dataFolder.toPath().resolve("helper.properties")
        Files.createDirectories(marker.parent)
        // Overwrites any earlier marker with key=value lines separated by the platform line
        // separator.
        Files.writeString(marker, "protocol=${HelperRequest.HELPER_PROTOCOL_VERSION}${System.lineSeparator()}port=$port${System.lineSeparator()}token=$token${System.lineSeparator()}")
    }

    private companion object {
        const val REQUEST_TIMEOUT_SECONDS = 10L
    }
}
