/*
 * Reacts to a changed initialize-params-and-options pair only by logging at debug level; the pair
 * itself is never read.
 */
package fleet.workspace.relsp

import org.eclipse.lsp4j.InitializeParams

internal class LogOptionsChange : suspend (Pair<InitializeParams, List<Any>>) -> Unit {
  override suspend fun invoke(value: Pair<InitializeParams, List<Any>>) {
    if (logger.isDebugEnabled()) {
      logger.debug { "LSP Initialization options have changes, server will be restarted" }
    }
  }
}
