/*
 * Supplies threads to an executor by handing each runnable to Registration.createThread and
 * returning that thread.
 */
package zone.trust.vpn2.bg;

import java.util.concurrent.ThreadFactory;

public final class WorkerThreadFactory implements ThreadFactory {
    @Override // java.util.concurrent.ThreadFactory
    public final Thread newThread(Runnable runnable) {
        return DefaultNetworkMonitor.Registration.createThread(runnable);
    }
}
