package com.r3.cordacrossports

import com.zaxxer.hikari.HikariConfig
import com.zaxxer.hikari.HikariDataSource
import net.sylarel.core.schemas.MappedSchema
import net.sylarel.nodeapi.internal.persistence.TransactionIsolationLevel
import org.hibernate.JDBCException
import org.hibernate.Session
import org.hibernate.SessionFactory
import org.hibernate.boot.MetadataSources
import org.hibernate.boot.registry.StandardServiceRegistryBuilder
import org.hibernate.cfg.AvailableSettings
import java.util.Properties
import javax.persistence.PersistenceException

/**
 * A pooled database with the entities of the given schemas; Hibernate creates and updates their
 * tables. Each [transaction] runs in its own session and database transaction.
 */
class CordaPersistence(dataSourceProperties: Properties, schemas: Set<MappedSchema>) : AutoCloseable {
    private val dataSource = HikariDataSource(HikariConfig(dataSourceProperties))
    private val sessionFactory: SessionFactory

    init {
        val registry = StandardServiceRegistryBuilder()
                .applySetting(AvailableSettings.DATASOURCE, dataSource)
                .applySetting(AvailableSettings.HBM2DDL_AUTO, "update")
                // No bean validation: the entities declare none, and the class path holds only part of that API.
                .applySetting(AvailableSettings.JPA_VALIDATION_MODE, "none")
                .apply {
                    // Only PostgreSQL URLs get the custom dialect; any other database keeps the
                    // dialect Hibernate detects.
                    if (dataSource.jdbcUrl.startsWith("jdbc:postgresql:")) applySetting(AvailableSettings.DIALECT, PostgreSQLDialectCustom::class.java.name)
                }
                .build()
        val sources = MetadataSources(registry)
        // An entity listed by two schemas is added once.
        schemas.flatMap { it.mappedTypes }.distinct().forEach { sources.addAnnotatedClass(it) }
        sessionFactory = sources.buildMetadata().buildSessionFactory()
    }

    fun <T> transaction(statement: DatabaseTransaction.() -> T): T = inTransaction(null, statement)

    fun <T> transaction(isolation: TransactionIsolationLevel, statement: DatabaseTransaction.() -> T): T = inTransaction(isolation, statement)

    /**
     * Commits what [statement] did, or rolls it back and rethrows what it threw; a database error
     * arrives as Hibernate's own exception, such as a constraint violation.
     */
    private fun <T> inTransaction(isolation: TransactionIsolationLevel?, statement: DatabaseTransaction.() -> T): T {
        // The session is closed on every path, after commit, rollback or a throw.
        sessionFactory.openSession().use { session ->
            isolation?.let { level -> session.doWork { it.transactionIsolation = level.jdbcValue } }
            val transaction = session.beginTransaction()
            try {
                val result = DatabaseTransaction(session).statement()
                // Pending writes reach the database here, inside the try, so their errors roll
                // back like the statement's own.
                session.flush()
                transaction.commit()
                return result
            } catch (e: Exception) {
                // The check covers a failure in commit itself, after which the transaction may no
                // longer be active.
                if (transaction.isActive) transaction.rollback()
                // A JPA wrapper around a JDBC error is unwrapped, so callers see Hibernate's
                // JDBCException subtype.
                throw if (e is PersistenceException && e.cause is JDBCException) e.cause!! else e
            }
        }
    }

    override fun close() {
        // The sessions close before the pool they take connections from.
        sessionFactory.close()
        dataSource.close()
    }
}

/**
 * The work of one database transaction, done through its Hibernate session.
 */
class DatabaseTransaction(val session: Session)
