/*
 * Wraps an input stream and counts the bytes actually delivered through its read methods, exposing
 * the running total; every other call is forwarded to the wrapped stream unchanged.
 */
package rw;

public
class CounterInputStream
	extends java.io.InputStream
{
	/*************************************************************************
	 * Fields
	 */
	private final java.io.InputStream src;
	private long read;

	/*************************************************************************
	 * Constructor
	 */
	public CounterInputStream(java.io.InputStream is)
	{
		super();
		this.read = 0L;
		this.src = is;
	}

	/*************************************************************************
	 * Methods
	 */
	@Override
	public final
	int available()
	throws
		java.io.IOException
	{
		return this.src.available();
	}

	@Override
	public final
	void close()
	throws
		java.io.IOException
	{
		this.src.close();
	}

	@Override
	public final
	void mark(int readLimit) {
		this.src.mark(readLimit);
	}

	@Override
	public final
	boolean markSupported() {
		return this.src.markSupported();
	}

	@Override
	public final
	int read()
	throws
		java.io.IOException
	{
		int read = this.src.read();
		// End of stream (-1) adds nothing; only a returned byte adds one.
		if (read >= 0) {
			this.read += 1L;
		}
		return read;
	}

	@Override
	public final
	int read(byte[] b)
	throws
		java.io.IOException
	{
		int read = this.src.read(b);
		// A return of 0 or -1 leaves the count unchanged, e.g. reading 5 bytes and then hitting
		// the end leaves 5.
		if (read > 0) {
			this.read += read;
		}
		return read;
	}

	@Override
	public final
	int read(byte[] b, int off, int len)
	throws
		java.io.IOException
	{
		int read = this.src.read(b, off, len);
		if (read > 0) {
			this.read += read;
		}
		return read;
	}

	@Override
	public final
	void reset()
	throws
		java.io.IOException
	{
		// The count is not rewound, so bytes re-read after a reset are counted again.
		this.src.reset();
	}

	@Override
	public final
	long skip(long n)
	throws
		java.io.IOException
	{
		// Skipped bytes are not added to the total.
		return this.src.skip(n);
	}

	public
	long total_read() {
		return this.read;
	}
}
