/*
 * Holds the picocli options for the network parameters commands and validates them. Only the
 * parameters file is checked, and only when it is given. The result is a list of error messages,
 * empty when valid.
 */
package com.r3.enm.services.networkmap.commandline

import com.r3.corda.networkmanage.common.utils.Validated
import picocli.CommandLine
import java.nio.file.Files
import java.nio.file.Path

/**
 * The network parameters commands: load a parameters file, run the flag day, or cancel an update.
 * Loading a file also needs the network trust store that holds the root certificate.
 */
class NetworkParametersParser : Validated {
    /**
     * paramLabel sets the placeholder shown in the help text.
     */
    @CommandLine.Option(names = ["--set-network-parameters"], paramLabel = "FILE", description = ["Load new network parameters from this file"])
    var setNetworkParametersFile: Path? = null

    @CommandLine.Option(names = ["--flag-day"], description = ["Switch to the network parameters of the current update"])
    var flagDay: Boolean = false

    @CommandLine.Option(names = ["--cancel-update"], description = ["Cancel the current network parameters update"])
    var cancelUpdate: Boolean = false

    @CommandLine.Option(names = ["--network-root-certificate-alias"], description = ["Alias of the network root certificate in the trust store"])
    var networkRootCertificateAlias: String? = null

    @CommandLine.Option(names = ["--network-truststore"], paramLabel = "FILE", description = ["The network trust store file"])
    var networkTrustStoreFile: Path? = null

    @CommandLine.Option(names = ["--network-truststore-password"], description = ["Password of the network trust store"])
    var networkTrustStorePassword: String? = null

    override fun validator(): List<String> {
        // With no file there is nothing to check; flag day, cancel and trust store options pass
        // unchecked here.
        val file = setNetworkParametersFile ?: return emptyList()
        // The message shows the path made absolute and normalized, so "./a/../p.conf" is reported
        // as the full path of p.conf.
        return if (Files.isRegularFile(file) && Files.isReadable(file)) emptyList()
        else listOf("Network parameters file ${file.toAbsolutePath().normalize()} does not exist or is not readable")
    }
}
