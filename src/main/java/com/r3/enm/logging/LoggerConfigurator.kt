/*
 * Attaches log4j2 appenders at run time to the loggers named after each LoggerType in the current
 * LoggerContext's configuration. Console and null appenders go straight onto a logger's config.
 * File logging goes through a routing appender that picks a route from the thread-context value
 * under CURRENT_CONTEXT and sends each route to its own file, rolled by size and date. Adding a
 * route rebuilds the whole router from the old route keys plus the new one, swaps it into the
 * configuration and keeps existing file appenders. Each change ends with updateLoggers so running
 * loggers see it, and LoggingConfig calls checkLoggersExist before adding any appender.
 */
package com.r3.enm.logging

import java.net.InetAddress
import net.sylarel.core.internal.uncheckedCast
import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.core.LoggerContext
import org.apache.logging.log4j.core.appender.AbstractAppender
import org.apache.logging.log4j.core.appender.ConsoleAppender
import org.apache.logging.log4j.core.appender.NullAppender
import org.apache.logging.log4j.core.appender.RollingFileAppender
import org.apache.logging.log4j.core.appender.rolling.CompositeTriggeringPolicy
import org.apache.logging.log4j.core.appender.rolling.DefaultRolloverStrategy
import org.apache.logging.log4j.core.appender.rolling.SizeBasedTriggeringPolicy
import org.apache.logging.log4j.core.appender.rolling.TimeBasedTriggeringPolicy
import org.apache.logging.log4j.core.appender.rolling.action.DeleteAction
import org.apache.logging.log4j.core.appender.rolling.action.Duration
import org.apache.logging.log4j.core.appender.rolling.action.IfAccumulatedFileSize
import org.apache.logging.log4j.core.appender.rolling.action.IfAny
import org.apache.logging.log4j.core.appender.rolling.action.IfFileName
import org.apache.logging.log4j.core.appender.rolling.action.IfLastModified
import org.apache.logging.log4j.core.appender.routing.Route
import org.apache.logging.log4j.core.appender.routing.Routes
import org.apache.logging.log4j.core.appender.routing.RoutingAppender
import org.apache.logging.log4j.core.config.AbstractConfiguration
import org.apache.logging.log4j.core.config.Configuration
import org.apache.logging.log4j.core.config.LoggerConfig
import org.apache.logging.log4j.core.filter.AbstractFilterable
import org.apache.logging.log4j.core.layout.PatternLayout
import kotlin.reflect.KClass
import kotlin.system.exitProcess

object LoggerConfigurator {

    const val CONSOLE = "Console"
    const val ROOT = "root"
    /**
     * Thread-context key whose value selects the route, read through the routes pattern built in
     * buildRoutes, so a route name must equal the value put under this key.
     */
    const val CURRENT_CONTEXT = "CURRENT_CONTEXT"

    private const val CONSOLE_APPENDER_REF = "Console-Appender-Println"
    private const val NULL_APPENDER_REF = "Null-Appender"
    private const val ROUTING_APPENDER_REF_PREFIX = "Routing-"

    /**
     * Collects the appender name, in the form route-TYPE, of every route passed to buildRoutes;
     * being a set, rebuilding with the same routes adds nothing.
     */
    val routes = mutableSetOf<String>()
    /**
     * Destinations recorded per LoggerType, seeded with CONSOLE going to the console;
     * LoggingConfig stores an empty set for a logger given no destinations and adds each
     * destination it installs.
     */
    val loggerTypeDestinationsMap = mutableMapOf<LoggerType, MutableSet<LogDestination>>(LoggerType.CONSOLE to mutableSetOf(LogDestination.CONSOLE))

    // Creates a global pattern, which should be applied to all Appenders.
    private val patternLayout: PatternLayout = PatternLayout
            .newBuilder()
            .withPattern("[%p] %date{ISO8601}{UTC}Z - %m%n")
            .build()

    /**
     * The host name goes into the active log file name.
     */
    private val hostName = InetAddress.getLocalHost().hostName!!
    private val loggerContext = LogManager.getContext(false) as LoggerContext

    /**
     * Each builder is created once and reused for every appender of its kind, so values set on one
     * build stay on it for the next unless set again.
     */
    private val routingAppenderBuilder: RoutingAppender.Builder<*> =
            getAppenderBuilder(RoutingAppender::class)
    private val rollingFileAppenderBuilder: RollingFileAppender.Builder<*> =
            getAppenderBuilder(RollingFileAppender::class)
    private val consoleAppenderBuilder: ConsoleAppender.Builder<*> =
            getAppenderBuilder(ConsoleAppender::class)


    /** Cross-checks that the LoggerTypes have been defined in the log4j2.xml, exiting with a message if any are missing. */
    fun checkLoggersExist() {
        // Any LoggerType without a logger of the same name in the configuration counts as
        // undefined, except CONSOLE, which is never required here.
        val undefinedLoggers = LoggerType.values().filter {
            !loggerContext.configuration.loggers.containsKey(it.name)
        }.filter { it != LoggerType.CONSOLE }.joinToString(", ") { it.name }

        if (undefinedLoggers.isNotEmpty()) {
            println("The following Loggers have not been defined in log4j2.xml: $undefinedLoggers")
            exitProcess(1)
        }
    }

    fun addConsoleAppender(loggerType: LoggerType) {
        // Once checkLoggersExist has passed, this finds the logger's own config rather than
        // falling back to an ancestor's, so the appender is added to that logger.
        val c: LoggerConfig = loggerContext.configuration.getLoggerConfig(loggerType.name)
        c.addAppender(consoleAppenderBuilder
                .setTarget(ConsoleAppender.Target.SYSTEM_OUT)
                .withName(CONSOLE_APPENDER_REF)
                .withLayout(patternLayout)
                .build(), null, null)
        // The built appender is not yet running, so it is started here, and updateLoggers then
        // makes live loggers use the changed config.
        c.appenders[CONSOLE_APPENDER_REF]?.start()
        loggerContext.updateLoggers()
    }

    fun addNullAppender(loggerType: LoggerType) {
        val c = loggerContext.configuration.getLoggerConfig(loggerType.name)
        c.addAppender(NullAppender.createAppender(NULL_APPENDER_REF), null, null)
        c.appenders[NULL_APPENDER_REF]?.start()
        loggerContext.updateLoggers()
    }

    /**
     * Routes are keyed by route name and each points to the appender route-TYPE; for example
     * routeNames [alpha] with OPS gives a router named Routing-OPS that sends events whose
     * CURRENT_CONTEXT is alpha to alpha-OPS, which writes logs/alpha/ops-<host>.log.
     */
    fun addRoutingAppender(routeNames: List<String>, loggerType: LoggerType) {

        // Build the router and add the Router's appenders to the RouteName.
        routingAppenderBuilder
                .withName(ROUTING_APPENDER_REF_PREFIX + loggerType.name)
                .withRoutes(buildRoutes(routeNames, loggerType))
                .setConfiguration(loggerContext.configuration)
                .build().also { routingAppender ->
                    // Routes that already have a file appender keep it; only new ones get one.
                    routeNames.filterNot { routingAppender.configuration.appenders.containsKey(it.getAppenderName(loggerType)) }.forEach { routeName ->
                        routingAppender.configuration.addAppender(getRollingFileAppender(routeName, loggerType).apply { start() })
                    }
                    // Swapping after the loop means every route's file appender is already in the
                    // configuration when the new router is attached.
                    swapAppender(loggerContext.configuration, loggerType, routingAppender)
                }.also {
                    // The router is started only after it is attached, and updateLoggers then
                    // pushes the changed config to live loggers.
                    it.start()
                    loggerContext.updateLoggers()
                }
    }

    fun addRoute(routeName: String, loggerType: LoggerType) {
        try {
            // Reads the keys of the current router's routes, which are the route names given
            // earlier, adds the new name and rebuilds the whole router with that list;
            // addRoutingAppender keeps the file appenders that already exist.
            loggerContext.configuration.getLoggerConfig(loggerType.name)
                    .appenders[ROUTING_APPENDER_REF_PREFIX + loggerType.name]
                    .let { it as RoutingAppender }
                    .routes
                    .routes.map { it.key }
                    .toMutableList()
                    .also {
                        it.add(routeName)
                        addRoutingAppender(it, loggerType)
                    }
        } catch (ex: TypeCastException) {
            // Handles a failed cast of the logger's Routing- appender by printing how to set the
            // logger up for FILE and ending the process with status 1.
            println("Ensure that LoggerType.${loggerType.name} has been configured to log to LogDestination.FILE via LoggerConfig")
            exitProcess(1)
        }
    }

    /**
     * Get a Log4j Appender-Builder.
     *
     * @param clazz The type of Appender to generate a builder for.
     */
    private fun <T : AbstractFilterable.Builder<*>> getAppenderBuilder(clazz: KClass<out AbstractAppender>): T {
        // Calls the static newBuilder of the given appender class by reflection, and the result is
        // cast unchecked to whatever builder type the caller declares.
        return clazz.java.getMethod("newBuilder").invoke(null).uncheckedCast()
    }

    private fun swapAppender(configuration: Configuration, loggerType: LoggerType, routingAppender: RoutingAppender) {
        // An existing routing appender of the same name is removed and stopped first, so rebuilding
        // with more routes replaces it instead of attaching a second one.
        (configuration as AbstractConfiguration).removeAppender(routingAppender.name)
        configuration.addAppender(routingAppender)
        // Registering the router in the configuration is not enough on its own; it must also be
        // attached to the logger so that logger's events reach it.
        configuration.getLoggerConfig(loggerType.name).addAppender(routingAppender, null, null)
    }

    /**
     * Joins route and logger type, so route alpha with AUDIT gives alpha-AUDIT; file names use its
     * lower-case form.
     */
    private fun String.getAppenderName(loggerType: LoggerType): String = this + "-" + loggerType.name

    private fun buildRoutes(routeNames: List<String>, loggerType: LoggerType): Routes {
        // Each route's key is the raw route name, matched against the resolved
        // ${ctx:CURRENT_CONTEXT}, and its appender reference is route-TYPE; building also records
        // that name in routes.
        return Routes
                .newBuilder()
                .withRoutes(routeNames.map { routeName ->
                    routeName.also { this@LoggerConfigurator.routes.add(it.getAppenderName(loggerType)) }
                            .let { Route.createRoute(it.getAppenderName(loggerType), routeName, null) }
                }.toTypedArray())
                .withPattern("\${ctx:$CURRENT_CONTEXT}")
                .build()
    }

    /**
     * The appender is named route-TYPE, the same reference buildRoutes gives the route, so the
     * router finds this appender by name.
     */
    private fun getRollingFileAppender(routeName: String, loggerType: LoggerType): RollingFileAppender {
        // On rollover, this appender's archives in the month folders under logs that are older
        // than 60 days are deleted, as are any beyond a total of 10GB.
        val deleteAction = DeleteAction.createDeleteAction(
                "logs",
                false,
                Int.MAX_VALUE,
                false,
                null,
                arrayOf(
                        IfFileName.createNameCondition("*/${routeName.getAppenderName(loggerType).toLowerCase()}-*.log.gz", null),
                        IfAny.createOrCondition(IfLastModified.createAgeCondition(Duration.parse("60d")), IfAccumulatedFileSize.createFileSizeCondition("10GB"))
                ),
                null,
                loggerContext.configuration)
        // The active file is logs/<route>/<type>-<host>.log; it rolls when the day changes or it
        // reaches 10MB, into ./logs/<year-month>/<route>-<type>-<day>-<n>.log.gz with n from 1 to
        // 10 per day, and it is only created when the first event is written.
        return rollingFileAppenderBuilder
                .withName(routeName.getAppenderName(loggerType))
                .withFilePattern("./logs/\${date:yyyy-MM}/${routeName.getAppenderName(loggerType).toLowerCase()}-%d{yyyy-MM-dd}-%i.log.gz")
                .withFileName("logs/$routeName/${loggerType.name.toLowerCase()}-$hostName.log")
                .withLayout(patternLayout)
                .withPolicy(CompositeTriggeringPolicy.createPolicy(
                        TimeBasedTriggeringPolicy.newBuilder().build(),
                        SizeBasedTriggeringPolicy.createPolicy("10MB")))
                .withStrategy(DefaultRolloverStrategy.newBuilder()
                        .withMin("1")
                        .withMax("10")
                        .withCustomActions(arrayOf(deleteAction))
                        .withConfig(loggerContext.configuration)
                        .build())
                .withCreateOnDemand(true)
                .build()
    }
}
