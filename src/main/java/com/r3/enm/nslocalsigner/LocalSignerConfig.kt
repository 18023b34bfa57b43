package com.r3.enm.nslocalsigner

import com.r3.corda.networkmanage.common.signer.LocalSigner
import com.r3.corda.networkmanage.common.signer.Signer
import com.r3.enm.logging.LoggingContext
import com.r3.enm.nsconfig.runtime.RuntimeLocalSignerConfig

/**
 * The signer of a service's own signing key.
 */
fun RuntimeLocalSignerConfig.getSigner(ctx: LoggingContext): Signer =
        LocalSigner(keyStore.file, keyStore.password, keyAlias, keyPassword, ctx)
