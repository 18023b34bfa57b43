/*
 * Checks where LoggingContext writes. Each LoggingConfig call sets which destinations a logger
 * type uses, and each test uses a random route name so that its files under logs are new. Lines
 * are read back from logs/<route>/<type>-<host>.log. The rollover test reaches the route's
 * appender through log4j and runs its delete action against a backdated archive.
 */
package com.r3.enm.logging

import java.net.InetAddress
import java.nio.file.Files
import java.nio.file.Paths
import java.nio.file.attribute.FileTime
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.UUID
import kotlin.test.Test
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.core.LoggerContext
import org.apache.logging.log4j.core.appender.RollingFileAppender
import org.apache.logging.log4j.core.appender.rolling.DefaultRolloverStrategy
import org.apache.logging.log4j.core.appender.rolling.action.DeleteAction

class LoggingContextTest {
    /**
     * Log file names end with the host name, so the test reads it the same way once.
     */
    private val hostName = InetAddress.getLocalHost().hostName

    /**
     * For example, route a with OPS gives logs/a/ops-<host>.log.
     */
    private fun logFile(route: String, type: LoggerType) = Paths.get("logs", route, "${type.name.lowercase()}-$hostName.log")

    @Test
    fun `a context writes its ops and audit lines into its own route's files`() {
        LoggingConfig(LoggerType.OPS, setOf(LogDestination.FILE))
        LoggingConfig(LoggerType.AUDIT, setOf(LogDestination.FILE))
        // DEV has no destinations, so its line must produce no file.
        LoggingConfig(LoggerType.DEV, emptySet())
        val route = "test-${UUID.randomUUID()}"
        // subContext keeps the same route and adds worker to the name shown in each line.
        val context = LoggingContext("service", fileName = route).subContext("worker")

        context.ops.info("ops line")
        context.audit.warn { "audit line" }
        context.dev.info("dev line")

        val ops = Files.readAllLines(logFile(route, LoggerType.OPS))
        // The line must end with the joined name service.worker and the message; single() also
        // fails if any other line was written.
        assertTrue(ops.single().endsWith("[service.worker] - ops line"), ops.toString())
        val audit = Files.readAllLines(logFile(route, LoggerType.AUDIT))
        assertTrue(audit.single().startsWith("[WARN]") && audit.single().endsWith("audit line"), audit.toString())
        assertFalse(Files.exists(logFile(route, LoggerType.DEV)))
    }

    @Test
    fun `a child context nests its file under the parent's and starts its own route`() {
        LoggingConfig(LoggerType.OPS, setOf(LogDestination.FILE))
        val parent = "parent-${UUID.randomUUID()}"
        // childContext takes a name and a sub-route: the child's file lives under parent/db, and
        // the name shown in each line is just child.
        val child = LoggingContext(fileName = parent).childContext("child", "db")

        child.ops.info("child line")

        assertTrue(Files.readAllLines(logFile("$parent/db", LoggerType.OPS)).single().endsWith("[child] - child line"))
        // The parent route gets no file, because only the child logged.
        assertFalse(Files.exists(logFile(parent, LoggerType.OPS)))
    }

    @Test
    fun `a rollover deletes the route's archives that are older than 60 days`() {
        LoggingConfig(LoggerType.OPS, setOf(LogDestination.FILE))
        val route = "archive-${UUID.randomUUID()}"
        LoggingContext(fileName = route).ops.info("ops line")
        // The route has logged once by this point, and its appender is looked up under the name
        // route-OPS.
        val appender = (LogManager.getContext(false) as LoggerContext).configuration.getAppender<RollingFileAppender>("$route-OPS")
        val delete = (appender.manager.rolloverStrategy as DefaultRolloverStrategy).customActions.single() as DeleteAction
        // The archive sits in a year-month folder with a gz name prefixed by the route, for the
        // delete action to find.
        val archive = Files.createDirectories(Paths.get("logs", "2000-01")).resolve("$route-ops-2000-01-01-1.log.gz")
        Files.write(archive, byteArrayOf(1))
        // Backdated by 100 days, which is past the 60 days in the test's name.
        Files.setLastModifiedTime(archive, FileTime.from(Instant.now().minus(100, ChronoUnit.DAYS)))

        // Runs the delete action directly instead of waiting for a rollover.
        delete.execute()

        assertFalse(Files.exists(archive))
    }
}
