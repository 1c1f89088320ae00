/*
 * Registers APIs on an ApiRegistration in two steps: first the configuration's default APIs with
 * client, markup fetcher and label, then its custom APIs with client and host id.
 */
package fleet.workspace.relsp

import fleet.api.HostId
import fleet.common.topology.ApiRegistration

internal class RegisterApis(
  private val config: LspConfiguration,
  private val lspClient: LspLanguageClient,
  private val markupFetcher: DocumentMarkupFetcher,
  private val label: String,
  private val hostId: HostId,
) : (ApiRegistration) -> Unit {
  override fun invoke(
    registration: ApiRegistration,
  ) {
    config.registerDefaultApis(registration, lspClient, markupFetcher, label)
    config.registerCustomApis(registration, lspClient, hostId)

  }
}
