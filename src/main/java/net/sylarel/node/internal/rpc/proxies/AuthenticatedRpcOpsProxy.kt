/*
 * Runs an RPC action only if the caller's authentication context permits the method name with the
 * given argument classes as targets; otherwise throws PermissionException.
 */
package net.sylarel.node.internal.rpc.proxies

import net.sylarel.client.rpc.PermissionException
import net.sylarel.node.services.rpc.RpcAuthContext

internal fun <RESULT : Any> guard(methodName: String, context: () -> RpcAuthContext, action: () -> RESULT): RESULT {
    return guard(methodName, emptyList(), context, action)
}

internal fun <RESULT : Any> guard(methodName: String, args: List<Class<*>>, context: () -> RpcAuthContext, action: () -> RESULT): RESULT {
    val context = context()
    // Targets are passed as fully qualified class names, e.g. String becomes "java.lang.String".
    val targetString = args.map { arg -> arg.name }
    if (context.isPermitted(methodName, *targetString.toTypedArray())) {
        return action()
    } else {
        throw PermissionException("User not authorized to perform RPC call $methodName with target $args")
    }
}
