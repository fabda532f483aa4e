// Stand-in for Bukkit's BukkitRunnable: a repeating task that the stand-in server ticks.
package org.bukkit.scheduler;

import org.bukkit.plugin.java.JavaPlugin;

public abstract class BukkitRunnable implements Runnable {

    private long ticksLeft;
    private long period;
    private boolean cancelled;

    /** First run after delay ticks (0 meaning the next tick), then every period ticks. */
    public void runTaskTimer(JavaPlugin plugin, long delay, long period) {
        this.ticksLeft = Math.max(1, delay);
        this.period = period;
        plugin.getServer().schedule(this);
    }

    public void cancel() {
        cancelled = true;
    }

    /** Called by the server once a tick; runs the task when due and tells whether it is still scheduled. */
    public boolean tick() {
        if (!cancelled && --ticksLeft <= 0) {
            ticksLeft = period;
            run();
        }
        return !cancelled;
    }
}
