package com.r3.corda.networkmanage.common.shell

/** What `man <command>` prints for a shell command. */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class Description(val description: String, val example: String)

/** A command reached with `view <command>`: it returns data to print. */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class ViewCommand

/** A command reached with `run <command>`: it acts. */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class RunCommand
