/*
 * Reads the process's stderr as lines until it ends, handing each line to a collector that buffers
 * it.
 */
package fleet.workspace.relsp

import fleet.api.exec.Process
import fleet.api.lines
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.consumeAsFlow

internal class WatchStderr(
  private val process: Process,
  private val stderrBuffer: Channel<String>,
) {
  suspend operator fun invoke() {
    if (logger.isDebugEnabled) {
      logger.debug { "Starting WATCH" }
    }
    // consumeAsFlow consumes the stderr channel, so this can run only once.
    process.stderr.consumeAsFlow().lines().collect(StderrLineCollector(stderrBuffer))
    if (logger.isDebugEnabled) {
      logger.debug { "END WATCH" }
    }
  }
}
