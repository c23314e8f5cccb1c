/*
 * Drives the real plugin, loaded by the stand-in Paper server with Alice online, over TCP.
 */
package lol.simeon.testify.helper.paper

import java.net.ConnectException
import java.net.Socket
import java.nio.file.Files
import java.nio.file.Path
import java.time.Duration
import java.util.Properties
import java.util.UUID
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import lol.simeon.testify.helper.api.HelperEvent
import lol.simeon.testify.helper.api.HelperEventType
import lol.simeon.testify.helper.api.HelperRequest
import lol.simeon.testify.helper.api.HelperRequestType
import lol.simeon.testify.helper.api.ItemSnapshot
import lol.simeon.testify.helper.api.PlayerSnapshot
import lol.simeon.testify.helper.session.HelperJson
import lol.simeon.testify.helper.session.HelperSession
import org.bukkit.Server
import org.bukkit.loadPlugin
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.assertThrows

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class TestifyHelperPluginTest {
    /**
     * This temp directory serves as the server directory; loadPlugin puts the plugin's data folder
     * under plugins/<name> inside it.
     */
    private val directory = Files.createTempDirectory("testify-helper")
    /**
     * loadPlugin runs onEnable on the scheduler's main thread and waits for it, so the marker file
     * can be read on the following lines.
     */
    private val plugin = loadPlugin(Server(listOf("Alice")), directory.toFile())
    /**
     * The !! makes setup fail if remoteFrom returns null, which the last test shows it does when
     * there is no protocol 1 marker.
     */
    private val session = HelperSession.remoteFrom(directory)!!
    private val marker = readMarker(directory)
    /**
     * Throws if the marker has no port or the value is not a number.
     */
    private val port = marker.getProperty("port").toInt()

    /**
     * Disables the shared plugin after all tests so its listener is closed.
     */
    @AfterAll
    fun disable() = plugin.onDisable()

    @Test
    fun `enables with a marker and disables by closing the port`() {
        // A second plugin in its own directory with no players, so disabling it leaves the shared
        // one running.
        val other = Files.createTempDirectory("testify-helper")
        val otherPlugin = loadPlugin(Server(emptyList()), other.toFile())
        val properties = readMarker(other)
        assertEquals("1", properties.getProperty("protocol"))
        assertEquals(43, properties.getProperty("token").length)
        otherPlugin.onDisable()
        // After onDisable nothing should listen on the marker's port, so the connection must be
        // refused.
        assertThrows<ConnectException> { Socket("127.0.0.1", properties.getProperty("port").toInt()).close() }
    }

    @Test
    fun `remoteFrom and remote both answer ping with pong`() {
        assertEquals("pong", session.execute(HelperRequest(HelperRequestType.PING)).message)
        // remote, given the marker's port and token directly, is expected to reach the same
        // listener as remoteFrom.
        val remote = HelperSession.remote("127.0.0.1", port, marker.getProperty("token"))
        assertEquals("pong", remote.execute(HelperRequest(HelperRequestType.PING)).message)
    }

    @Test
    fun `a console command is dispatched and recorded`() {
        // The stub server's give command puts 3 DIAMOND into Alice's first empty slot, which the
        // snapshot then reports; the command line itself is expected among the events as a COMMAND
        // event.
        assertTrue(session.dispatchConsoleCommand("give Alice DIAMOND 3").success)
        assertTrue(ItemSnapshot("DIAMOND", 3) in session.player("Alice")!!.inventory.contents.values)
        assertTrue(session.events().any { it.type == HelperEventType.COMMAND && it.message == "give Alice DIAMOND 3" })
    }

    @Test
    fun `a recorded event is listed`() {
        // A fixed timestampMillis lets the event read back compare equal to the one sent.
        val event = HelperEvent(HelperEventType.CHAT, "Alice", "hello", timestampMillis = 1)
        val request = HelperRequest(HelperRequestType.RECORD_EVENT, payload = HelperJson.format.encodeToString(HelperEvent.serializer(), event))
        assertTrue(session.execute(request).success)
        assertTrue(event in session.events())
    }

    @Test
    fun `a player snapshot grants its permissions and player reads the online player`() {
        // The snapshot's random UUID is not expected back, because player reports the online
        // player, whose stub UUID comes from "OfflinePlayer:Alice". Only the snapshot's permission
        // is expected to carry over.
        val snapshot = PlayerSnapshot(UUID.randomUUID(), "Alice", permissions = setOf("testify.snapshot"))
        val request = HelperRequest(HelperRequestType.SET_PLAYER_SNAPSHOT, payload = HelperJson.format.encodeToString(PlayerSnapshot.serializer(), snapshot))
        assertTrue(session.execute(request).success)
        session.dispatchConsoleCommand("op Alice")
        // A separate attachment sets testify.denied to false. After recalculatePermissions it is
        // an effective permission with value false, so the test expects player to list only
        // permissions whose value is true.
        plugin.server.getPlayerExact("Alice")!!.run { addAttachment(plugin).setPermission("testify.denied", false); recalculatePermissions() }
        val alice = session.player("Alice")!!
        assertEquals(UUID.nameUUIDFromBytes("OfflinePlayer:Alice".toByteArray()), alice.uuid)
        assertEquals("world", alice.location!!.world)
        assertTrue("testify.snapshot" in alice.permissions)
        assertFalse("testify.denied" in alice.permissions)
        // Set by the stub's op command dispatched above.
        assertTrue(alice.op)
    }

    @Test
    fun `grant then revoke, and reset empties events and drops grants`() {
        session.grantPermission("Alice", "testify.grant")
        assertTrue("testify.grant" in session.player("Alice")!!.permissions)
        session.revokePermission("Alice", "testify.grant")
        assertFalse("testify.grant" in session.player("Alice")!!.permissions)
        session.grantPermission("Alice", "testify.reset")
        session.dispatchConsoleCommand("deop Alice")
        // RESET is expected to clear recorded events and every permission the plugin granted, here
        // testify.reset.
        assertTrue(session.execute(HelperRequest(HelperRequestType.RESET)).success)
        assertEquals(emptyList<Any>(), session.events())
        assertEquals(emptySet<String>(), session.player("Alice")!!.permissions)
        // Granted to the old player object just before it is replaced.
        session.grantPermission("Alice", "testify.before")
        // Alice rejoins: the same name comes back as a new player object.
        plugin.server = Server(listOf("Alice"))
        session.grantPermission("Alice", "testify.rejoined")
        assertEquals(setOf("testify.rejoined"), session.player("Alice")!!.permissions)
        // RESET must also drop the grant made on the new player object.
        assertTrue(session.execute(HelperRequest(HelperRequestType.RESET)).success)
        assertEquals(emptySet<String>(), session.player("Alice")!!.permissions)
    }

    @Test
    fun `the channel refuses a wrong token, another protocol and a line that is not JSON`() {
        // A wrong token is expected to come back as a response carrying an authentication message,
        // not as an exception.
        val wrongToken = HelperSession.remote("127.0.0.1", port, "wrong").execute(HelperRequest(HelperRequestType.PING))
        assertEquals("Helper authentication failed.", wrongToken.message)
        val token = marker.getProperty("token")
        // A raw line with protocolVersion 2 and a valid token; the reply is expected to name the
        // requested version.
        assertTrue("protocol version: 2" in sendLine("""{"type":"PING","protocolVersion":2,"token":"$token"}"""))
        // A line that is not JSON still gets a reply line with success false.
        assertTrue(""""success":false""" in sendLine("not json"))
        // SO_LINGER with timeout 0 makes close send a reset instead of a normal shutdown; the ping
        // afterwards checks that the listener still answers.
        Socket("127.0.0.1", port).apply { setSoLinger(true, 0) }.close()
        assertEquals("pong", session.execute(HelperRequest(HelperRequestType.PING)).message)
    }

    @Test
    fun `bad requests fail and an unknown player is null`() {
        // Over TCP, bad input gives success false instead of throwing, unlike the in-memory
        // session. Here the payload is malformed, the payload is missing, the command is blank,
        // and Bob is not online.
        assertFalse(session.execute(HelperRequest(HelperRequestType.GRANT_PERMISSION, payload = "x")).success)
        assertFalse(session.execute(HelperRequest(HelperRequestType.RECORD_EVENT)).success)
        assertFalse(session.dispatchConsoleCommand(" ").success)
        assertFalse(session.grantPermission("Bob", "x").success)
        assertNull(session.player("Bob"))
    }

    @Test
    fun `remoteFrom without a protocol 1 marker is null`() {
        val empty = Files.createTempDirectory("testify-helper")
        // An empty directory has no marker, so remoteFrom is expected to return null.
        assertNull(HelperSession.remoteFrom(empty, Duration.ZERO))
        val marker = Files.createDirectories(empty.resolve("plugins/TestifyHelper")).resolve("helper.properties")
        // A marker that says protocol=2 is rejected even though its port is live.
        Files.writeString(marker, "protocol=2\nport=$port\ntoken=x\n")
        assertNull(HelperSession.remoteFrom(empty, Duration.ZERO))
    }

    /**
     * Reads the marker the plugin wrote under the data folder and throws if the file is absent.
     */
    private fun readMarker(directory: Path): Properties = Properties().apply {
        Files.newInputStream(directory.resolve("plugins/TestifyHelper/helper.properties")).use { load(it) }
    }

    /**
     * Opens a fresh connection, sends one newline-terminated line and returns the first line of
     * the reply.
     */
    private fun sendLine(line: String): String = Socket("127.0.0.1", port).use { socket ->
        socket.getOutputStream().write("$line\n".toByteArray())
        socket.getInputStream().bufferedReader().readLine()
    }
}
