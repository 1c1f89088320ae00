package fleet.workspace.relsp

import fleet.api.HostId
import java.util.concurrent.atomic.AtomicLong

/**
 * Orders markup reads against document writes: a read that a write overlapped saw an old text,
 * so its assumeWriteCompletedHandler runs (and queues the read again).
 */
class ReadWriteHandler(private val hostId: HostId, private val config: LspConfiguration) {
  // Grows by one when a write starts and by one when it ends: odd while a write runs.
  private val writes = AtomicLong()

  suspend fun <T> write(action: suspend () -> T): T {
    writes.incrementAndGet()
    try {
      return action()
    }
    finally {
      writes.incrementAndGet()
    }
  }

  suspend fun executeWriteSensitiveReadRequest(action: suspend () -> Unit, assumeWriteCompletedHandler: () -> Unit) {
    val before = writes.get()
    action()
    if (before % 2 == 1L || writes.get() != before) {
      logger.debug { "${config.identifier}@$hostId: a document changed during a read, reading again" }
      assumeWriteCompletedHandler()
    }
  }
}
