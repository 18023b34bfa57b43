/*
 * Pairs a certificate store file path with an optional password.
 */
package com.r3.enm.nsconfig.runtime.signingservice

import java.nio.file.Path

class RuntimeCertificatesStoreConfig (val file: Path, val password: String?)
