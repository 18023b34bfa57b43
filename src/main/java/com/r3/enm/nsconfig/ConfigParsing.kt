/*
 * Turns Typesafe Config trees into typed objects by reflection and reports problems as path-tagged
 * ParsingErrors instead of throwing. parseAs walks a class's primary constructor, and readValue
 * converts each value by the parameter's Kotlin type, recursing into lists, maps and nested
 * classes. Every error goes into one shared set, so a single pass reports all problems.
 * exitOnError then prints that set and ends the process.
 */
package com.r3.enm.nsconfig

import com.r3.enm.logging.ENMLoggable
import com.r3.enm.logging.LoggingContext
import com.r3.enm.nsdefaults.NetworkServicesExitFlags
import com.typesafe.config.Config
import com.typesafe.config.ConfigException
import com.typesafe.config.ConfigObject
import com.typesafe.config.ConfigValue
import com.typesafe.config.ConfigValueType
import net.sylarel.core.internal.uncheckedCast
import net.sylarel.core.utilities.NetworkHostAndPort
import java.io.File
import java.net.MalformedURLException
import java.net.URL
import java.nio.file.Path
import java.nio.file.Paths
import java.time.Duration
import java.time.LocalDateTime
import java.time.format.DateTimeParseException
import kotlin.reflect.KClass
import kotlin.reflect.KParameter
import kotlin.reflect.KType
import kotlin.reflect.full.createInstance
import kotlin.reflect.full.findAnnotation
import kotlin.reflect.full.memberProperties
import kotlin.reflect.full.primaryConstructor
import kotlin.system.exitProcess

/**
 * Maps this config onto the primary constructor of [clazz], or hands it to the class's own
 * [CustomConfigParser]. An absent key takes the parameter's default, or null when the parameter is
 * nullable; every problem found is reported with its path.
 */
fun <T : Any> Config.parseAs(clazz: KClass<T>, parentPath: String = "", ctx: LoggingContext): ParsingResult<T> {
    // A class annotated with CustomConfigParser bypasses everything below, including the
    // unknown-key check.
    clazz.findAnnotation<CustomConfigParser>()?.let {
        return uncheckedCast(it.parser.createInstance().parse(this, parentPath, ctx))
    }
    val constructor = requireNotNull(clazz.primaryConstructor) { "${clazz.qualifiedName} has no primary constructor" }
    val errors = mutableSetOf<ParsingError>()
    val loggableNames = ENMLoggable::class.memberProperties.map { it.name }
    // Keys are checked against the class's properties minus those it gets from ENMLoggable, not
    // against the constructor parameters.
    val keys = clazz.memberProperties.map { it.name } - loggableNames.toSet()
    // Unknown keys are recorded but parsing goes on, so later errors are still collected.
    root().keys.filter { it !in keys }.forEach { errors += ParsingError(parentPath.append(it), ParsingErrorCause.UNKNOWN_KEY) }

    val args = mutableMapOf<KParameter, Any?>()
    for (parameter in constructor.parameters) {
        val name = parameter.name!!
        // A LoggingContext parameter is always filled from ctx and is never read from the config.
        if (parameter.type.classifier == LoggingContext::class) {
            args[parameter] = ctx
            continue
        }
        val value = root()[name]
        // An explicit null in the config is treated the same as an absent key.
        if (value == null || value.valueType() == ConfigValueType.NULL) {
            when {
                // Leaving an optional parameter out of args makes callBy use its default even when
                // the parameter is also nullable, e.g. sshdPort: Int? = null takes the default.
                parameter.isOptional -> Unit
                parameter.type.isMarkedNullable -> args[parameter] = null
                else -> errors += ParsingError(parentPath.append(name), ParsingErrorCause.MISSING)
            }
            continue
        }
        // A failed read leaves the parameter out of args; its error is already in errors, so
        // callBy is not reached.
        readValue(value, parameter.type, parentPath.append(name), ctx, errors)?.let { args[parameter] = it.value }
    }
    // The object is built only when no error of any kind was found.
    return if (errors.isEmpty()) ParsingResult(constructor.callBy(args), emptySet()) else ParsingResult(null, errors)
}

inline fun <reified T : Any> Config.parseAs(parentPath: String = "", ctx: LoggingContext): ParsingResult<T> =
        parseAs(T::class, parentPath, ctx)

/** A value read from the config, so that a null read is told apart from a failed one. */
private class Read(val value: Any?)

private fun readValue(value: ConfigValue, type: KType, path: String, ctx: LoggingContext, errors: MutableSet<ParsingError>): Read? {
    val clazz = type.classifier as KClass<*>
    // Putting the value under the key "value" lets Config's typed getters do the conversion,
    // including HOCON durations such as 10s.
    val single = value.atKey("value")
    return try {
        Read(when (clazz) {
            String::class -> single.getString("value")
            Int::class -> single.getInt("value")
            Long::class -> single.getLong("value")
            Boolean::class -> single.getBoolean("value")
            Double::class -> single.getDouble("value")
            Duration::class -> single.getDuration("value")
            Path::class -> Paths.get(single.getString("value"))
            URL::class -> URL(single.getString("value"))
            LocalDateTime::class -> LocalDateTime.parse(single.getString("value"))
            NetworkHostAndPort::class -> NetworkHostAndPort.parse(single.getString("value"))
            Config::class -> single.getConfig("value")
            List::class -> {
                val elementType = type.arguments.single().type!!
                // Each element gets an indexed path such as hosts[2], and every element is read
                // before the null check, so every bad element is reported.
                val elements = single.getList("value").mapIndexed { index, element -> readValue(element, elementType, "$path[$index]", ctx, errors) }
                // Returning here skips the Read wrapper, so one bad element fails the whole list.
                if (elements.any { it == null }) return null
                elements.map { it!!.value }
            }
            Map::class -> {
                val valueType = type.arguments[1].type!!
                // Map keys are quoted in the path, as in limits."x"; only the value type argument
                // is used.
                val entries = single.getObject("value").mapValues { (key, entry) -> readValue(entry, valueType, "$path.\"$key\"", ctx, errors) }
                if (entries.values.any { it == null }) return null
                entries.mapValues { it.value!!.value }
            }
            else -> when {
                // An unknown constant name raises ConfigException.BadValue, which is reported as
                // BAD_VALUE.
                clazz.java.isEnum -> single.getEnum(uncheckedCast<Class<*>, Class<out Enum<*>>>(clazz.java), "value")
                value is ConfigObject -> {
                    // The nested class is parsed with this path as its parent, so its errors carry
                    // full paths such as database.jdbcUrl.
                    val result = value.toConfig().parseAs(clazz, path, ctx)
                    errors += result.errors
                    if (result.errors.isNotEmpty()) return null
                    result.result
                }
                else -> {
                    // A scalar where an object is expected is a type error.
                    errors += ParsingError(path, ParsingErrorCause.WRONG_TYPE)
                    return null
                }
            }
        })
    } catch (e: Exception) {
        // Only the listed conversion failures become errors; any other exception propagates to the
        // caller.
        errors += ParsingError(path, when (e) {
            is ConfigException.WrongType -> ParsingErrorCause.WRONG_TYPE
            is ConfigException.BadValue, is MalformedURLException, is DateTimeParseException, is IllegalArgumentException -> ParsingErrorCause.BAD_VALUE
            else -> throw e
        })
        null
    }
}

/**
 * Wraps a single error as a failed result with no value.
 */
fun <T> ParsingError.toParsingResult(): ParsingResult<T> = ParsingResult(null, setOf(this))

/**
 * The config file at this path; it must be a readable regular file.
 */
fun Path.getAndValidateFile(): File {
    val file = toFile()
    // A missing file and a directory both fail here with an IllegalArgumentException.
    require(file.isFile && file.canRead()) { "Config file $this does not exist or cannot be read" }
    return file
}

/**
 * Exits with [NetworkServicesExitFlags.ParsingError] if parsing found errors, after listing them
 * on the console of [ctx].
 */
fun ParsingResult<*>.exitOnError(ctx: LoggingContext) {
    if (errors.isEmpty()) {
        return
    }
    val sb = StringBuilder("Error while parsing config")
    // One line per error, giving its path and its cause.
    errors.forEach { sb.append("\n - ${it.path} ${it.cause}") }
    ctx.console.error(sb.toString())
    // The exit code is the ordinal of ParsingError, so reordering NetworkServicesExitFlags changes
    // it.
    exitProcess(NetworkServicesExitFlags.ParsingError.ordinal)
}
