package kotlin.sequences

import core.ChainNode
import java.lang.reflect.Type

/**
 * Utility functions for creating sequences.
 */
fun q(seed: ChainNode?, nextFunction: (ChainNode) -> ChainNode?): Sequence<ChainNode> =
    generateSequence(seed, nextFunction)

/**
 * Ends at the first null returned by nextFunction; a null seed gives an empty sequence.
 */
fun r(seed: Type?, nextFunction: (Type) -> Type?): Sequence<Type> =
    generateSequence(seed, nextFunction)

/**
 * Joins a sequence of strings with line breaks.
 */
fun Sequence<String>.s(): String =
    joinToString("\n")
