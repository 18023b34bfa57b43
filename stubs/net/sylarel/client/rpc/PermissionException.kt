// Stand-in for the platform library's net.sylarel.client.rpc (not served by any registry).
package net.sylarel.client.rpc

class PermissionException(message: String) : RuntimeException(message)
