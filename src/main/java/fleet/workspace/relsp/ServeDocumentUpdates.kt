/*
 * Delegates to the updater's serve call, suspending until it returns.
 */
package fleet.workspace.relsp

internal class ServeDocumentUpdates(
  private val updater: LspDocumentStateUpdater
) {
  suspend operator fun invoke() {
    updater.serve()
  }
}
