/*
 * Buffers and traces each stderr line.
 */
package fleet.workspace.relsp

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.FlowCollector

internal class StderrLineCollector(private val stderrBuffer: Channel<String>) : FlowCollector<String> {
  override suspend fun emit(value: String) {
    // trySend never suspends, so a line is dropped when the channel is full or closed.
    stderrBuffer.trySend(value)
    if (logger.isTraceEnabled) {
      logger.trace { "LSP SERVER LOG: ${value}" }
    }
  }
}
