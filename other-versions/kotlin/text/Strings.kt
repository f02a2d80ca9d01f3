/*
 * Wraps Kotlin standard-library string operations in short top-level functions with no shared
 * state; the functions forward to single library calls, some with a fixed delimiter, suffix, pad
 * character or empty fallback built in.
 */
package kotlin.text

import java.io.File

// Reusable string transformations.

// Normalize path separators
fun A(path: String): String = path.replace(File.separatorChar, '/')

// Common string searching/replacing
fun B(text: String, old: String, new: String): String = text.replace(old, new)
fun C(text: String, chars: CharArray): List<String> = text.split(*chars)
fun D(text: String, delimiters: Array<String>): List<String> = text.split(*delimiters)
fun E(text: String): Boolean = text.startsWith('-')
fun F(text: String, prefix: String): Boolean = text.startsWith(prefix)
/**
 * The empty fallback means text without a dot gives "", so G("abc") is "" while G("a.b.c") is
 * "b.c".
 */
fun G(text: String): String = text.substringAfter('.', "")
/**
 * With no fallback, text lacking '$' comes back whole: H("Outer") is "Outer", H("Outer$Inner") is
 * "Inner".
 */
fun H(text: String): String = text.substringAfter('$')
fun I(text: String, delimiter: String): String = text.substringAfter(delimiter)
/**
 * J and K differ only when no dot exists: J("Foo") is "" but K("Foo") is "Foo"; both give "c" for
 * "a.b.c".
 */
fun J(text: String): String = text.substringAfterLast('.', "")
fun K(text: String): String = text.substringAfterLast('.')
fun L(text: String): String = text.substringBefore('.', "")
fun M(delimiter: Char, text: String): String = text.substringBefore(delimiter)
fun N(text: String, delimiter: String): String = text.substringBefore(delimiter)
/**
 * Cuts at the last dot and returns the whole text when there is none, so O("a.b.class") is "a.b".
 */
fun O(text: String): String = text.substringBeforeLast(".")

// The truncated result is not used
fun P(text: String) {
  text.take(160)
}
fun Q(text: String): CharSequence = (text as CharSequence).trim()

// String characteristics checks
fun m(sequence: CharSequence, char: Char): Boolean = sequence.contains(char)
fun n(text: String, other: String): Boolean = text.contains(other)

// String processing/manipulation
fun o(text: String): String = text.drop(1)
/**
 * The match ignores case, so "A.CLASS" also counts.
 */
fun p(text: String): Boolean = text.endsWith(".class", ignoreCase = true)

fun q(char: Char, text: String): Boolean = text.endsWith(char)
fun r(text: String, suffix: String): Boolean = text.endsWith(suffix)

fun s(text: String, other: String): Boolean = text.equals(other, ignoreCase = true)

fun t(text: String): Int = text.lastIndex

// defaultMask follows the $default convention: bit 2 makes startIndex fall back to 0
fun u(text: String, char: Char, startIndex: Int, defaultMask: Int): Int =
  text.indexOf(char, if ((defaultMask and 2) != 0) 0 else startIndex, false)
fun v(text: String, other: String): Int = text.lastIndexOf(other)
/**
 * Text already at least length long is unchanged; w(4, "7") is "0007".
 */
fun w(length: Int, text: String): String = text.padStart(length, '0')
/**
 * Compares otherLength characters of text from index against the start of "Infinity", ignoring
 * case: x(1, 3, "-inf") is true.
 */
fun x(index: Int, otherLength: Int, text: String): Boolean =
  text.regionMatches(index, "Infinity", 0, otherLength, ignoreCase = true)
fun y(text: String, prefix: String): String = text.removePrefix(prefix)
/**
 * z(2) is "[][]" and z(0) is "".
 */
fun z(count: Int): String = "[]".repeat(count)
