/*
 * Holds shared socket defaults: a ten-second timeout, as an integer and as a duration, and a
 * default port.
 */
package com.r3.enm.corewrapper.sockets

import net.sylarel.core.utilities.seconds

const val DEFAULT_TIMEOUT_SECONDS = 10
val DEFAULT_TIMEOUT = DEFAULT_TIMEOUT_SECONDS.seconds
const val DEFAULT_EZM_PORT = 5050
