/*
 * Serves helper requests in-process by turning each request type into a call on a HelperBackend.
 * JSON payloads are decoded, and results encoded, with HelperJson, the same format HelperSession
 * decodes. A missing subject or payload throws IllegalArgumentException instead of returning a
 * failed response. A response with false is returned only for an unknown player.
 */
package lol.simeon.testify.helper.session

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

import lol.simeon.testify.helper.api.HelperEvent
import lol.simeon.testify.helper.api.HelperRequest
import lol.simeon.testify.helper.api.HelperRequestType
import lol.simeon.testify.helper.api.HelperResponse
import lol.simeon.testify.helper.api.PlayerSnapshot
import lol.simeon.testify.helper.backend.HelperBackend

class LocalHelperExecutor(private val backend: HelperBackend) {
  /**
   * The when has no else branch, so a new request type will not compile until it gets a case here.
   */
  fun execute(request: HelperRequest): HelperResponse = when (request.type) {
    HelperRequestType.PING -> HelperResponse(true, "pong")
    HelperRequestType.DISPATCH_CONSOLE_COMMAND -> dispatchCommand(request)
    HelperRequestType.RECORD_EVENT -> recordEvent(request)
    HelperRequestType.LIST_EVENTS -> listEvents()
    HelperRequestType.SET_PLAYER_SNAPSHOT -> setPlayer(request)
    HelperRequestType.GET_PLAYER_SNAPSHOT -> getPlayer(request)
    HelperRequestType.GRANT_PERMISSION -> grantPermission(request)
    HelperRequestType.REVOKE_PERMISSION -> revokePermission(request)
    HelperRequestType.RESET -> reset()
  }

  private fun dispatchCommand(request: HelperRequest): HelperResponse {
    backend.dispatchConsoleCommand(request.requirePayload())
    return HelperResponse(true, "Command dispatched.")
  }

  private fun recordEvent(request: HelperRequest): HelperResponse {
    // The payload must be a JSON HelperEvent; malformed JSON throws from the decoder rather than
    // yielding a failed response.
    val event = HelperJson.format.decodeFromString<HelperEvent>(request.requirePayload())
    backend.record(event)
    return HelperResponse(true, "Event recorded.")
  }

  private fun listEvents(): HelperResponse =
    HelperResponse(true, "Events listed.", HelperJson.format.encodeToString(backend.events()))

  private fun setPlayer(request: HelperRequest): HelperResponse {
    val snapshot = HelperJson.format.decodeFromString<PlayerSnapshot>(request.requirePayload())
    backend.setPlayer(snapshot)
    return HelperResponse(true, "Player snapshot stored.")
  }

  private fun getPlayer(request: HelperRequest): HelperResponse {
    val name = request.requireSubject()
    // This is the only failure response: it has false and no payload, which HelperSession.player
    // turns into null.
    val snapshot = backend.player(name) ?: return HelperResponse(false, "Player '$name' was not found.")
    return HelperResponse(true, "Player snapshot found.", HelperJson.format.encodeToString(snapshot))
  }

  private fun grantPermission(request: HelperRequest): HelperResponse {
    // The subject is the player name and the payload is the permission, matching how HelperSession
    // builds these requests.
    backend.grantPermission(request.requireSubject(), request.requirePayload())
    return HelperResponse(true, "Permission granted.")
  }

  private fun revokePermission(request: HelperRequest): HelperResponse {
    backend.revokePermission(request.requireSubject(), request.requirePayload())
    return HelperResponse(true, "Permission revoked.")
  }

  private fun reset(): HelperResponse {
    backend.reset()
    return HelperResponse(true, "Helper state reset.")
  }

  /**
   * The message names the request type; for example, a DISPATCH_CONSOLE_COMMAND request with no
   * payload names that type.
   */
  private fun HelperRequest.requirePayload(): String =
    payload ?: throw IllegalArgumentException("Request payload is required for $type.")

  private fun HelperRequest.requireSubject(): String =
    subject ?: throw IllegalArgumentException("Request subject is required for $type.")
}
