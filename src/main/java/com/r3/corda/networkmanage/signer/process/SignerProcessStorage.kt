/*
 * Holds the signing processes; lookups filter by the scheduled flag or return the first process
 * with a given name, or null.
 */
package com.r3.corda.networkmanage.signer.process

class SignerProcessStorage(
        val signingProcesses: List<SigningProcess>
) {
    fun getScheduledSigners(): List<ScheduledSigningProcess> = signingProcesses.filter { it.scheduled }.map { it as ScheduledSigningProcess }
    fun getSigner(name: String): SigningProcess? = signingProcesses.find { it.name == name }
}
