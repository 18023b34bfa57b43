package com.r3.enm.nswebservice

/**
 * A JAX-RS resource of a network service: an instance of a class annotated with `@Path`, served over
 * HTTP with the service's other handlers.
 */
interface ENMRestHandler
