/*
 * Supplies the current RPC authentication context, fetched again on every invocation, for
 * permission checks.
 */
package net.sylarel.node.internal.rpc.proxies

import net.sylarel.node.services.rpc.RpcAuthContext
import net.sylarel.node.services.rpc.rpcContext

private object StartTrackedFlowDynamicRpcContext: () -> RpcAuthContext {
    override fun invoke(): RpcAuthContext {
        return rpcContext()
    }
}
