/*
 * Stands in for the Paper server API: a named command sender, such as the console.
 */
package org.bukkit.command

class CommandSender(val name: String)
