/*
 * Keeps locally stored requests in step with an external workflow plugin that holds the matching
 * tickets. A repeating timer started by startProcessorDemon calls synchroniseStatuses, which walks
 * the stored requests in three passes by status: NEW, then APPROVED, then DONE. For each request
 * it reads the plugin's view and moves, removes or finalises the stored request to match. Every
 * request is handled in its own try block, so one failing request is logged and the rest still
 * run. Each timer registers its cancellation with onClose, so close must be called to stop the
 * timer threads.
 */
package com.r3.enm.services.identitymanager.workflow

import com.r3.corda.networkmanage.api.model.Request
import com.r3.corda.networkmanage.api.workflow.RequestStatus
import com.r3.corda.networkmanage.api.workflow.WorkflowPlugin
import com.r3.enm.logging.ENMLoggable
import com.r3.enm.logging.LoggingContext
import com.r3.enm.nsexceptions.EnterpriseNetworkManagerException
import com.r3.enm.nspersistence.WorkflowStorage
import com.r3.enmplugins.WorkflowPluginException

import java.io.Closeable

import kotlin.concurrent.timer

abstract class WorkflowProcessor<T : Request>(
        workflowStorage: WorkflowStorage<out T>,
        private val plugin: WorkflowPlugin<T>,
        ctx_: LoggingContext
) : Closeable, ENMLoggable {

    override val ctx = ctx_.subContext(WorkflowProcessor::class.java.simpleName)

    /**
     * Cleanup actions that close runs in insertion order; each call to startProcessorDemon adds
     * one.
     */
    private val onClose = ArrayList<() -> Unit>()
    /**
     * Storage arrives as WorkflowStorage<out T> and is cast to WorkflowStorage<T> so that
     * removeRequest and changeRequestStatus can be called on it; erasure means the cast is not
     * checked at runtime.
     */
    private val workflowStorage: WorkflowStorage<T> = workflowStorage as WorkflowStorage<T>

    override fun close() {
        for (callback in onClose) {
            callback()
        }
    }

    fun startProcessorDemon(initialDelay: Long, interval: Long) {
        devLogger.debug("start demon: initialDelay=$initialDelay, interval=$interval")
        // No thread name and isDaemon false, so a non-daemon thread runs the action first after
        // initialDelay ms and then with interval ms between runs; for example, 1000 and 5000 give
        // runs at about 1 s, 6 s and 11 s.
        val timer = timer(null, false, initialDelay, interval) {
            // Catching here keeps an exception inside the timer task; an uncaught one would end
            // the Timer thread and stop every later pass.
            try {
                synchroniseStatuses()
            } catch (e: Exception) {
                opsLogger.warn("Error encountered when processing requests.", e)
            }
        }
        // Without this the non-daemon timer thread would keep running after close.
        onClose.add(timer::cancel)
    }

    /**
     * In case there are any tickets in the database with different status to those handled by the plugin an attempt to synchronise will be made by this method.
     */
    fun synchroniseStatuses() {
        devLogger.debug("synchronising statuses")
        opsLogger.run {
            // Pass 1 covers requests still NEW locally: a ticket is created in the plugin for each
            // one, and then its status is read back.
            workflowStorage.getRequestsByStatus(RequestStatus.NEW)
                    .mapNotNull {
                        try {
                            val request = it.request
                            plugin.createTicket(request)
                            // A null lookup right after createTicket becomes an error for this
                            // request only.
                            val pluginRequestStatus = plugin.getRequest(request.requestId)?.status ?: throw WorkflowPluginException("Request in the external system does not exist even though it has been created.")
                            when (pluginRequestStatus) {
                                // The ticket is still NEW in the plugin, so nothing changes
                                // locally and createTicket runs for it again on the next pass.
                                RequestStatus.NEW -> {
                                }
                                RequestStatus.REJECTED -> {
                                    ctx.withLoggers(opsLogger, auditLogger).forEach { logger -> logger.info("Removing rejected request: $it") }
                                    // Rejected tickets are deleted from storage after the log line
                                    // goes to both the operations and the audit loggers.
                                    workflowStorage.removeRequest(request.requestId)
                                }
                                RequestStatus.APPROVED -> {
                                    ctx.withLoggers(opsLogger, auditLogger).forEach { logger -> logger.info("Approving request: $it") }
                                    workflowStorage.changeRequestStatus(request.requestId, RequestStatus.APPROVED)
                                }
                                else -> {
                                    // Any other plugin status, such as DONE, is unexpected for a
                                    // NEW request and is reported through the generic catch.
                                    throw IllegalStateException("The ticket with `request ID`=${request.requestId} has illegal `status`=${pluginRequestStatus}")
                                }
                            }
                        } catch (e: EnterpriseNetworkManagerException) {
                            // The product's own exceptions are logged with their own message,
                            // while other exceptions get the element in the message; returning
                            // null skips the element in mapNotNull.
                            opsLogger.error(e.message, e)
                            null
                        } catch (e: Exception) {
                            opsLogger.error("Error while processing an element: $it", e)
                            null
                        }
                    }
            // Pass 2 re-checks locally APPROVED requests, including any approved by pass 1 in this
            // same call, because the plugin can send them back to NEW or reject them.
            workflowStorage.getRequestsByStatus(RequestStatus.APPROVED)
                    .mapNotNull {
                        try {
                            val requestId = it.request.requestId
                            // Unlike pass 1, a missing ticket here raises IllegalStateException,
                            // so it is logged together with the element.
                            val pluginRequest = plugin.getRequest(requestId) ?: throw IllegalStateException("There is no request with ID=$requestId in the external system.")
                            when (pluginRequest.status) {
                                // The ticket was reopened in the plugin, so storage returns to NEW
                                // and the next pass runs createTicket for it again.
                                RequestStatus.NEW ->
                                    workflowStorage.changeRequestStatus(requestId, RequestStatus.NEW)
                                RequestStatus.APPROVED -> {
                                }
                                RequestStatus.REJECTED -> {
                                    ctx.withLoggers(opsLogger, auditLogger).forEach { logger -> logger.info("Removing rejected request: $it") }
                                    workflowStorage.removeRequest(requestId)
                                }
                                else -> {
                                    throw IllegalStateException("The ticket with `request ID`=$requestId has illegal `status`=${pluginRequest.status}")
                                }
                            }
                        } catch (e: EnterpriseNetworkManagerException) {
                            opsLogger.error(e.message, e)
                            null
                        } catch (e: Exception) {
                            opsLogger.error("Error while processing an element: $it", e)
                            null
                        }
                    }
            // Pass 3 reports DONE requests to the plugin through markAsDone and then removes them;
            // if markAsDone throws, the removal is skipped and the request is tried again on the
            // next pass.
            workflowStorage.getRequestsByStatus(RequestStatus.DONE)
                    .mapNotNull {
                        try {
                            val request = it.request
                            plugin.markAsDone(request)
                            // This goes to the operations logger only, unlike rejections and
                            // approvals, which also go to the audit logger.
                            opsLogger.info("Removing completed request: $it")
                            workflowStorage.removeRequest(request.requestId)
                        } catch (e: EnterpriseNetworkManagerException) {
                            opsLogger.error(e.message, e)
                            null
                        } catch (e: Exception) {
                            opsLogger.error("Error while processing an element: $it", e)
                            null
                        }
                    }
        }
    }
}
