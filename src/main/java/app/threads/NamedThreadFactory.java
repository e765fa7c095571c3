/*
 * Creates threads through the default executor factory. Each task is wrapped in a PriorityRunnable
 * with argument 0, and every thread gets the same configured name. A null name is refused at
 * construction by Preconditions.checkNotNull.
 */
package app.threads;

import common.Preconditions;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class NamedThreadFactory implements ThreadFactory {
    private final ThreadFactory defaultFactory = Executors.defaultThreadFactory();
    private final String name;

    public NamedThreadFactory(String name) {
        Preconditions.checkNotNull(name, "Name must not be null");
        this.name = name;
    }

    @Override
    public final Thread newThread(Runnable runnable) {
        Thread newThread;
        PriorityRunnable priorityRunnable = new PriorityRunnable(runnable, 0);
        newThread = this.defaultFactory.newThread(priorityRunnable);
        newThread.setName(this.name);
        return newThread;
    }
}
