/*
 * Waits for the process to exit, then returns the status held in the shared reference.
 */
package fleet.workspace.relsp

import fleet.api.exec.Process
import fleet.util.AtomicRef

internal class AwaitProcessExit(
  private val process: Process,
  private val exitStatus: AtomicRef<LspExitStatus>
) {
  suspend operator fun invoke(): LspExitStatus {
    process.wait()
    return exitStatus.get()
  }
}
