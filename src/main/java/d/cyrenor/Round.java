/*
 * Each constant pairs the compression and finalization round counts the hash uses.
 */
package d.cyrenor;

public
enum Round {
	R24 (2, 4),
	R48 (4, 8),
	;
	public final int compression;
	public final int finalization;

	private
	Round(final int c, final int f) {
		this.compression = c;
		this.finalization = f;
	}
}
