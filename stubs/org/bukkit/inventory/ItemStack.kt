/*
 * Stands in for the Paper server API: an item stack and a player's 36-slot inventory.
 */
package org.bukkit.inventory

import org.bukkit.Material

class ItemStack(val type: Material, val amount: Int)

class PlayerInventory {
    val contents = arrayOfNulls<ItemStack>(36)
}
