package com.r3.corda.networkmanage.hsm.authentication

import JalbeRen.CryptoServerProvider
import com.r3.enm.logging.ENMLoggable
import com.r3.enm.logging.LoggingContext
import com.r3.enm.nsconfig.common.Authentication
import com.r3.enm.nsconfig.common.CardReaderAuthentication
import com.r3.enm.nsconfig.common.KeyFileAuthentication
import com.r3.enm.nsconfig.common.PasswordAuthentication

/**
 * The JCE provider of one HSM key: the device "port@host", the key group and the key specifier.
 * It connects at once; logins go through an [Authenticator].
 */
fun createProvider(group: String, specifier: Int, device: String): CryptoServerProvider {
    // The connection is made here, before any user logs in.
    return CryptoServerProvider(device, 30000).apply {
        setProperty("KeyGroup", group)
        setProperty("KeySpecifier", specifier.toString())
    }
}

/**
 * Logs the first [threshold] of [users] into the HSM behind [provider]; what the configuration leaves out (user
 * name, password or PIN) is asked for on the console.
 */
class Authenticator(
        private val users: List<Authentication>,
        private val provider: CryptoServerProvider,
        private val threshold: Int,
        override val ctx: LoggingContext
) : ENMLoggable {

    /** Logs in, runs [block] with the authenticated provider, and logs off. */
    fun <T> connect(block: (CryptoServerProvider) -> T): T {
        try {
            // If there are fewer users than the threshold, all of them log in. A negative
            // threshold makes take throw.
            users.take(threshold).forEach { login(it) }
            return block(provider)
        } finally {
            // In finally, so the session is closed even when a login or the block fails.
            provider.logoff()
        }
    }

    private fun login(user: Authentication) {
        // A configured user name is used as given. Only a missing one is asked for.
        val name = user.username ?: ask("HSM user name: ", false)
        when (user) {
            is PasswordAuthentication -> provider.loginPassword(name, user.password ?: ask("Password of $name: ", true))
            is KeyFileAuthentication -> provider.loginSign(name, user.keyFilePath.toString(), user.password ?: ask("Key file password of $name: ", true))
            // The PIN is entered on the card reader.
            is CardReaderAuthentication -> provider.loginSign(name, user.device, null)
        }
        auditLogger.info("Logged in to the HSM as $name")
    }

    private fun ask(prompt: String, secret: Boolean): String {
        // With no console, for instance in a headless run, a login that needs input fails here.
        val console = checkNotNull(System.console()) { "HSM login needs input, but there is no console" }
        // Secrets are read with readPassword, so they are not echoed.
        return if (secret) String(console.readPassword(prompt)) else console.readLine(prompt)
    }
}
