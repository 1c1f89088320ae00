// Stand-in for the IDE host's documents: an id and a text that the host edits.
package fleet.common.document

import andel.text.Text
import com.jetbrains.rhizomedb.Entity
import fleet.api.Location
import fleet.util.UID

class DocumentEntity(val id: UID, var text: Text) : Entity(id)

fun Location.documentIdOrFail(): UID = documentId ?: error("$this has no document")
