/*
 * Abstract base for signing keys named by alias; subclasses answer store and user-input questions.
 */
package com.r3.enm.nsconfig.runtime.signingservice

abstract class RuntimeSigningKeyConfig(open val alias: String) {
    abstract fun usingGlobalCertificateStore(): Boolean
    abstract fun requiresUserInput(): Boolean
}
