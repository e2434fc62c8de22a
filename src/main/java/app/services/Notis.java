/*
 * Notification kinds, each mapped by dick_id to its ordinal plus one.
 */
package app.services;

public
enum
Notis
{
	COPYING_APKS,
	CANCEL_COPYING_APKS
	;

	public
	int
	dick_id()
	{
		return ordinal() + 1;
	}
}
