// Replaces CRaSH 1.2.11's URLKeyPairProvider (crsh.shell.ssh), which reads the SSH host key with
// the PEMReader of an old BouncyCastle (bcprov-jdk16). That jar is left out of the build because
// its classes clash with the project's BouncyCastle; this copy reads the same PEM key with the
// project's bcpkix. It sits ahead of crsh.shell.ssh on the class path.
package org.crsh.ssh.term

import org.apache.sshd.common.keyprovider.AbstractKeyPairProvider
import org.bouncycastle.openssl.PEMKeyPair
import org.bouncycastle.openssl.PEMParser
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter
import org.crsh.vfs.Resource
import java.security.KeyPair

class URLKeyPairProvider(private val key: Resource?) : AbstractKeyPairProvider() {
    override fun loadKeys(): Array<KeyPair> {
        val pem = key ?: return emptyArray()
        return PEMParser(pem.content.inputStream().reader()).use { parser ->
            (parser.readObject() as? PEMKeyPair)?.let { arrayOf(JcaPEMKeyConverter().getKeyPair(it)) } ?: emptyArray()
        }
    }
}
