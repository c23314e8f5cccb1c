/*
 * Sends helper requests through one executor function, fixed at construction, that either runs
 * them in-process against a backend or sends them over TCP. Convenience methods build a
 * HelperRequest, and the methods that read data decode its JSON payload with HelperJson. The
 * companion builds remote sessions in two ways. One uses an explicit host, port and token. The
 * other reads the helper.properties marker under a server work directory, which remoteFrom polls
 * and then rereads for each request.
 */
package lol.simeon.testify.helper.session

import java.nio.file.Files
import java.nio.file.Path
import java.time.Duration
import java.util.Properties

import kotlinx.serialization.decodeFromString

import lol.simeon.testify.core.annotation.TestifyPreview
import lol.simeon.testify.helper.api.HelperEvent
import lol.simeon.testify.helper.api.HelperRequest
import lol.simeon.testify.helper.api.HelperRequestType
import lol.simeon.testify.helper.api.HelperResponse
import lol.simeon.testify.helper.api.PlayerSnapshot
import lol.simeon.testify.helper.backend.HelperBackend

class HelperSession private constructor(private val executor: (HelperRequest) -> HelperResponse) {
  constructor(backend: HelperBackend) : this(LocalHelperExecutor(backend)::execute)

  @TestifyPreview
  fun execute(request: HelperRequest): HelperResponse = executor(request)

  fun dispatchConsoleCommand(command: String): HelperResponse =
    execute(HelperRequest(HelperRequestType.DISPATCH_CONSOLE_COMMAND, payload = command))

  fun grantPermission(playerName: String, permission: String): HelperResponse =
    execute(HelperRequest(HelperRequestType.GRANT_PERMISSION, subject = playerName, payload = permission))

  fun revokePermission(playerName: String, permission: String): HelperResponse =
    execute(HelperRequest(HelperRequestType.REVOKE_PERMISSION, subject = playerName, payload = permission))

  /**
   * Throws IllegalArgumentException carrying the response message when the reply has no payload.
   */
  fun events(): List<HelperEvent> =
    decodePayload<List<HelperEvent>>(execute(HelperRequest(HelperRequestType.LIST_EVENTS)))

  /**
   * Yields null rather than throwing when no payload comes back, as the local executor does for an
   * unknown name.
   */
  fun player(name: String): PlayerSnapshot? = execute(HelperRequest(HelperRequestType.GET_PLAYER_SNAPSHOT, subject = name)).payload
    ?.let { HelperJson.format.decodeFromString<PlayerSnapshot>(it) }

  private inline fun <reified T> decodePayload(response: HelperResponse): T {
    val payload = response.payload ?: throw IllegalArgumentException(response.message)
    return HelperJson.format.decodeFromString<T>(payload)
  }

  companion object {
    fun remote(host: String, port: Int, token: String): HelperSession {
      return HelperSession(TcpHelperClient(host, port, token)::execute)
    }

    fun remoteFrom(workDirectory: Path, timeout: Duration = Duration.ofSeconds(10)): HelperSession? {
      val marker = workDirectory.resolve("plugins").resolve("TestifyHelper").resolve("helper.properties")
      // Waits once up front, so a missing helper yields null instead of a session that fails on
      // every call.
      awaitMarker(marker, timeout) ?: return null
      // Each request rereads the marker and builds a fresh client, so a changed port or token is
      // picked up. If the marker is gone, the request waits up to timeout again and then throws.
      return HelperSession { request ->
        val metadata = awaitMarker(marker, timeout)
          ?: throw IllegalStateException("The Testify helper plugin is not running: no control port in $marker.")
        TcpHelperClient("127.0.0.1", metadata.port, metadata.token).execute(request)
      }
    }

    private fun awaitMarker(marker: Path, timeout: Duration): HelperControlMetadata? {
      // Polls every 50 ms, and at least one read always happens, so a zero timeout still succeeds
      // if the file is already valid.
      val deadline = System.nanoTime() + timeout.toNanos()
      while (true) {
        readMarker(marker)?.let { return it }
        if (System.nanoTime() >= deadline) return null
        Thread.sleep(50)
      }
    }

    private fun readMarker(marker: Path): HelperControlMetadata? {
      if (Files.notExists(marker)) return null
      return Files.newInputStream(marker).use { input ->
        val properties = Properties()
        properties.load(input)
        val protocol = properties.getProperty("protocol")?.toIntOrNull()
        val port = properties.getProperty("port")?.toIntOrNull()
        val token = properties.getProperty("token")
        // A file missing any key, or with a protocol other than 1, yields null, so awaitMarker
        // keeps polling. This return also leaves use, which closes the stream.
        if (protocol != HelperRequest.HELPER_PROTOCOL_VERSION || port == null || token.isNullOrBlank()) return null
        HelperControlMetadata(port, token)
      }
    }
  }
}
