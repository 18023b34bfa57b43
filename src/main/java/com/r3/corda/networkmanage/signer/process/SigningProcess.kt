/*
 * Defines a named, typed signing process with a scheduled and an interactive run, plus a factory
 * that picks the implementation: no schedule gives a manual process and a schedule gives a
 * scheduled one.
 */
package com.r3.corda.networkmanage.signer.process

import com.r3.corda.networkmanage.common.Renderer
import com.r3.enm.nsconfig.user.signingservice.SigningType

interface SigningProcess{
    val name: String
    val type: SigningType
    val scheduled: Boolean
    fun sign(renderer: Renderer)
    fun interactiveSign(renderer: Renderer)

    companion object {
        fun make(name: String, type: SigningType, signingTask: SigningTask, schedule: SigningSchedule?): SigningProcess {
            return if (schedule == null) {
                ManualSigningProcessImpl(name, type, signingTask)
            } else {
                ScheduledSigningProcessImpl(name, type, signingTask, schedule)
            }
        }
    }
}
