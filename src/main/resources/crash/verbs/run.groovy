class run extends com.r3.corda.networkmanage.tools.shell.RunShellCommand {}
