class shutdown extends com.r3.corda.networkmanage.tools.shell.ShutdownShellCommand {}
