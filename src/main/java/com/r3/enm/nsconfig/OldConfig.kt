package com.r3.enm.nsconfig

/**
 * A value of the annotated property corresponds to a path within the old configuration model.
 */
@Target(AnnotationTarget.PROPERTY)
annotation class OldConfig(val value: String)
