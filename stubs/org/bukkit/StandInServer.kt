/*
 * Stands in for a Paper server: loads the plugin that plugin.yml names into <directory>/plugins,
 * puts the named players online and hands console lines to Server.dispatchCommand until stop.
 * Usage: <server directory> [player...]
 */
package org.bukkit

import java.io.File
import kotlin.concurrent.thread
import kotlin.system.exitProcess
import org.bukkit.plugin.java.JavaPlugin

fun loadPlugin(server: Server, directory: File): JavaPlugin {
    // Only the top-level "key: value" lines of plugin.yml are read.
    val description = JavaPlugin::class.java.classLoader.getResource("plugin.yml")!!.readText().lines()
        .filter { line -> line.isNotEmpty() && !line[0].isWhitespace() && ':' in line }
        .associate { line -> line.substringBefore(':').trim() to line.substringAfter(':').trim().trim('\'', '"') }
    val plugin = Class.forName(description.getValue("main")).getDeclaredConstructor().newInstance() as JavaPlugin
    plugin.server = server
    plugin.dataFolder = File(directory, "plugins/${description.getValue("name")}").apply { mkdirs() }
    // Like Paper, the plugin is enabled on the main thread.
    server.scheduler.callSyncMethod(plugin) { plugin.onEnable() }.get()
    return plugin
}

fun main(args: Array<String>) {
    val server = Server(args.drop(1))
    val plugin = loadPlugin(server, File(args.firstOrNull() ?: "run"))
    // Runs on stop, at the end of input and on Ctrl-C alike.
    Runtime.getRuntime().addShutdownHook(thread(start = false) { plugin.onDisable() })
    generateSequence(::readLine).takeWhile { it.trim() != "stop" }.filter { it.isNotBlank() }.forEach { line ->
        server.scheduler.callSyncMethod(plugin) { server.dispatchCommand(server.consoleSender, line) }.get()
    }
    server.logger.info("Stopping server")
    exitProcess(0)
}
