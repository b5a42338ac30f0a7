package com.elretra.gatepass.util;

import org.bukkit.plugin.Plugin;

public final class SchedulerUtil {
    private SchedulerUtil() {
    }

    /**
     * Runs the task on the server's main thread on the next tick, from whichever thread calls this.
     */
    public static void main(Plugin plugin, Runnable runnable) {
        plugin.getServer().getScheduler().runTask(plugin, runnable);
    }
}
