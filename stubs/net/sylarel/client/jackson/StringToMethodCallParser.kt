// Stand-in for the platform library's net.sylarel.client.jackson (not served by any registry):
// turns "command name: value, other: value" into a call of a method of the target type, reading
// the arguments with the given Jackson mapper.
package net.sylarel.client.jackson

import com.fasterxml.jackson.databind.ObjectMapper
import java.lang.reflect.Method
import java.lang.reflect.Modifier
import java.util.concurrent.Callable
import kotlin.reflect.jvm.kotlinFunction

open class StringToMethodCallParser<in T : Any>(targetType: Class<out T>, private val om: ObjectMapper) {
    class UnparseableCallException(message: String, cause: Throwable? = null) : Exception(message, cause)

    inner class ParsedMethodCall(private val target: T?, val method: Method, val args: Array<Any?>) : Callable<Any?> {
        override fun call(): Any? = invoke()
        operator fun invoke(): Any? = method.invoke(target, *args)
    }

    /**
     * Methods are keyed by name alone, so only one of a set of overloaded methods stays in this
     * map. The library's parser keeps every overload and tries each one.
     */
    private val methods: Map<String, Method> = targetType.methods
            .filter { !Modifier.isStatic(it.modifiers) && it.declaringClass != Any::class.java }
            .associateBy { it.name }

    private fun parameterNames(method: Method): List<String> =
            method.kotlinFunction?.parameters?.drop(1)?.map { it.name ?: "arg${it.index}" }
                    ?: method.parameters.map { it.name }

    /** Command name to its parameters as "name: Type", comma separated; empty for none. */
    val availableCommands: Map<String, String>
        get() = methods.mapValues { (_, method) ->
            parameterNames(method).zip(method.parameterTypes).joinToString(", ") { (name, type) -> "$name: ${type.simpleName}" }
        }

    fun parse(target: T?, command: String): ParsedMethodCall {
        val trimmed = command.trim()
        val name = trimmed.substringBefore(' ')
        val method = methods[name] ?: throw UnparseableCallException("Unknown command $name")
        val names = parameterNames(method)
        val argsText = trimmed.substringAfter(' ', "").trim()
        val tree = if (argsText.isEmpty()) null else try {
            om.readTree("{ $argsText }")
        } catch (e: Exception) {
            throw UnparseableCallException("Could not parse the arguments of $name: ${e.message}", e)
        }
        tree?.fieldNames()?.forEach { if (it !in names) throw UnparseableCallException("$name has no parameter $it") }
        val args = names.mapIndexed { index, paramName ->
            val node = tree?.get(paramName) ?: throw UnparseableCallException("Missing parameter $paramName of $name")
            try {
                om.convertValue<Any?>(node, om.typeFactory.constructType(method.genericParameterTypes[index]))
            } catch (e: IllegalArgumentException) {
                throw UnparseableCallException("Bad value for $paramName: ${e.message}", e)
            }
        }
        return ParsedMethodCall(target, method, args.toTypedArray())
    }
}
