// Stand-in for the platform library's net.sylarel.node.services.rpc (not served by any registry).
package net.sylarel.node.services.rpc

/** What the caller of the current RPC may do. */
interface RpcAuthContext {
    fun isPermitted(permission: String, vararg targets: String): Boolean
}

/** The current thread's RPC context; a thread that serves no authenticated call may do nothing. */
val CURRENT_RPC_CONTEXT: ThreadLocal<RpcAuthContext> = ThreadLocal.withInitial {
    object : RpcAuthContext {
        override fun isPermitted(permission: String, vararg targets: String) = false
    }
}

fun rpcContext(): RpcAuthContext = CURRENT_RPC_CONTEXT.get()
