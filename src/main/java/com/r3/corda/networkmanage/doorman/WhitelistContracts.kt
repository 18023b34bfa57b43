package com.r3.corda.networkmanage.doorman

import java.nio.file.Path

/**
 * This class contains the config required to generate a signed whitelist.doorman.txt
 * cordappsJars is a list of cordapps to reference when fetching attachment hashes
 *
 * contracts is a list of contract entries containing class names and attachment ids
 * to be included in the resulting whitelist.doorman.txt, if specified, class names will be fully qualified using the classes in the cordappsJars
 *
 * exclude is a list of class or @file entries that must be removed after fully qualifying the classes specified in the contracts list
 *
 * Example JSON:
 * {
 *     "cordappsJars": ["/Users/usr/cordapp-example/build/libs/cordapp-example-0.1.jar"],
 *     "contracts": [
 *         {
 *             "className": "ResettableIOUContract"
 *         },
 *         {
 *             "className": "net.sylarel.finance.contracts.asset.Cash"
 *         }
 *     ],
 *     "exclude": [
 *         "GlobalContract",
 *         "@zone-overrides.whitelist.doorman.txt"
 *     ]
 * }
 *
 */
data class WhitelistContracts(val cordappsJars : List<Path> = emptyList(), val contracts : List<WhitelistContract> = emptyList(), val exclude : List<String> = emptyList())
