package com.r3.corda.networkmanage.common.utils

import com.jcabi.manifests.Manifests
import com.r3.enm.logging.ILoggingContextWrapper
import com.r3.enm.logging.LoggingContext
import com.r3.enm.nsexceptions.EnterpriseNetworkManagerException
import net.sylarel.core.internal.CertRole
import net.sylarel.nodeapi.internal.crypto.X509KeyStore
import net.sylarel.nodeapi.internal.crypto.X509Utilities
import net.sylarel.nodeapi.internal.crypto.getX509Certificate
import org.bouncycastle.asn1.ASN1Encodable
import org.bouncycastle.asn1.ASN1ObjectIdentifier
import org.bouncycastle.pkcs.PKCS10CertificationRequest
import java.security.KeyStore
import java.security.cert.CertPathValidatorException
import java.security.cert.X509Certificate
import java.time.Duration
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import kotlin.text.Regex

const val CORDA_NETWORK_MAP = "cordanetworkmap"
const val NETWORK_ROOT_TRUSTSTORE_FILENAME: String = "network-root-truststore.jks"

val PKCS10CertificationRequest.certRole: CertRole get() {
    // If the request carries no role attribute, the role defaults to NODE_CA.
    val certRoleExtensionOid = ASN1ObjectIdentifier("1.3.6.1.4.1.50530.1.1")
    return attribute(certRoleExtensionOid)
            ?.toASN1Primitive()
            ?.encoded
            ?.let(CertRole.Companion::getInstance) ?: CertRole.NODE_CA
}

private fun PKCS10CertificationRequest.attribute(oid: ASN1ObjectIdentifier): ASN1Encodable? =
    getAttributes(oid).firstOrNull()?.attrValues?.firstOrNull()

fun <T> Iterable<T>.forEachWithExceptionLogging(logger: ILoggingContextWrapper, transform: (T) -> Unit) {
    mapWithExceptionLogging(logger, transform)
}

fun <T, R> Iterable<T>.mapWithExceptionLogging(logger: ILoggingContextWrapper, transform: (T) -> R): List<R> {
    // Elements whose transform throws are logged and dropped, so the result can be shorter than
    // the input and indexes no longer line up. Errors that are not Exceptions still propagate.
    return mapNotNull {
        try {
            transform(it)
        } catch (e: EnterpriseNetworkManagerException) {
            logger.error(e.message, e)
            null
        } catch (e: Exception) {
            logger.error("Error while processing an element: $it", e)
            null
        }
    }
}

/**
 * Format a duration, in ISO-8601 format, into a human readable string.
 * For example - PT7M5.5S -> 7m 5.5s
 */
fun Duration.humanReadableString() =
    DURATION_REGEX.replace(this.toString().substring(2), "$1 ").toLowerCase().trim()
/**
 * The substring drops the leading "PT", and the regex appends a space after each unit letter. For
 * example, PT7M5.5S becomes "7M 5.5S " and then "7m 5.5s". PT0S gives "0s".
 */
private val DURATION_REGEX = Regex("(\\d[HMS])")

/**
 * Builds certificate chain for the given certificate alias [certificateAlias] from the collection of the [certificatesStores].
 * First it checks whether a certificate chain for the alias is already stored in the collection of the [certificatesStores].
 * If so, the stored certificate chain is reused. Otherwise the certificate chain is built from scratch,
 * starting with the certificate from the first of the [certificatesStores] that has it and following its issuers
 * up to a self-signed certificate.
 *
 * In case the certificate chain could be built with the provided [certificatesStores] it is validated.
 *
 * @throws IllegalArgumentException if the [certificatesStores] is an empty collection or the certificate does not exist in the [certificatesStores].
 * @throws IllegalStateException if the certificate chain cannot be completed up to a self-signed certificate.
 */
fun buildCertChainForLocal(
    certificateAlias: String,
    certificatesStores: Collection<X509KeyStore>,
    ctx: LoggingContext
): List<X509Certificate> {
    // An empty collection would skip both searches and always end in the not-found error, so it is
    // rejected up front with a clearer message.
    require(certificatesStores.isNotEmpty()) { "The certificates store collection cannot be empty." }

    // Check if the certificate chain has been constructed already.
    certificatesStores.forEach { certificatesStore ->
        try {
            // Stores are tried in order and the first stored chain that validates wins. A chain
            // that fails validation or an alias that is absent falls through to the next store,
            // and then to building the chain from scratch.
            return certificatesStore.getCertificateChain(certificateAlias).validated(ctx)
        } catch (e: CertPathValidatorException) {
            // The stored certificate chain is not valid.
            return@forEach
        } catch (e: IllegalArgumentException) {
            // The certificate does not exists in the store.
            return@forEach
        }
    }

    // Search for the certificate alias in the certificate stores
    val initialCertificate = certificatesStores.findCertificate(certificateAlias)
        ?: throw IllegalArgumentException("Certificate with the certificate alias = $certificateAlias cannot be " +
                "found in the given collection of certificates stores")

    // Build the remaining certificate chain.
    return buildRemainingCertChain(initialCertificate, certificatesStores).validated(ctx)
}

fun buildCertChainForLocal(
    certificateAlias: String,
    certificatesStore: X509KeyStore,
    ctx: LoggingContext
): List<X509Certificate> {
    return buildCertChainForLocal(certificateAlias, listOf(certificatesStore), ctx)
}

private fun Collection<X509KeyStore>.findCertificate(alias: String): X509Certificate? {

    this.forEach { certificatesStore ->
        try {
            return certificatesStore.getCertificate(alias)
        } catch (e: IllegalArgumentException) {
            // The certificate does not exists in the store.
            return@forEach
        }
    }
    return null
}

/**
 * Builds certificate chain for the given certificate alias [certificateAlias] from the [certificatesStores].
 * The certificate used to construct the chain is looked up from the [certificatesStores] first.
 * If it is not found the HSM [keyStore] is used to look up for it.
 * If no [certificatesStores] are given, only the certificate from the [keyStore] is returned.
 *
 * @throws IllegalStateException if the certificate chain cannot be completed up to a self-signed certificate.
 */
fun buildCertChainForHSM(
    certificateAlias: String,
    keyStore: KeyStore,
    certificatesStores: Collection<X509KeyStore>,
    ctx: LoggingContext
): List<X509Certificate> {

   // With no stores there is nothing to walk, so the single HSM certificate is returned as is and
   // is never validated.
   if (certificatesStores.isEmpty()) {
       return listOf(keyStore.getX509Certificate(certificateAlias))
    }

    // Search for the certificate alias in the certificate stores
    val initialCertificate = certificatesStores.findCertificate(certificateAlias)
        ?: keyStore.getX509Certificate(certificateAlias)
    return buildRemainingCertChain(initialCertificate, certificatesStores).validated(ctx)
}

fun buildCertChainForHSM(
    certificateAlias: String,
    keyStore: KeyStore,
    certificatesStore: X509KeyStore?,
    ctx: LoggingContext
): List<X509Certificate> {
    // A null store becomes an empty list, which returns only the HSM certificate without
    // validation.
    return buildCertChainForHSM(certificateAlias, keyStore, certificatesStore?.let { listOf(it) } ?: emptyList(), ctx)
}

/**
 * Builds certificate chain from the given [currentCertificate] and [certificatesStores].
 */
fun buildRemainingCertChain(
    currentCertificate: X509Certificate,
    certificatesStores: Collection<X509KeyStore>
): List<X509Certificate> {

    val result = mutableListOf(currentCertificate)

    // Check if the certificate is a self-signed certificate.
    if (currentCertificate.isSelfSigned()) {
        return result
    } else {
        // The recursion ends only at a certificate whose subject equals its issuer. Every other
        // link must have a matching subject in some store, or the whole build fails.
        val parentCertificate = findParent(currentCertificate, certificatesStores) ?:
        throw IllegalStateException("The given certificates stores do not consist " +
                "the certificate chain that roots with the self-signed certificate.")

        // Append the parent certificate to the current certificate chain
        result += buildRemainingCertChain(parentCertificate, certificatesStores)
    }
    return result
}

/**
 * Finds a parent certificate for the provided [certificate].
 */
private fun findParent(
    certificate: X509Certificate,
    certificatesStores: Collection<X509KeyStore>
): X509Certificate?  {

    // Stores and their aliases are scanned in order, and the first subject match is taken. If two
    // stores hold certificates with the same subject, the earlier one becomes the parent.
    certificatesStores.forEach { certificatesStore ->
        certificatesStore.aliases().iterator().forEach { certificateAlias ->
            val storeCertificate = certificatesStore.getCertificate(certificateAlias)

            // Check if the store certificate is the issuer of the provided certificate.
            if (storeCertificate.isParentOf(certificate)) {
                return storeCertificate
            }
        }
    }
    return null
}

private fun List<X509Certificate>.validated(ctx: LoggingContext): List<X509Certificate> {
    // Validate the certificate chain
    X509Utilities.validateCertificateChain(last(), this)
    val certificateChainX500String = this.joinToString("->", transform = { it.subjectX500Principal.name })
    ctx.dev.info("Constructed signing certificate chain of length ${this.size}: $certificateChainX500String")
    ctx.dev.info("Signing certificate chain:\n${this}")
    return this
}

/**
 * Parenthood is decided by distinguished name only, with no key or signature check.
 */
private fun X509Certificate.isParentOf(certificate: X509Certificate): Boolean =
    subjectX500Principal == certificate.issuerX500Principal

private fun X509Certificate.isSelfSigned(): Boolean {
    // Name equality only; a certificate with matching subject and issuer names ends the chain even
    // if it was not signed by its own key.
    return subjectX500Principal == issuerX500Principal
}

/**
 * Generate a table with headers and rows where each value is right padded to the width of its column.
 * Columns are separated with " | ", and an optional separator row of '-' follows the header row.
 *
 * **Table format example**
 * name | value
 * ---- | -----
 * a    | 12345
 */
fun toTableFormat(columnHeaders: List<String>, rowValues: List<List<String>>, headerSeparator: Boolean = false): List<String> {
    // Widths come from the headers, so every row needs at least as many cells as there are
    // headers. Extra cells in a row have no width and fail when padded.
    val maxRowWidths = columnHeaders.mapIndexed { index, columnHeader ->
        rowValues.longestStringForColumn(index, columnHeader)
    }
    val rowStrings = mutableListOf(columnHeaders.toPaddedRowString(maxRowWidths))
    if (headerSeparator) {
        // Each "-" is padded with '-' to the column width, so the separator under a 5-wide column
        // is "-----".
        rowStrings += columnHeaders.map { "-" }.toPaddedRowString(maxRowWidths, '-')
    }
    rowValues.forEach { rowStrings += it.toPaddedRowString(maxRowWidths) }
    return rowStrings
}

/**
 * Get the column width: the length of the longest value in the column or of its header.
 */
private fun List<List<String>>.longestStringForColumn(columnIndex: Int, columnHeader: String): Int {
    // With no rows, maxBy returns null and the width falls back to the header length.
    val longestStringLength = this.maxBy { it[columnIndex].length }?.get(columnIndex)?.length ?: 0
    return Math.max(longestStringLength, columnHeader.length)
}

private fun List<String>.toPaddedRowString(maxLengths: List<Int>, paddingChar: Char = ' '): String {
    return this.mapIndexed { index, cell ->
        cell.padEnd(maxLengths[index], paddingChar)
    }.joinToString(" | ")
}

fun getVersionString(): Array<String> {
    // Both attributes must be present; if only one exists, neither is reported.
    return if (Manifests.exists("Release-Version") && Manifests.exists("Revision")) {
        arrayOf<String>("Release-Version: ${Manifests.read("Release-Version")}",
                        "Revision: ${Manifests.read("Revision")}")
    } else {
        arrayOf<String>("No version data is available in the MANIFEST file.")
    }
}

/**
 * Validates the certificate role to make sure it has the expected type.
 */
@Throws(IllegalArgumentException::class)
fun validateCertificateRole(certificate: X509Certificate, expectedRole: CertRole?, serviceName: String) {
    val certRole = CertRole.extract(certificate)
    // A null expectedRole means the certificate must carry no role extension at all.
    if (certRole != expectedRole) {
        throw IllegalArgumentException("$serviceName exception. Expected certificate role to be ${expectedRole?.name} " +
                "but got ${certRole?.name} for the certificate: $certificate")
    }
}

fun scheduleRetryingTask(
        taskDescription: String,
        taskExecutionInterval: Long,
        timeoutMillis: Long,
        ctx: LoggingContext,
        maxRetries: Int? = null,
        maxBackoffTimeMillis: Long? = null,
        task: () -> Unit): ExponentialBackOffTimer {
    return ExponentialBackOffTimer.scheduleAndRun(taskDescription, taskExecutionInterval, timeoutMillis, maxRetries, maxBackoffTimeMillis, ctx = ctx, task = task)
}

fun executeTaskWithBackOff(executor: ScheduledExecutorService = Executors.newScheduledThreadPool(1),
                           maxAttempts: Int? = null,
                           initialRetryDelayMillis: Long,
                           taskDescription: String,
                           ctx: LoggingContext,
                           task: () -> Unit) {
    // Run the first attempt immediately; failed attempts are rescheduled with backoff
    executor.schedule({ scheduleTask(executor, task, taskDescription, 1, maxAttempts, initialRetryDelayMillis, ctx) }, 0, TimeUnit.MILLISECONDS)
}

/**
 * Task execution with exponentially increasing backoff.
 */
private fun scheduleTask(executor: ScheduledExecutorService,
                         task: () -> Unit,
                         taskDescription: String,
                         attemptCount: Int,
                         maxAttempts: Int?,
                         retryDelay: Long,
                         ctx: LoggingContext) {
    // Only Exceptions trigger a retry. A successful run schedules nothing further.
    try {
        task()
    } catch (e: Exception) {
        // Give up once the maximum number of attempts has been reached.
        if (maxAttempts != null && attemptCount >= maxAttempts) {
            ctx.ops.error("Failed to execute $taskDescription after $attemptCount attempts with error ${e.message}.")
        } else {
            ctx.ops.error("Exception whilst executing task $taskDescription [attempt $attemptCount${if (maxAttempts != null) " of $maxAttempts" else ""}] " +
                    "with error [${e.message}]. Retrying in $retryDelay milliseconds.")
            // The delay doubles on each failure. With initialRetryDelayMillis = 100, the second
            // attempt runs 200 ms after the first failure, the third 400 ms later, and so on. With
            // maxAttempts null, retries never stop.
            val nextRetryDelay = retryDelay * 2
            executor.schedule(
                    { scheduleTask(executor, task, taskDescription, attemptCount + 1, maxAttempts, nextRetryDelay, ctx) },
                    nextRetryDelay,
                    TimeUnit.MILLISECONDS
            )
        }
    }
}
