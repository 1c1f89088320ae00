/*
 * Fetches code lenses, inlay hints, semantic tokens and document colors from the language server
 * for open documents that have at least one editor, stores them in the shared DocumentStates and
 * tells per-document subscribers. Callers ask for work through the fetch*Later methods, which only
 * emit into conflated trigger flows. launchFetching starts one IO coroutine per markup kind that
 * collects its trigger and runs a pass over the documents inside
 * readWriteHandler.executeWriteSensitiveReadRequest, handing it a handler that re-emits the same
 * trigger. Each per-document fetch writes its result through updateDocumentState and then emits
 * UPDATE into that document's subscription flow.
 */
package fleet.workspace.relsp

import andel.text.textLines
import fleet.api.workspace.CodeInsightDocumentId
import fleet.util.UID
import fleet.workspace.relsp.api.LspExperimentalMiddleware
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.BufferOverflow.DROP_OLDEST
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import org.eclipse.lsp4j.CodeLens
import org.eclipse.lsp4j.CodeLensParams
import org.eclipse.lsp4j.ColorInformation
import org.eclipse.lsp4j.DocumentColorParams
import org.eclipse.lsp4j.InlayHint
import org.eclipse.lsp4j.InlayHintParams
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.Range
import org.eclipse.lsp4j.SemanticTokens
import org.eclipse.lsp4j.SemanticTokensDelta
import org.eclipse.lsp4j.SemanticTokensDeltaParams
import org.eclipse.lsp4j.SemanticTokensParams
import org.eclipse.lsp4j.SemanticTokensWithRegistrationOptions
import org.eclipse.lsp4j.TextDocumentIdentifier

class DocumentMarkupFetcher(private val client: LspLanguageClient, private val readWriteHandler: ReadWriteHandler, private val docStates: DocumentStates) {

  private val codeLensesEvents: MutableSharedFlow<Unit> = conflatedFlow()
  private val semanticTokensEvents: MutableSharedFlow<Unit> = conflatedFlow()
  private val inlayHintsEvents: MutableSharedFlow<Unit> = conflatedFlow()
  /**
   * A non-null id asks for colors of that one document, null asks for all documents with editors;
   * because the flow is conflated, ids emitted while a pass is running can replace each other, so
   * fetchColorsLater(A) then fetchColorsLater(B) may leave only B to be fetched.
   */
  private val colorsEvents: MutableSharedFlow<CodeInsightDocumentId?> = conflatedFlow()

  // keyed by document id
  private val subscriptions: MutableMap<UID, MutableSharedFlow<LspLanguageClient.SubscriptionStatus>> = ConcurrentHashMap()

  fun fetchCodeLensesLater() {
    codeLensesEvents.tryEmit(Unit)
  }

  fun fetchInlayHintsLater() {
    inlayHintsEvents.tryEmit(Unit)

  }

  fun fetchSemanticTokensLater() {
    semanticTokensEvents.tryEmit(Unit)
  }

  fun fetchColorsLater(documentId: CodeInsightDocumentId?) {
    colorsEvents.tryEmit(documentId)
  }

  /**
   * Does nothing when no one has subscribed to the document, so results for unsubscribed documents
   * are stored without any notification.
   */
  internal fun subscriptionUpdated(documentId: UID) {
    subscriptions[documentId]?.tryEmit(LspLanguageClient.SubscriptionStatus.UPDATE)
  }

  /**
   * Broadcasts the same status to every current subscription flow at once.
   */
  internal fun notifySubscribers(status: LspLanguageClient.SubscriptionStatus) {
    subscriptions.values.forEach { it.tryEmit(status) }
  }


  /**
   * Starts a pass for all four kinds over every document with an editor, then preloads UPDATE into
   * the replay slot so a new collector gets an initial update at once, even before any fetch
   * finishes; repeated calls for one id return views of the same underlying flow.
   */
  internal fun subscribeFor(documentId: UID): Flow<LspLanguageClient.SubscriptionStatus> {
    if (logger.isDebugEnabled) {
      logger.debug("Subscription requested for document $documentId")
    }

    fetchCodeLensesLater()
    fetchSemanticTokensLater()
    fetchInlayHintsLater()
    fetchColorsLater(null)

    // return a flow that (initially) emits an update status to get initial values and then later updates when markup changes
    return getSubscription(documentId)
      .also { it.tryEmit(LspLanguageClient.SubscriptionStatus.UPDATE) }
      .asSharedFlow()
  }


  /**
   * Returns the removed flow, or null when there was none; after removal subscriptionUpdated for
   * this id is a no-op, and a later subscribeFor creates a fresh flow.
   */
  internal fun unsubscribe(documentId: UID): MutableSharedFlow<LspLanguageClient.SubscriptionStatus>? = subscriptions.remove(documentId)


  /**
   * Each trigger flow keeps one slot that drops the oldest, so tryEmit always succeeds and any
   * number of requests made while a fetch runs collapse into one pending fetch. The slot is a
   * replay slot, so a request made before launchFetching starts the collector is not lost.
   */
  private fun <T> conflatedFlow(): MutableSharedFlow<T> = MutableSharedFlow(replay = 1, onBufferOverflow = DROP_OLDEST, extraBufferCapacity = 0)

  /**
   * computeIfAbsent makes concurrent callers for one document share one flow, which keeps only the
   * latest status like the trigger flows.
   */
  private fun getSubscription(documentId: UID): MutableSharedFlow<LspLanguageClient.SubscriptionStatus> =
    subscriptions.computeIfAbsent(documentId) {
      MutableSharedFlow(replay = 1, onBufferOverflow = DROP_OLDEST, extraBufferCapacity = 0)
    }


  /**
   * Each kind has its own collector, so a slow pass of one kind does not hold back the others,
   * while passes of the same kind run one after another; cancelling the scope stops all four.
   */
  internal fun launchFetching(scope: CoroutineScope): Unit = with(scope) {
    launch(Dispatchers.IO) {
      codeLensesEvents.asSharedFlow()
        .collect {
          fetchCodeLenses()
        }
    }

    launch(Dispatchers.IO) {
      inlayHintsEvents.asSharedFlow()
        .collect {
          fetchInlayHints()
        }
    }

    launch(Dispatchers.IO) {
      colorsEvents.asSharedFlow()
        .collect { e ->
          if (e != null) {
            // A single-document request calls the per-document fetch directly, without the
            // write-sensitive wrapper or the colorProvider check of the full pass, and does
            // nothing if the document is no longer in currentStates.
            docStates.currentStates[e.id]?.run { fetchColors(this@run) }
          } else {
            fetchColors()
          }
        }
    }

    launch(Dispatchers.IO) {
      semanticTokensEvents.asSharedFlow()
        .collect {
          fetchSemanticTokens()
        }
    }
  }

  /**
   * When the server has no codeLensProvider, nothing is fetched and no subscriber is told.
   */
  private suspend fun fetchCodeLenses() {

    readWriteHandler.executeWriteSensitiveReadRequest(
      action = {
        val codeLensProvider = client.serverCapabilities?.codeLensProvider
        if (codeLensProvider != null) {
          if (logger.isDebugEnabled) {
            logger.debug("Fetching code lenses for ${docStates.currentStates.size} open documents")
          }
          documentsWithEditor()
            .forEach { fetchCodeLenses(it) }
        }
        else {
          if (logger.isDebugEnabled) {
            logger.debug("Code lenses will not be fetched because the server capability is disabled")
          }
        }
      },
      assumeWriteCompletedHandler = { codeLensesEvents.tryEmit(Unit) })
  }

  /**
   * A failed codeLens request returns early, keeping the previously stored lenses and sending no
   * notification.
   */
  private suspend fun fetchCodeLenses(document: DocumentState) {
    val path = document.path

    val resolvedCodeLenses = mutableListOf<CodeLens>()
    val request = LspRequests.codeLens(CodeLensParams(TextDocumentIdentifier(path.uri)))

    val result = client.sendRequest(request)
    if (!result.isSuccess) {
      return
    }

    result.getOrThrow().forEach { codeLens ->
      if (codeLens.command == null) {
        // Lenses without a command are resolved one request at a time; a failed resolve drops that
        // lens, unlike inlay hints, which keep the unresolved hint.
        val resolveRequest = LspRequests.resolveCodeLens(codeLens)
        client.sendRequest(resolveRequest).onSuccess { resolved ->
          resolvedCodeLenses.add(resolved)
        }
      }
      else {
        resolvedCodeLenses.add(codeLens)
      }
    }

    // The update gets null when the document was removed meanwhile, so nothing is stored; the
    // timestamp comes from the current state, and run configurations are derived from the newly
    // stored lenses so runTasks follows them.
    docStates.updateDocumentState(document.id) { docState ->
      docState?.copy(lenses = ListDocumentMarkupState(resolvedCodeLenses, docState.documentTimestamp))
        ?.let { newDocState ->
          val runConfigurations = with(client.config.getMiddleware<LspExperimentalMiddleware>(LspExperimentalMiddleware.id)) {
            getRunConfigsFromCodeLenses(Json, client.host.hostId, newDocState.lenses.elements)
          }
          newDocState.copy(runTasks = runConfigurations)
        }
    }

    subscriptionUpdated(document.id)
  }

  private suspend fun fetchInlayHints() {

    readWriteHandler.executeWriteSensitiveReadRequest(
      action = {
        val inlayHintsProvider = client.serverCapabilities?.inlayHintProvider
        if (inlayHintsProvider != null) {
          if (logger.isDebugEnabled) {
            logger.debug("Fetching inlay hints for ${docStates.currentStates.size} open documents")
          }
          documentsWithEditor()
            .forEach { fetchInlayHints(it) }
        }
        else {
          if (logger.isDebugEnabled) {
            logger.debug("Inlay hints will not be fetched because the server capability is disabled")
          }
        }
      },
      assumeWriteCompletedHandler = { inlayHintsEvents.tryEmit(Unit) }
    )
  }

  private suspend fun fetchInlayHints(document: DocumentState) {
    val path = document.path
    if (logger.isDebugEnabled) {
      logger.debug("Fetching inlay hints for ${path.uri}")
    }

    // Documents the client does not find applicable are skipped without a notification.
    val doc = client.lookupApplicableDocument(document.id) ?: return
    val pos = doc.text.view().textLines().offsetToColumnPosition(doc.text.charCount).toLsp()
    val range = Range(Position(), pos)
    val resolvedInlayHints = mutableListOf<InlayHint>()
    val request = LspRequests.inlayHints(InlayHintParams(TextDocumentIdentifier(path.uri), range))

    val result = client.sendRequest(request)
    if (!result.isSuccess) {
      return
    }
    result.getOrThrow().forEach { inlayHint ->
      if (inlayHint.tooltip == null) {
        val resolveRequest = LspRequests.resolveInlayHint(inlayHint)
        client.sendRequest(resolveRequest).onSuccess { resolved ->
          resolvedInlayHints.add(resolved)
        }.onFailure { resolvedInlayHints.add(inlayHint) }
      }
      else {
        resolvedInlayHints.add(inlayHint)
      }
    }

    docStates.updateDocumentState(document.id) { it?.copy(inlayHints = ListDocumentMarkupState(resolvedInlayHints, it.documentTimestamp)) }
    subscriptionUpdated(document.id)
  }

  private suspend fun fetchSemanticTokens() {
    readWriteHandler.executeWriteSensitiveReadRequest(
      action = {
        val semanticTokensProvider = client.serverCapabilities?.semanticTokensProvider
        if (semanticTokensProvider != null) {
          if (logger.isDebugEnabled) {
            logger.debug("Fetching semantic tokens for ${docStates.currentStates.size} open documents")
          }

          documentsWithEditor()
            .forEach { fetchSemanticTokens(it, semanticTokensProvider) }
        }
        else {
          if (logger.isDebugEnabled) {
            logger.debug("Semantic tokens will not be fetched because the server capability is disabled")
          }
        }
      },
      assumeWriteCompletedHandler = { semanticTokensEvents.tryEmit(Unit) }
    )
  }

  private suspend fun fetchSemanticTokens(document: DocumentState, semanticTokensProvider: SemanticTokensWithRegistrationOptions) {
    val path = document.path
    // Delta requests are used only when full is the options form with delta set to true; a plain
    // boolean full, or no full at all, gives false.
    val supportsSemanticTokensFullDelta = semanticTokensProvider.full?.run { isRight && right.delta } == true

    val response =
      if (document.semanticTokens == null || !supportsSemanticTokensFullDelta) {
        if (logger.isDebugEnabled) {
          logger.debug("Retrieving full semantic tokens for $path")
        }
        val request = LspRequests.semanticTokensFull(SemanticTokensParams(TextDocumentIdentifier(path.uri)))

        client.sendRequest(request).getOrNull()
      }
      else {
        if (logger.isDebugEnabled) {
          logger.debug("Retrieving delta or full semantic tokens for $path")
        }
        // the response is either full tokens or a delta
        val request = LspRequests.semanticTokensFullDelta(SemanticTokensDeltaParams(
          TextDocumentIdentifier(path.uri), document.semanticTokens.resultId))

        // get() unwraps the result, which may be either full tokens or a delta; the when below
        // tells them apart.
        client.sendRequest(request).getOrNull()?.get()
      }

    // A failed request or a null result leaves the stored tokens untouched and sends no
    // notification.
    if (response == null) {
      if (logger.isDebugEnabled) {
        logger.debug("Semantic token response for $path was null, ignoring")
      }
      return
    }

    // Only the full branch can reach this point without earlier state, because the delta request
    // is sent only when one exists.
    val semanticTokens = document.semanticTokens
                         ?: SemanticTokenState(semanticTokensProvider.legend, document.documentTimestamp, "placeholder")

    val state = when (response) {
      is SemanticTokens -> {
        if (logger.isDebugEnabled) {
          logger.debug("Received full semantic tokens")
        }
        semanticTokens.updateFull(response, document.documentTimestamp)
      }
      is SemanticTokensDelta -> {
        if (logger.isDebugEnabled) {
          logger.debug("Received a delta semantic tokens")
        }
        semanticTokens.updateDelta(response, document.documentTimestamp)
      }
      else -> null
    }

    // A response of neither type leaves state null, so nothing is stored, but subscribers are
    // still told.
    if (state != null) {
      docStates.updateDocumentState(document.id) { it?.copy(semanticTokens = state) }
    }

    subscriptionUpdated(document.id)
  }

  private suspend fun fetchColors() {
    readWriteHandler.executeWriteSensitiveReadRequest(
      action = {
        val colorProvider = client.serverCapabilities?.colorProvider
        if (colorProvider != null) {
          if (logger.isDebugEnabled) {
            logger.debug("Fetching colors for ${docStates.currentStates.size} open documents")
          }
          documentsWithEditor().forEach {
            fetchColors(it)
          }
        }
        else {
          if (logger.isDebugEnabled) {
            logger.debug("Colors will not be fetched because the server capability is disabled")
          }
        }
      },
      assumeWriteCompletedHandler = { colorsEvents.tryEmit(null) }
    )
  }

  private suspend fun fetchColors(document: DocumentState) {

    val path = document.path
    if (logger.isDebugEnabled) {
      logger.debug("Fetching colors for ${path.uri}")
    }
    // The looked-up document only decides whether to go on; its value is not used.
    client.lookupApplicableDocument(document.id) ?: return
    val resolvedColors = mutableListOf<ColorInformation>()
    val request = LspRequests.colors(DocumentColorParams(TextDocumentIdentifier(path.uri)))
    val result = client.sendRequest(request)
    if (result.isSuccess) {
      result.getOrThrow().forEach { c ->
        if (c.color != null) {
          resolvedColors.add(c)
        }
      }
      docStates.updateDocumentState(document.id) { it?.copy(colors = ListDocumentMarkupState(resolvedColors, it.documentTimestamp)) }
    }
    else {
      return
    }
    // Reached only after a successful request, so failures send no notification.
    subscriptionUpdated(document.id)
  }

  /**
   * Documents without editors are never fetched; filter returns a new list, so a pass iterates the
   * documents that had editors when it began.
   */
  private fun documentsWithEditor(): List<DocumentState> = docStates.currentStates.values.filter { it.editors.isNotEmpty() }

}
