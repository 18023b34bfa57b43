package com.r3.corda.networkmanage.shared

import com.r3.corda.networkmanage.common.Renderer

/**
 * A numbered (or lettered) menu read through a [Renderer]. It runs the chosen items until the exit
 * option or a terminating item is chosen; an empty answer picks the default item. Failures of an item, and unknown
 * choices ([InvalidMenuChoiceException]), go to the exception handler when there is one and
 * otherwise end the menu.
 */
class Menu(private val renderer: Renderer) {
    /**
     * Keys are stored upper-cased, so choices match in any case. Insertion order is the display
     * order.
     */
    private val items = LinkedHashMap<String, MenuItem>()
    private var defaultKey: String? = null
    private var exceptionHandler: ((Exception) -> Unit)? = null

    fun withExceptionHandler(handler: (Exception) -> Unit): Menu = apply { exceptionHandler = handler }

    fun addItem(key: String, label: String, action: () -> Unit, isDefault: Boolean = false, isTerminating: Boolean = false): Menu = apply {
        // The key is shown as given. Adding an existing key again replaces the item but keeps its
        // position.
        items[key.uppercase()] = MenuItem(key, label, action, isTerminating)
        if (isDefault) defaultKey = key.uppercase()
    }

    /**
     * The exit option is a terminating item that does nothing.
     */
    fun setExitOption(key: String, label: String): Menu = apply { items[key.uppercase()] = MenuItem(key, label, {}, isTerminating = true) }

    /** Throws InterruptedException when the renderer has no more answers. */
    fun showMenu() {
        while (true) {
            items.forEach { (key, item) -> renderer.printLine("${item.key}: ${item.label}${if (key == defaultKey) " (default)" else ""}") }
            val answer = renderer.readInput("Please choose an option: ")?.trim()?.uppercase()
            // An empty or missing answer picks the default. With no default, it matches nothing
            // and is reported as an invalid choice.
            val item = items[if (answer.isNullOrEmpty()) defaultKey else answer]
            try {
                (item ?: throw InvalidMenuChoiceException("Invalid choice [$answer]. Please enter one of ${items.values.map { it.key }}")).action()
                // Checked only after the action returns, so a failing terminating item does not
                // end the menu while a handler is set.
                if (item.isTerminating) return
            } catch (e: InterruptedException) {
                // Rethrown before the general catch, so running out of input always ends the menu,
                // even with a handler.
                throw e
            } catch (e: Exception) {
                // The handler returns Unit, never null, so the exception is rethrown only when no
                // handler is set.
                exceptionHandler?.invoke(e) ?: throw e
            }
        }
    }
}
