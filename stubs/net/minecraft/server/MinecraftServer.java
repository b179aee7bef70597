// Stand-in for Minecraft's MinecraftServer: its players and the tasks handed to it with execute(), which it
// runs at its next tick.
package net.minecraft.server;

import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.class_3222;

public class MinecraftServer {
    public final List<class_3222> players = new CopyOnWriteArrayList<>();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    public void execute(Runnable task) {
        tasks.add(task);
    }

    public void tick() {
        Runnable task;
        while ((task = tasks.poll()) != null) task.run();
    }
}
