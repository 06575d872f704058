// Stand-in for FML's ParallelDispatchEvent (NeoForge's loader is not served by any registry): a
// lifecycle event whose enqueued work the loader runs on the main thread once the event has been
// posted.
package net.neoforged.fml.event.lifecycle;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.neoforged.bus.api.Event;

public abstract class ParallelDispatchEvent extends Event {
    private final List<Runnable> queued = new ArrayList<>();

    public CompletableFuture<Void> enqueueWork(Runnable work) {
        CompletableFuture<Void> done = new CompletableFuture<>();
        queued.add(() -> {
            work.run();
            done.complete(null);
        });
        return done;
    }

    /** Loader call: runs the work queued while the event was posted, in order. */
    public void runQueuedWork() {
        queued.forEach(Runnable::run);
        queued.clear();
    }
}
