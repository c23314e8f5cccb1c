/*
 * Adapts a running Paper/Bukkit server to the HelperBackend contract: events are appended to an
 * in-memory list that is locked on itself, permission changes go through one PermissionAttachment
 * per player name created on first grant and again after a rejoin, and lookups turn an online
 * Player into a PlayerSnapshot of the permissions it holds.
 * setPlayer applies only the snapshot's permissions, not its location or inventory. reset empties
 * the event list and detaches every stored attachment from its player, if still online.
 */
package lol.simeon.testify.helper.paper

import java.util.UUID
import lol.simeon.testify.helper.api.HelperCapability
import lol.simeon.testify.helper.api.HelperEvent
import lol.simeon.testify.helper.api.HelperEventType
import lol.simeon.testify.helper.api.InventorySnapshot
import lol.simeon.testify.helper.api.ItemSnapshot
import lol.simeon.testify.helper.api.LocationSnapshot
import lol.simeon.testify.helper.api.PlayerSnapshot
import lol.simeon.testify.helper.backend.HelperBackend
import org.bukkit.entity.Player
import org.bukkit.permissions.PermissionAttachment
import org.bukkit.plugin.java.JavaPlugin

class BukkitHelperBackend(private val plugin: JavaPlugin) : HelperBackend {
    private val recordedEvents = mutableListOf<HelperEvent>()
    /**
     * Keyed by exact player name and reused across grants so revokePermission and reset can find
     * the same attachment later.
     */
    private val attachments = mutableMapOf<String, PermissionAttachment>()

    /**
     * Advertises every HelperCapability entry.
     */
    override val capabilities: Set<HelperCapability> = HelperCapability.entries.toSet()

    override fun record(event: HelperEvent) {
        synchronized(recordedEvents) { recordedEvents.add(event) }
    }

    /**
     * Returns a copy, so callers can iterate while other threads keep recording.
     */
    override fun events(): List<HelperEvent> = synchronized(recordedEvents) { recordedEvents.toList() }

    override fun setPlayer(snapshot: PlayerSnapshot) {
        // Each grant needs the named player online, otherwise requirePlayer throws on the first
        // permission.
        snapshot.permissions.forEach { permission -> grantPermission(snapshot.name, permission) }
    }

    override fun player(name: String): PlayerSnapshot? = plugin.server.getPlayerExact(name)?.toSnapshot()

    override fun dispatchConsoleCommand(command: String) {
        require(command.isNotBlank()) { "Console command cannot be blank." }
        plugin.server.dispatchCommand(plugin.server.consoleSender, command)
        // The event is recorded only after dispatch returns, so a dispatch that throws leaves no
        // COMMAND event.
        record(HelperEvent(HelperEventType.COMMAND, "console", command))
    }

    override fun grantPermission(playerName: String, permission: String) {
        val player = requirePlayer(playerName)
        // The first grant for a name creates the attachment; later grants reuse it while it still
        // belongs to this player object (a rejoined player gets a new one), and
        // recalculatePermissions applies the change at once.
        val attachment = attachments[playerName]?.takeIf { it.permissible === player }
            ?: player.addAttachment(plugin).also { attachments[playerName] = it }
        attachment.setPermission(permission, true)
        player.recalculatePermissions()
    }

    override fun revokePermission(playerName: String, permission: String) {
        // A name that never received a grant has no attachment, so this only triggers a
        // recalculation.
        attachments[playerName]?.unsetPermission(permission)
        plugin.server.getPlayerExact(playerName)?.recalculatePermissions()
    }

    override fun reset() {
        synchronized(recordedEvents) { recordedEvents.clear() }
        // Attachments of players who have gone offline, or rejoined since, are simply dropped from
        // the map below.
        attachments.forEach { (name, attachment) -> plugin.server.getPlayerExact(name)?.takeIf { it === attachment.permissible }?.removeAttachment(attachment) }
        attachments.clear()
    }

    private fun requirePlayer(name: String): Player =
        plugin.server.getPlayerExact(name) ?: throw IllegalArgumentException("Player '$name' is not online.")

    private fun Player.toSnapshot(): PlayerSnapshot = PlayerSnapshot(
        uuid = uniqueId,
        name = name,
        location = LocationSnapshot(world = location.world.name, x = location.x, y = location.y, z = location.z),
        inventory = InventorySnapshot(
            contents = inventory.contents.mapIndexedNotNull { slot, item ->
                item?.let { slot to ItemSnapshot(material = it.type.name, amount = it.amount) }
            }.toMap()
        ),
        permissions = effectivePermissions.filter { it.value }.map { it.permission }.toSet(),
        op = isOp
    )
}
