/*
 * Stands in for the Paper server API: the scheduler, whose synchronous tasks run one at a time on
 * the server's one main thread.
 */
package org.bukkit.scheduler

import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.Future
import org.bukkit.plugin.java.JavaPlugin

class BukkitScheduler {
    private val mainThread = Executors.newSingleThreadExecutor { task -> Thread(task, "Server thread").apply { isDaemon = true } }

    fun <T> callSyncMethod(plugin: JavaPlugin, task: Callable<T>): Future<T> = mainThread.submit(task)
}
