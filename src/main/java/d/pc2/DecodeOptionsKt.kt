/*
 * Holds the single DecodeOptions, built with null, that EncodedData passes to Nairud.decode.
 */
@file:JvmName("DecodeOptionsKt")

package d.pc2

import d.nairud.DecodeOptions

val NO_LIMIT_DECODE_OPTIONS = DecodeOptions(null)
