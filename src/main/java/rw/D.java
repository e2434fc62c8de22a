/*
 * Holds library-wide constants: a name, a version, a release date and a log tag combining name and
 * version; DEBUG is the only mutable field.
 */
package rw;

public final
class D {
	/*************************************************************************
	 * Fields
	 */
	public static final String NAME = "RW";
	public static final String VERSION = "0.11.0";
	public static final String RELEASE_DATE = "June 18th, 2021";
	public static final String TAG = "RW::0.11.0";
	public static boolean DEBUG = false;

	/*************************************************************************
	 * Constructor
	 */
	private
	D()
	{}
}
