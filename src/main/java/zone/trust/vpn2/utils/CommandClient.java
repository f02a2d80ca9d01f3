package zone.trust.vpn2.utils;

import java.util.List;

import io.nekohasekai.libbox.CoreService;
import io.nekohasekai.libbox.OutboundGroup;
import io.nekohasekai.libbox.StatusMessage;
import kotlinx.coroutines.CoroutineScope;

/**
 * Follows the running core from connect() until disconnect(): groups on every change (Groups, GroupOnly) or the
 * status once a second (Status). Waits for a core to start when none runs, and follows the next one after a stop.
 * Deliveries come on the client's own thread.
 */
public class CommandClient {
    public enum ConnectionType {
        Groups,
        GroupOnly,
        Status
    }

    public interface Handler {
        default void updateGroups(List<OutboundGroup> groups) {
        }

        default void updateStatus(StatusMessage status) {
        }
    }

    private static final long STATUS_INTERVAL_MS = 1000L;
    private static final long START_WAIT_MS = 1000L;

    private final ConnectionType type;
    private final Handler handler;
    private Thread worker;

    public CommandClient(CoroutineScope scope, ConnectionType type, Handler handler) {
        this.type = type;
        this.handler = handler;
    }

    public synchronized void connect() {
        disconnect();
        worker = new Thread(this::run, "CommandClient-" + type);
        worker.setDaemon(true);
        worker.start();
    }

    public synchronized void disconnect() {
        if (worker == null) return;
        worker.interrupt();
        worker = null;
    }

    private void run() {
        Thread self = Thread.currentThread();
        Object signal = new Object();
        boolean[] changed = {false};
        Runnable listener = () -> {
            synchronized (signal) {
                changed[0] = true;
                signal.notifyAll();
            }
        };
        try {
            while (!self.isInterrupted()) {
                CoreService service = CoreService.awaitRunning(START_WAIT_MS);
                if (service == null) continue;
                service.subscribe(listener);
                try {
                    // The current state first, then once per change (per second for status) while this core runs.
                    while (service.isRunning() && !self.isInterrupted()) {
                        if (type == ConnectionType.Status) {
                            handler.updateStatus(service.status());
                        } else {
                            handler.updateGroups(service.groups());
                        }
                        synchronized (signal) {
                            if (!changed[0]) signal.wait(type == ConnectionType.Status ? STATUS_INTERVAL_MS : 0);
                            changed[0] = false;
                        }
                    }
                } finally {
                    service.unsubscribe(listener);
                }
            }
        } catch (InterruptedException ignored) {
        }
    }
}
