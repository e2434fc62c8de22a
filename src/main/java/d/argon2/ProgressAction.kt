/*
 * Enumerates two choices for a progress action: Continue or Cancel.
 */
package d.argon2

enum class ProgressAction {
    Continue,
    Cancel,
}
