/*
 * Carries out the signer shell commands by handing each one to an injected collaborator. Signing
 * processes come from the storage and are either listed as a table or run interactively by name.
 * The health check goes to the client checker, and shutdown calls the supplied callback. Messages
 * go to the interactive shell, and ShellRenderer is passed to the collaborators for their own
 * output.
 */
package com.r3.corda.networkmanage.doorman.shell

import com.r3.corda.networkmanage.common.utils.humanReadableString
import com.r3.corda.networkmanage.shared.healthcheck.SignerClientHealthChecker
import com.r3.corda.networkmanage.signer.process.ScheduledSigningProcess
import com.r3.corda.networkmanage.signer.process.SignerProcessStorage
import com.r3.corda.networkmanage.signer.process.SigningProcess
import com.r3.corda.networkmanage.tools.shell.InteractiveShell
import com.r3.corda.networkmanage.tools.shell.ShellRenderer
import net.sylarel.core.internal.uncheckedCast
import org.crsh.text.Color

class SignerShellCommandsImpl(private val signerProcessStorage: SignerProcessStorage,
                              private val clientHealthChecker: SignerClientHealthChecker,
                              private val shutdownTask: () -> Unit) : SignerShellCommands {
    override fun signers() {
        // When no process is configured, a message is printed instead of an empty table.
        if (signerProcessStorage.signingProcesses.isEmpty()) {
            InteractiveShell.println("No signing processes are scheduled")
        } else {
            InteractiveShell.printTable(
                    listOf("Name", "Type", "Schedule", "Next Execution"),
                    signerProcessStorage.signingProcesses.toRowStrings(),
                    true
            )
        }
    }

    /**
     * Builds one row per process with four cells, matching the table headers: name, type, schedule
     * and next execution.
     */
    private fun List<SigningProcess>.toRowStrings(): List<List<String>> {
        return map {
            val rowValues = mutableListOf(it.name, it.type.toString())
            val scheduleValues = if (it.scheduled) {
                // The cast depends on the scheduled flag, so a process with that flag set is
                // treated as a ScheduledSigningProcess.
                val scheduled = uncheckedCast<SigningProcess, ScheduledSigningProcess>(it)
                listOf(
                        "every ${scheduled.schedule.signInterval.humanReadableString()} starting at ${scheduled.schedule.startDateTime}",
                        scheduled.nextExecutionTime().toString()
                )
            } else {
                // Unscheduled processes put dashes in both schedule cells so that every row keeps
                // four cells.
                listOf("-", "-")
            }
            rowValues.addAll(scheduleValues)
            rowValues
        }
    }

    override fun signer(name: String) {
        val signer = signerProcessStorage.getSigner(name)
        // If the lookup returns null, only a red message is printed and no signing runs.
        if (signer != null) {
            signer.interactiveSign(ShellRenderer)
        } else {
            InteractiveShell.println("Could not find signer for name $name.", Color.red)
        }
    }

    override fun clientHealthCheck() {
        clientHealthChecker.checkAllServices(ShellRenderer)
    }

    override fun shutdown() {
        return shutdownTask.invoke()
    }
}
