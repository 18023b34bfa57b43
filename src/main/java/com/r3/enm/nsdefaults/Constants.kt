/*
 * Top-level constants: a CRL issuer name, terminal colour escape sequences and a documentation
 * host.
 */
package com.r3.enm.nsdefaults

const val DOORMAN_CRL_ISSUER = "DOORMAN"
const val RESET = "\u001B[0m"
const val RED = "\u001B[31m"
const val DOCS_URL = "docs.vendor.example"
