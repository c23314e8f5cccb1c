/*
 * Drives HelperSession in-process against InMemoryHelperBackend.
 */
package lol.simeon.testify.helper.session

import java.util.UUID
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import lol.simeon.testify.helper.api.HelperEventType
import lol.simeon.testify.helper.api.HelperRequest
import lol.simeon.testify.helper.api.HelperRequestType
import lol.simeon.testify.helper.api.PlayerSnapshot
import lol.simeon.testify.helper.backend.InMemoryHelperBackend
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

/**
 * JUnit's default per-method lifecycle gives each test a new instance, and with it an empty
 * InMemoryHelperBackend.
 */
class InMemoryHelperSessionTest {
  private val session = HelperSession(InMemoryHelperBackend())

  @Test
  fun `the in-process session stores players, permissions and events`() {
    assertEquals("pong", session.execute(HelperRequest(HelperRequestType.PING)).message)
    val snapshot = PlayerSnapshot(UUID.randomUUID(), "Alice", permissions = setOf("a"))
    // The backend keeps the snapshot as given, so player later returns it with its own random
    // UUID.
    session.execute(HelperRequest(HelperRequestType.SET_PLAYER_SNAPSHOT, payload = HelperJson.format.encodeToString(PlayerSnapshot.serializer(), snapshot)))
    session.grantPermission("Alice", "b")
    session.revokePermission("Alice", "a")
    // Granting b and revoking a leaves exactly {b}, and every other field of the snapshot must
    // stay unchanged.
    assertEquals(snapshot.copy(permissions = setOf("b")), session.player("Alice"))
    session.dispatchConsoleCommand("say hi")
    // single() fails unless the dispatched command produced exactly one event.
    assertEquals(HelperEventType.COMMAND, session.events().single().type)
    session.execute(HelperRequest(HelperRequestType.RESET))
    assertEquals(emptyList<Any>(), session.events())
    // RESET also drops stored players, so Alice is unknown afterwards.
    assertNull(session.player("Alice"))
  }

  @Test
  fun `bad requests throw`() {
    // In process, a missing payload or a blank command raises IllegalArgumentException instead of
    // returning a failed response.
    assertThrows<IllegalArgumentException> { session.execute(HelperRequest(HelperRequestType.GET_PLAYER_SNAPSHOT)) }
    assertThrows<IllegalArgumentException> { session.execute(HelperRequest(HelperRequestType.DISPATCH_CONSOLE_COMMAND)) }
    assertThrows<IllegalArgumentException> { session.dispatchConsoleCommand(" ") }
  }
}
