/*
 * Stands in for the Paper server API: the base class of a plugin. The host sets its server and
 * data folder before it calls onEnable.
 */
package org.bukkit.plugin.java

import java.io.File
import java.util.logging.Logger
import org.bukkit.Server

open class JavaPlugin {
    lateinit var server: Server
    lateinit var dataFolder: File
    val logger: Logger = Logger.getLogger(javaClass.name)

    open fun onEnable() {}

    open fun onDisable() {}
}
