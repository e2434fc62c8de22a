/*
 * Declares a package-level log tag constant for d.ads code.
 */
package d.ads

const val TAG = "d:ads"
