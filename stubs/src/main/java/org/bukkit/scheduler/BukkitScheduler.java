// Stand-in for the Paper server API: runs tasks by server ticks.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.Plugin;

public class BukkitScheduler {
    private final List<BukkitTask> tasks = new ArrayList<>();
    private long now;

    /**
     * The plugin is ignored, so tasks outlive onDisable; Bukkit cancels them.
     */
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        BukkitTask t = new BukkitTask(task, now + delay, period);
        tasks.add(t);
        return t;
    }

    public void tick() {
        for (BukkitTask t : new ArrayList<>(tasks)) if (!t.cancelled && t.next <= now) {
            t.next = now + t.period;
            t.task.run();
        }
        tasks.removeIf(t -> t.cancelled);
        now++;
    }
}
