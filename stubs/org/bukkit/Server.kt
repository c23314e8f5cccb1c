/*
 * Stands in for the Paper server API: a server holding a fixed set of online players, its console
 * sender and its scheduler. dispatchCommand understands give, op and deop and logs anything else
 * as unknown.
 */
package org.bukkit

import java.util.logging.Logger
import org.bukkit.command.CommandSender
import org.bukkit.entity.Player
import org.bukkit.inventory.ItemStack
import org.bukkit.scheduler.BukkitScheduler

class Server(playerNames: List<String>) {
    val logger: Logger = Logger.getLogger("Server")
    val consoleSender = CommandSender("CONSOLE")
    val scheduler = BukkitScheduler()
    private val players = playerNames.associateWith { Player(it) }

    fun getPlayerExact(name: String): Player? = players[name]

    fun dispatchCommand(sender: CommandSender, commandLine: String) {
        logger.info("${sender.name} issued server command: /$commandLine")
        val args = commandLine.trim().split(Regex("\\s+"))
        val player = args.getOrNull(1)?.let(::getPlayerExact)
        when {
            player != null && args[0] == "give" && args.size > 2 -> {
                // Into the first empty slot; a full inventory takes nothing.
                val slot = player.inventory.contents.indexOfFirst { it == null }
                if (slot >= 0) player.inventory.contents[slot] = ItemStack(Material(args[2].uppercase()), args.getOrNull(3)?.toIntOrNull() ?: 1)
            }
            player != null && args[0] == "op" -> player.isOp = true
            player != null && args[0] == "deop" -> player.isOp = false
            else -> logger.info("Unknown or incomplete command: $commandLine")
        }
    }
}

class World(val name: String)

class Location(val world: World, val x: Double, val y: Double, val z: Double)

class Material(val name: String)
