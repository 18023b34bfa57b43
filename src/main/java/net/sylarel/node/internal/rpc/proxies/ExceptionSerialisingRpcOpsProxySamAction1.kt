/*
 * Adapts a Kotlin function to RxJava's Action1, ignoring whatever it returns.
 */
package net.sylarel.node.internal.rpc.proxies

import rx.functions.Action1

private class ExceptionSerialisingRpcOpsProxySamAction1(val function: (Any?) -> Any?) : Action1<Any?> {
    override fun call(p0: Any?) {
        function(p0)
    }
}
