/*
 * Holds one menu entry: its key, label, action to run and terminating flag.
 */
package com.r3.corda.networkmanage.shared

data class MenuItem(val key: String, val label: String, val action: () -> Unit, val isTerminating: Boolean = false)
