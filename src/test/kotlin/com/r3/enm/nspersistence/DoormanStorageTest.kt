/*
 * Exercises the doorman storages through the certificate signing and revocation workflows. Each
 * test instance gets its own test database with the doorman schema, closed after the test. Both
 * workflows use ApproveAll, so one synchroniseStatuses approves a new request, and markAsDone
 * followed by another synchroniseStatuses moves it to DONE. issue() takes a signing request
 * through those steps, and the other tests build on it. The tests also cover checks on new
 * requests, private network membership, repeated revocation requests, the kept revocation list per
 * issuer, and the migration version check.
 */
package com.r3.enm.nspersistence

import com.r3.corda.networkmanage.api.model.CertificateRevocationRequest
import com.r3.corda.networkmanage.api.model.CertificateSigningRequest
import com.r3.corda.networkmanage.api.model.CertificateSigningRequestSubmission
import com.r3.corda.networkmanage.api.model.CertificateStatus
import com.r3.corda.networkmanage.api.workflow.RequestStatus
import com.r3.corda.networkmanage.common.utils.NetworkServicesErrorWithCode
import com.r3.corda.networkmanage.migration.MigrationManager
import com.r3.enm.logging.LoggingContext
import com.r3.enm.nsdefaults.DbValidateExitFlags
import com.r3.enm.nspersistence.impl.PersistentCertificateRevocationListStorage
import com.r3.enm.nspersistence.impl.PersistentCertificateRevocationRequestStorage
import com.r3.enm.nspersistence.impl.PersistentCertificateSigningRequestStorage
import com.r3.enm.nspersistence.impl.PersistentMigrationStorage
import com.r3.enm.nspersistence.impl.PersistentPrivateNetworkMapGlobalStorage
import com.r3.enm.nspersistence.migration.MigrationType
import com.r3.enm.services.identitymanager.workflow.InternalCrrWorkflow
import com.r3.enm.services.identitymanager.workflow.InternalCsrWorkflow
import com.r3.enm.services.identitymanager.workflow.PluginLoggerImpl
import com.r3.enm.testing.certificate
import com.r3.enm.testing.h2Database
import com.r3.enm.testing.newKeyPair
import com.r3.enmplugins.approveall.ApproveAll
import net.sylarel.core.identity.CordaX500Name
import net.sylarel.core.internal.CertRole
import org.bouncycastle.asn1.ASN1ObjectIdentifier
import net.sylarel.nodeapi.internal.crypto.X509Utilities
import org.bouncycastle.cert.X509v2CRLBuilder
import org.bouncycastle.cert.jcajce.JcaX509CRLConverter
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder
import org.bouncycastle.asn1.x500.X500Name
import java.security.KeyPair
import java.security.cert.CRLReason
import java.time.Instant
import java.util.Date
import java.util.UUID
import javax.security.auth.x500.X500Principal
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull

class DoormanStorageTest {
    private val ctx = LoggingContext(fileName = "persistence-test")
    /**
     * JUnit makes a new instance for each test method, so every test starts on a fresh database,
     * which close() releases.
     */
    private val database = h2Database(NetworkManagementSchemaServices.DoormanSchemaV1)
    private val csrStorage = PersistentCertificateSigningRequestStorage(database, ctx)
    private val pnmStorage = PersistentPrivateNetworkMapGlobalStorage(database, ctx)
    /**
     * The workflow shares pnmStorage and csrStorage with the fields the tests read, so what the
     * workflow writes can be seen through them.
     */
    private val csrWorkflow = InternalCsrWorkflow(PersistentCertificateSigningRequestWorkflowStorage(database, ctx), pnmStorage, csrStorage,
            ApproveAll(PluginLoggerImpl(ctx, "csr")), ctx)
    private val crrWorkflow = InternalCrrWorkflow(PersistentCertificateRevocationRequestWorkflowStorage(database, ctx),
            PersistentCertificateRevocationRequestStorage(database, ctx), ApproveAll(PluginLoggerImpl(ctx, "crr")), ctx)

    @AfterTest
    fun close() = database.close()

    /**
     * Builds a PKCS#10 request for the subject, signed with the key's private key. A role, when
     * given, is added as an attribute under CertRole.OID; the role checks in the first test depend
     * on it.
     */
    private fun csr(name: String, key: KeyPair = newKeyPair(), role: CertRole? = null) = JcaPKCS10CertificationRequestBuilder(X500Principal(name), key.public)
            .apply { role?.let { addAttribute(ASN1ObjectIdentifier(CertRole.OID), it.toASN1Primitive()) } }
            .build(JcaContentSignerBuilder("SHA256withECDSA").build(key.private))

    /** Submits, lets the plugin approve it, and signs it. */
    private fun issue(name: String, privateNetworkId: UUID? = null): String {
        // The same key goes into the request and the certificate, so the issued certificate
        // carries the requested public key.
        val key = newKeyPair()
        val requestId = csrWorkflow.createRequest(CertificateSigningRequestSubmission(csr(name, key), privateNetworkId))
        // The first synchronisation runs the plugin. The next line expects this request to be the
        // only approved one, so issue() needs a workflow with no other approved requests waiting.
        csrWorkflow.synchroniseStatuses()
        assertEquals(listOf(requestId), csrWorkflow.getApprovedWorkflowRequests().map { it.request.requestId })
        // A path of one certificate for the requested name and key, made with a newly generated
        // issuer key.
        val certPath = X509Utilities.buildCertPath(listOf(certificate(name, key, "CN=Doorman, O=Test, L=London, C=GB", newKeyPair())))
        // "signer" is recorded as the modifier, which the first test reads back as modifiedBy.
        csrWorkflow.markAsDone(requestId, certPath, "signer")
        // The second synchronisation moves the marked request to DONE.
        csrWorkflow.synchroniseStatuses()
        return requestId
    }

    @Test
    fun `a certificate signing request is approved, signed and found by name and key`() {
        val requestId = issue("O=Bank A, L=London, C=GB")
        val done = csrWorkflow.getWorkflowRequest(requestId)!!
        assertEquals(RequestStatus.DONE, done.status)
        assertEquals("signer", done.modifiedBy)
        // The stored request is found by its parsed legal name and holds VALID certificate data.
        // Its publicKeyHash then finds the same request through the workflow.
        val stored: CertificateSigningRequest = csrStorage.getRequest(CordaX500Name.parse("O=Bank A, L=London, C=GB"))!!
        assertEquals(CertificateStatus.VALID, stored.certData!!.certStatus)
        assertEquals(requestId, csrWorkflow.getRequest(stored.publicKeyHash)!!.requestId)

        // Expected outcomes: this new name is refused; resubmitting the issued name with no role
        // returns the existing request id and creates no new request; the issued name with the
        // NODE_CA role is refused; a new name with the TLS role is refused.
        assertFailsWith<RequestValidationException> { csrWorkflow.createRequest(CertificateSigningRequestSubmission(csr("O=B, L=Paris, C=FR"), null)) }
        assertEquals(requestId, csrWorkflow.createRequest(CertificateSigningRequestSubmission(csr("O=Bank A, L=London, C=GB"), null)))
        assertFailsWith<RequestValidationException> { csrWorkflow.createRequest(CertificateSigningRequestSubmission(csr("O=Bank A, L=London, C=GB", role = CertRole.NODE_CA), null)) }
        assertFailsWith<RequestValidationException> { csrWorkflow.createRequest(CertificateSigningRequestSubmission(csr("O=Bank D, L=London, C=GB", role = CertRole.TLS), null)) }
    }

    @Test
    fun `a request for a private network needs the network, and the legal identity can be moved`() {
        val networkId = UUID.randomUUID()
        // The network id is not yet created, so the request fails with PrivateNetworkDoesNotExist.
        assertFailsWith<com.r3.enm.services.identitymanager.workflow.PrivateNetworkDoesNotExist> {
            csrWorkflow.createRequest(CertificateSigningRequestSubmission(csr("O=Bank B, L=London, C=GB"), networkId))
        }
        pnmStorage.createPrivateNetwork(networkId, "Private", true)
        // A second network with the same name but a new id fails with IllegalArgumentException.
        assertFailsWith<IllegalArgumentException> { pnmStorage.createPrivateNetwork(UUID.randomUUID(), "Private", true) }
        val requestId = issue("O=Bank B, L=London, C=GB", networkId)
        assertEquals(networkId, csrStorage.getRequest(requestId)!!.privateNetwork)

        // Passing null as the network takes the legal identity out of its private network, and the
        // stored signing request's privateNetwork becomes null.
        pnmStorage.addLegalIdentityToPrivateNetwork(CordaX500Name.parse("O=Bank B, L=London, C=GB"), null)
        assertNull(csrStorage.getRequest(requestId)!!.privateNetwork)
    }

    @Test
    fun `a revocation request names the certificate by legal name and is approved once`() {
        issue("O=Bank C, L=London, C=GB")
        // The first two fields, serial number and request id, are null, so the certificate is
        // named by legal name only.
        val submission = net.sylarel.nodeapi.internal.network.CertificateRevocationRequest(null, null, CordaX500Name.parse("O=Bank C, L=London, C=GB"), CRLReason.KEY_COMPROMISE, "ops")
        val requestId = crrWorkflow.createRequest(submission)
        // Submitting the same request again returns the first id.
        assertEquals(requestId, crrWorkflow.createRequest(submission))
        crrWorkflow.synchroniseStatuses()
        // single() proves that the repeated submission left only one approved request.
        val approved: CertificateRevocationRequest = crrWorkflow.getApprovedWorkflowRequests().single().request
        assertEquals(CRLReason.KEY_COMPROMISE, approved.reason)
        crrWorkflow.markAsDone(requestId, "signer")
        crrWorkflow.synchroniseStatuses()
        assertEquals(RequestStatus.DONE, crrWorkflow.getWorkflowRequest(requestId)!!.status)

        assertFailsWith<IllegalArgumentException> {
            // A legal name with no issued certificate is refused.
            crrWorkflow.createRequest(net.sylarel.nodeapi.internal.network.CertificateRevocationRequest(null, null, CordaX500Name.parse("O=Nobody, L=London, C=GB"), CRLReason.UNSPECIFIED, "ops"))
        }
    }

    @Test
    fun `the latest revocation list of each issuer is kept`() {
        val storage = PersistentCertificateRevocationListStorage(database, ctx)
        val key = newKeyPair()
        // Each list's thisUpdate is the given time in milliseconds, which tells the saved lists
        // apart.
        fun crl(at: Long) = JcaX509CRLConverter().getCRL(X509v2CRLBuilder(X500Name("CN=Doorman"), Date(at))
                .build(JcaContentSignerBuilder("SHA256withECDSA").build(key.private)))
        storage.saveCertificateRevocationList(crl(1_000_000), "DOORMAN", "signer", Instant.now())
        storage.saveCertificateRevocationList(crl(2_000_000), "DOORMAN", "signer", Instant.now())
        storage.saveCertificateRevocationList(crl(3_000_000), "TLS", "signer", Instant.now())
        // For DOORMAN, the list saved second is returned, with thisUpdate at 2,000,000 ms. The TLS
        // list does not affect it, and an issuer with no list gives null.
        assertEquals(Date(2_000_000), storage.getCertificateRevocationList("DOORMAN")!!.thisUpdate)
        assertNull(storage.getCertificateRevocationList("ROOT"))
    }

    @Test
    fun `the migration check stamps a new database and stops at another version`() {
        // On a new database, validate(false) stores the current schema version, and a second call
        // passes because the versions now match.
        MigrationManager(MigrationType.DOORMAN, database, ctx).validate(false)
        val migrationStorage = PersistentMigrationStorage(database)
        assertEquals(MigrationManager.SCHEMA_VERSION, migrationStorage.getMigrationVersion(MigrationType.DOORMAN))
        MigrationManager(MigrationType.DOORMAN, database, ctx).validate(false)

        // With the stored version set to "0", validate(false) throws with the
        // OutstandingMigrations ordinal as its error code, while validate(true) returns normally.
        migrationStorage.setMigrationVersion(MigrationType.DOORMAN, "0")
        val error = assertFailsWith<NetworkServicesErrorWithCode> { MigrationManager(MigrationType.DOORMAN, database, ctx).validate(false) }
        assertEquals(DbValidateExitFlags.OutstandingMigrations.ordinal, error.errorCode)
        MigrationManager(MigrationType.DOORMAN, database, ctx).validate(true)
    }
}
