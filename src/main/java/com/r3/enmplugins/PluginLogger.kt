/*
 * Logging interface for plugins; it adds nothing to the commons-logging Log interface.
 */
package com.r3.enmplugins

import org.apache.commons.logging.Log

interface PluginLogger : Log
