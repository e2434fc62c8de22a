/*
 * Gives a set of Bytes its own type, distinct from the server set.
 */
package d.kargadan

import d.nairud.Bytes

@JvmInline
@Suppress("EXPERIMENTAL_FEATURE_WARNING")
public value class TrustedClientCertificateAggregates(val data: Set<Bytes>)
