// Stand-in for the platform library's net.sylarel.nodeapi.internal.persistence (not served by any registry).
package net.sylarel.nodeapi.internal.persistence

import java.sql.Connection

enum class TransactionIsolationLevel(val jdbcValue: Int) {
    NONE(Connection.TRANSACTION_NONE),
    READ_UNCOMMITTED(Connection.TRANSACTION_READ_UNCOMMITTED),
    READ_COMMITTED(Connection.TRANSACTION_READ_COMMITTED),
    REPEATABLE_READ(Connection.TRANSACTION_REPEATABLE_READ),
    SERIALIZABLE(Connection.TRANSACTION_SERIALIZABLE)
}
