/*
 * Stands in for the Paper server API: an online player with an offline-mode UUID, standing at the
 * spawn point of "world". Its effective permissions are those its attachments set, true or false,
 * as of the last recalculatePermissions.
 */
package org.bukkit.entity

import java.nio.charset.StandardCharsets
import java.util.UUID
import org.bukkit.Location
import org.bukkit.World
import org.bukkit.inventory.PlayerInventory
import org.bukkit.permissions.PermissionAttachment
import org.bukkit.permissions.PermissionAttachmentInfo
import org.bukkit.plugin.java.JavaPlugin

class Player(val name: String) {
    val uniqueId: UUID = UUID.nameUUIDFromBytes("OfflinePlayer:$name".toByteArray(StandardCharsets.UTF_8))
    var isOp = false
    val location = Location(World("world"), 0.5, 64.0, 0.5)
    val inventory = PlayerInventory()
    var effectivePermissions = emptySet<PermissionAttachmentInfo>()
        private set
    private val attachments = mutableListOf<PermissionAttachment>()

    fun addAttachment(plugin: JavaPlugin): PermissionAttachment = PermissionAttachment(this).also { attachments += it }

    fun removeAttachment(attachment: PermissionAttachment) {
        attachments -= attachment
        recalculatePermissions()
    }

    fun recalculatePermissions() {
        effectivePermissions = attachments.flatMap { it.permissions.entries }
            .map { (permission, value) -> PermissionAttachmentInfo(permission, value) }.toSet()
    }
}
