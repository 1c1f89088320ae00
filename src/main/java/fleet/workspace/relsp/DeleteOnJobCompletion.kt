package fleet.workspace.relsp

import com.jetbrains.rhizomedb.Entity
import fleet.kernel.Transactor
import kotlinx.coroutines.Job

/**
 * If the job is already complete, the handler runs at once and deletes immediately.
 */
internal class DeleteOnJobCompletion(
  private val job: Job,
  private val entity: Entity,
) : (Transactor) -> Unit {
  override fun invoke(transactor: Transactor) {
    // The entity lives only as long as the job does
    job.invokeOnCompletion(DeleteOnCompletion(transactor, entity))
  }
}
