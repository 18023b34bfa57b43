// Stand-in for the platform library's net.sylarel.core.utilities (not served by any registry).
package net.sylarel.core.utilities

import java.io.Serializable
import java.time.Duration

/** A host name or address with a port; its text form is "host:port". */
data class NetworkHostAndPort(val host: String, val port: Int) : Serializable {
    init {
        require(port in 0..65535) { "Port out of range: $port" }
    }

    override fun toString(): String = if (':' in host) "[$host]:$port" else "$host:$port"

    companion object {
        fun parse(str: String): NetworkHostAndPort {
            val separator = str.lastIndexOf(':')
            require(separator > 0) { "Expected host:port, got $str" }
            val port = requireNotNull(str.substring(separator + 1).toIntOrNull()) { "Bad port in $str" }
            return NetworkHostAndPort(str.substring(0, separator).removePrefix("[").removeSuffix("]"), port)
        }
    }
}

val Int.seconds: Duration get() = Duration.ofSeconds(toLong())
val Int.minutes: Duration get() = Duration.ofMinutes(toLong())
val Int.days: Duration get() = Duration.ofDays(toLong())
