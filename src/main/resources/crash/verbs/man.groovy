class man extends com.r3.corda.networkmanage.tools.shell.ManShellCommand {}
