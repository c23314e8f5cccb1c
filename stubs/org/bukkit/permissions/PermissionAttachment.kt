/*
 * Stands in for the Paper server API: a plugin's set of permission values on one player, and one
 * effective permission with its value.
 */
package org.bukkit.permissions

import org.bukkit.entity.Player

class PermissionAttachment(val permissible: Player) {
    val permissions = mutableMapOf<String, Boolean>()

    fun setPermission(name: String, value: Boolean) {
        permissions[name] = value
    }

    fun unsetPermission(name: String) {
        permissions.remove(name)
    }
}

data class PermissionAttachmentInfo(val permission: String, val value: Boolean)
