/*
 * Wraps an input stream so that at most limit bytes can be read or skipped through it; once the
 * count reaches the limit, reads return -1 even if the source has more. Mark, reset, available and
 * close are forwarded unchanged, so reset does not rewind the count and available may exceed what
 * is left.
 */
package rw;

final
class LimitedInputStream
	extends java.io.InputStream
{
	/*************************************************************************
	 * Fields
	 */
	private final java.io.InputStream src;
	private final int limit;
	/**
	 * Bytes consumed through read or skip; each request is capped at limit minus read, so it stays
	 * at or below limit.
	 */
	private int read;

	/*************************************************************************
	 * Constructor
	 */
	public LimitedInputStream(java.io.InputStream is, int limit)
	{
		super();
		this.read = 0;
		this.src = is;
		this.limit = limit;
	}

	/*************************************************************************
	 * Methods
	 */
	@Override
	public
	int available()
	throws
		java.io.IOException
	{
		return this.src.available();
	}

	@Override
	public
	void close()
	throws
		java.io.IOException
	{
		this.src.close();
	}

	@Override
	public
	void mark(int readLimit) {
		this.src.mark(readLimit);
	}

	@Override
	public
	boolean markSupported() {
		return this.src.markSupported();
	}

	@Override
	public
	int read(byte[] b)
	throws
		java.io.IOException
	{
		if (this.read < this.limit) {
			// read(byte[], int, int) already counts the bytes read
			return this.read(b, 0, Math.min(this.limit - this.read, b.length));
		}
		else {
			return -1;
		}
	}

	@Override
	public
	void reset()
	throws
		java.io.IOException
	{
		this.src.reset();
	}

	@Override
	public
	long skip(long n)
	throws
		java.io.IOException
	{
		// With limit 10 and 7 already read, skip(100) asks the source for at most 3.
		long skipped = this.src.skip(Math.min(n, (long) (this.limit - this.read)));
		if (skipped > 0) {
			this.read += (int) skipped;
		}
		return skipped;
	}

	@Override
	public
	int read()
	throws
		java.io.IOException
	{
		if (this.read >= this.limit) {
			return -1;
		}
		int read = this.src.read();
		if (read >= 0) {
			this.read += 1L;
		}
		return read;
	}

	@Override
	public
	int read(byte[] b, int off, int len)
	throws
		java.io.IOException
	{
		if (this.read < this.limit) {
			// Here len is capped the same way, so a 64-byte request with 3 bytes left reads at
			// most 3.
			int read = this.src.read(b, off, Math.min(this.limit - this.read, len));
			if (read > 0) {
				this.read += read;
			}
			return read;
		}
		else {
			return -1;
		}

	}
}
