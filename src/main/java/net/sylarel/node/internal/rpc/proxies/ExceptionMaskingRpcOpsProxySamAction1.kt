/*
 * Wraps a Kotlin function as an RxJava Action1, discarding its return value.
 */
package net.sylarel.node.internal.rpc.proxies

import rx.functions.Action1

private class ExceptionMaskingRpcOpsProxySamAction1(val function: (Any?) -> Any?) : Action1<Any?> {
    override fun call(p0: Any?) {
        function(p0)
    }
}
