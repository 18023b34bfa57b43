class view extends com.r3.corda.networkmanage.tools.shell.ViewShellCommand {}
