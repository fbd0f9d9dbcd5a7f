package com.lorradex.os

/**
 * Marks a class with a list of numbers.
 */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class ClassMarker(val values: IntArray)
