/*
 * Supplies picocli's version output from the getVersionString helper.
 */
package com.r3.corda.networkmanage.common.utils

import picocli.CommandLine

class VersionProvider : CommandLine.IVersionProvider {
    override fun getVersion(): Array<String> = getVersionString()
}
