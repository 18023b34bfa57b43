/*
 * Shell settings; a null sshdPort means no shell is started.
 */
package com.r3.enm.nsconfig.runtime

class RuntimeShellConfig(val sshdPort: Int?)
