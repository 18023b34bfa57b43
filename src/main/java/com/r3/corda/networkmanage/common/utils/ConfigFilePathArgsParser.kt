/*
 * Holds the picocli options for the config file path and the old-format flag. validator reports
 * problems as messages, and an empty list means the file passed both checks. configFile must be
 * parsed before validator is called, since reading it unset throws.
 */
package com.r3.corda.networkmanage.common.utils

import net.sylarel.core.internal.exists
import picocli.CommandLine
import java.nio.file.Files
import java.nio.file.Path

@CommandLine.Command(description = ["Parse configuration file. Checks if it exists and, if it does, that it is readable"])
class ConfigFilePathArgsParser : Validated {

    override fun validator(): List<String> {
        val res = mutableListOf<String>()
        // The two checks are independent, so a missing file adds both messages, because
        // Files.isReadable is false for a nonexistent path.
        if (!configFile.exists()) res.add("Config file ${configFile.toAbsolutePath().normalize()} does not exist!")
        if (!Files.isReadable(configFile)) res.add("Config file ${configFile.toAbsolutePath().normalize()} is not readable")
        return res
    }

    @CommandLine.Option(names = ["--config-file", "-f"], required = true, paramLabel = "FILE", description = ["The path to the config file"])
    lateinit var configFile: Path

    @CommandLine.Option(names = ["--config-is-old"], description = ["Enable automatic coercion of old configuration files to new format"])
    var configIsOld: Boolean = false
}
