/*
 * Declares a logger type that adds nothing to the commons-logging Log interface.
 */
package com.r3.enm.core.socketsapi

import org.apache.commons.logging.Log

interface NSNettyLogger : Log
