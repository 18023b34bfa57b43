package net.sylarel.node.internal.rpc.proxies

import net.sylarel.node.services.rpc.RpcAuthContext
import net.sylarel.node.services.rpc.rpcContext

/**
 * Supplies the current RPC authentication context for the startFlowDynamic permission check.
 */
private object StartFlowDynamicRpcContext: () -> RpcAuthContext {
    /**
     * Reads the context on every invoke instead of capturing it once, so each check sees the
     * current caller.
     */
    override fun invoke(): RpcAuthContext {
        return rpcContext()
    }
}
