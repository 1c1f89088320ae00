// Stand-in for the IDE host's code insight document id.
package fleet.api.workspace

import fleet.util.UID

data class CodeInsightDocumentId(val id: UID)
