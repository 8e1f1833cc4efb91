/*
 * Null-safe test that a string has a non-whitespace character.
 */
package de.lorvenix.gba.utils

object StringUtils {
    fun isNotBlank(s: String?) = !s.isNullOrBlank()
}
