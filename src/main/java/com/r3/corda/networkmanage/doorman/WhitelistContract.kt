/*
 * Pairs a contract class name with the attachment hashes listed for it.
 */
package com.r3.corda.networkmanage.doorman

import net.sylarel.core.crypto.SecureHash

data class WhitelistContract(val className: String, val attachmentIds: List<SecureHash>)
