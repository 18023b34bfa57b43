/*
 * Lazily formats a republish log line from the enclosing put statement's node info.
 */
package com.r3.enm.nspersistence.impl

class PersistentNodeInfoStoragePutNodeInfoRepublishLogMessage(private val outer: PersistentNodeInfoStoragePutNodeInfoStatement) : () -> String {
    override fun invoke(): String {
        return "Republish of ${outer.nodeInfo}"
    }
}
