/*
 * Class annotation that records a ConfigParser implementation class for the annotated type.
 */
package com.r3.enm.nsconfig

import kotlin.reflect.KClass

@Target(AnnotationTarget.CLASS)
annotation class CustomConfigParser(val parser: KClass<out ConfigParser<*>>)
