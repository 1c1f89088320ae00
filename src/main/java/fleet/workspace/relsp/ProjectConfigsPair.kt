/*
 * On each call, pairs the configuration's initialize params for the given roots with its options
 * that require a server reload.
 */
package fleet.workspace.relsp

import fleet.api.FileAddress
import org.eclipse.lsp4j.InitializeParams

internal class ProjectConfigsPair(
  private val config: LspConfiguration,
  private val roots: List<FileAddress>,
) : () -> Pair<InitializeParams, List<Any>> {
  override fun invoke(): Pair<InitializeParams, List<Any>> {
    return config.createInitializeParams(roots) to config.requiresServerReloadOpts()
  }
}
