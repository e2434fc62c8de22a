/*
 * Rewrites a ZIP archive into a content URI so that the data of each STORED entry starts at a
 * multiple of a chosen alignment, and leaves out META-INF files ending in manifest.mf, .rsa or
 * .sf. run opens the input twice: as a ZipFile for entry metadata, and as a RandomAccessFile for
 * raw header fields and bytes. It then copies local headers and data, and after that writes a
 * central directory and an end record. copyAllEntries must run before buildCentralDirectory,
 * because it fills xEntries with each entry's output header offset, flags and padding, which the
 * central directory reuses. A counting stream tracks output offsets, and the same count drives
 * progress against the input size.
 */
package app.utils;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import d.wls.Commander;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipAligner extends Commander {

    /**
     * Sizes and offsets within the fixed part of a local file header. The two-byte extra field
     * length sits at offset 28, right after the name length at 26.
     */
    public static final int ZIP_ENTRY_HEADER_LEN = 30;
    public static final int ZIP_ENTRY_FIELD_EXTRA_LEN_SIZE = 2;
    public static final int ZIP_ENTRY_OFFSET_EXTRA_LEN = 28;
    public static final int DEFAULT_ALIGNMENT = 4;
    /**
     * A data descriptor with its signature takes 16 bytes; without the signature it takes 12.
     */
    public static final int ZIP_ENTRY_DATA_DESCRIPTOR_LEN = 16;
    public static final int ZIP_ENTRY_VERSION = 20;
    /**
     * General purpose flag bit 3, set when the CRC and sizes follow the data in a descriptor.
     */
    public static final int ZIP_ENTRY_USES_DATA_DESCR = 0x08;

    private final Context context;
    private final File inputFile;
    private final long inputFileSize;
    /**
     * Opened in openResources and closed in closeResources; null until run starts.
     */
    private ZipFile inputZipFile;
    private RandomAccessFile inputRandomAccessFile;
    private final Uri outputUri;
    private FilterOutputStreamEx outputStream;
    private final int alignment;
    /**
     * One record per copied entry, in output order; copyAllEntries fills it and
     * buildCentralDirectory reads it.
     */
    private final List<XEntry> xEntries;

    /**
     * Holds what the central directory needs and ZipEntry lacks: where the local header was
     * written, the flags written there, and how many zero bytes were appended to the extra field.
     */
    protected static class XEntry {

        public final ZipEntry entry;
        public final long headerOffset;
        public final int flags;
        public final int padding;

        public XEntry(ZipEntry entry, long headerOffset, int flags, int padding) {
            this.entry = entry;
            this.headerOffset = headerOffset;
            this.flags = flags;
            this.padding = padding;
        }
    }

    public ZipAligner(Context context, File inputFile, Uri outputUri) {
        this(context, inputFile, DEFAULT_ALIGNMENT, outputUri);
    }

    public ZipAligner(Context context, File inputFile, int alignment, Uri outputUri) {
        this.xEntries = new ArrayList<>();
        this.context = context;
        this.inputFile = inputFile;
        // Read once here. notifyProgress divides by it, so an input of length 0 makes every
        // progress value NaN.
        this.inputFileSize = this.inputFile.length();
        this.alignment = alignment;
        this.outputUri = outputUri;
    }

    @Override
    public void run() throws RuntimeException {
        // Both phases are skipped once interrupted or cancelled, but closeResources still runs in
        // finally, so a partly written output is closed either way.
        try {
            openResources();

            if (!isInterrupted() && !isCancelled()) copyAllEntries();
            if (!isInterrupted() && !isCancelled()) buildCentralDirectory();

        } catch (Throwable err) {
            // Any failure is logged and rethrown as RuntimeException. An exception thrown while
            // closing in finally replaces one thrown by the try block.
            final String tag = "APKS#114/7.3.6";
            Log.e(tag, err.getMessage(), err);
            throw new RuntimeException(err);
        } finally {
            try {
                closeResources();
            } catch (Throwable err) {
                final String tag = "APKS#114/7.3.6";
                Log.e(tag, err.getMessage(), err);
                throw new RuntimeException(err);
            }
        }
    }

    protected void openResources() throws IOException {
        this.inputZipFile = new ZipFile(this.inputFile);
        this.inputRandomAccessFile = new RandomAccessFile(this.inputFile, "r");
        // Output passes through the counting wrapper into a buffer, so totalWritten counts bytes
        // in output order, which are the offsets in the final file.
        this.outputStream = new FilterOutputStreamEx(new BufferedOutputStream(this.context.getContentResolver().openOutputStream(this.outputUri)));
    }

    /**
     * fileOffset follows the read position in the input. Each local header is taken as 30 bytes
     * plus the name and extra field lengths read from that header, followed by the compressed data
     * and, when the input header sets the data descriptor flag, 12 or 16 more bytes.
     */
    protected void copyAllEntries() throws IOException {
        // fileOffset only moves forward from 0, so the code needs entries enumerated in the order
        // their local headers lie in the input.
        long fileOffset = 0; // first file offset

        // With no entries, no local headers are written, and buildCentralDirectory then writes
        // only an end record with zero counts.
        if (this.inputZipFile.size() == 0) return;
        final Enumeration<? extends ZipEntry> entries = this.inputZipFile.entries();

        while (entries.hasMoreElements() && !isInterrupted() && !isCancelled()) {

            final ZipEntry entry = entries.nextElement();
            if (entry == null) break;

            // The input local header gives the real name and extra field lengths, and its flags
            // tell whether a data descriptor, with or without signature, follows the data.
            final int inputFlags = (int) readLittleEndian(fileOffset + 6, 2);
            // Example: a header at offset 0 with name length 20 and extra length 4 puts the data
            // at 0 + 30 + 20 + 4 = 54.
            final long dataOffset = fileOffset + ZIP_ENTRY_HEADER_LEN + readLittleEndian(fileOffset + 26, 2)
                    + readLittleEndian(fileOffset + ZIP_ENTRY_OFFSET_EXTRA_LEN, ZIP_ENTRY_FIELD_EXTRA_LEN_SIZE);
            // Directories count as zero data bytes, whatever compressed size they record.
            long dataSize = entry.isDirectory() ? 0 : entry.getCompressedSize();
            if ((inputFlags & ZIP_ENTRY_USES_DATA_DESCR) != 0) {
                // The 4 bytes right after the data are compared with the descriptor signature: a
                // match counts 16 bytes, otherwise 12.
                dataSize += readLittleEndian(dataOffset + dataSize, 4) == 0x08074b50L
                        ? ZIP_ENTRY_DATA_DESCRIPTOR_LEN : ZIP_ENTRY_DATA_DESCRIPTOR_LEN - 4;
            }

            // Skip META-INF files
            final String name = entry.getName().toLowerCase(Locale.ROOT);
            // Names are compared lowercased, so META-INF/CERT.RSA also matches. A skipped entry
            // still moves fileOffset past its header, data and descriptor, but gets no XEntry.
            if (name.startsWith("meta-inf/")
                    && (name.endsWith("manifest.mf") || name.endsWith(".rsa") || name.endsWith(".sf"))) {
                fileOffset = dataOffset + dataSize;
                continue;
            }

            final boolean is_stored_method = entry.getMethod() == ZipEntry.STORED;

            // 0x800: general purpose bit 11, names are UTF-8
            final int flags = 0x800 | (inputFlags & ZIP_ENTRY_USES_DATA_DESCR);

            // The output position before this header is written is the offset the central
            // directory will point to.
            final long headerOffset = this.outputStream.totalWritten;

            // fileOffset now points at the input data, where the copy below seeks.
            fileOffset = dataOffset;

            int padding = 0;

            if (is_stored_method) {
                // Padding raises the output data offset to the next multiple of alignment, for
                // STORED entries only. With alignment 4, an offset of 1027 gives (4 - 3) % 4 = 1
                // byte, and an offset of 1028 gives (4 - 0) % 4 = 0.
                padding = (int) (this.alignment - ((headerOffset + ZIP_ENTRY_HEADER_LEN + entry.getName().getBytes().length
                        + (entry.getExtra() != null ? entry.getExtra().length : 0)) % this.alignment)) % this.alignment;
            }

            // XEntry keeps this same ZipEntry object, so the padded extra field set below is what
            // buildCentralDirectory later sees and trims by padding.
            this.xEntries.add(new XEntry(entry, headerOffset, flags, padding));

            final byte[] extraData;
            final byte[] entryExtra = entry.getExtra();

            if (entryExtra == null) {
                extraData = new byte[padding];
                Arrays.fill(extraData, (byte) 0);
            } else {
                extraData = new byte[entryExtra.length + padding];
                System.arraycopy(entryExtra, 0, extraData, 0, entryExtra.length);
                Arrays.fill(extraData, entryExtra.length, extraData.length, (byte) 0);
            }
            entry.setExtra(extraData);

            // Header info
            this.outputStream.writeInt(0x04034b50L); // Signature
            this.outputStream.writeShort(ZIP_ENTRY_VERSION); // Version
            this.outputStream.writeShort(flags); // Flags
            this.outputStream.writeShort(entry.getMethod()); // Method

            // The calendar uses the default time zone, so the DOS fields hold local time.
            final GregorianCalendar cal = new GregorianCalendar();
            cal.setTime(new Date(entry.getTime()));
            int dosTime;
            int dosDate;

            // Years before 1980 cannot be stored in the DOS fields, so a fixed date with time 0 is
            // written instead.
            if (cal.get(Calendar.YEAR) < 1980) {
                dosTime = 0;
                dosDate = 33;
            } else {
                // The date packs the day in bits 0-4, the month 1-12 from bit 5 and the years
                // since 1980 from bit 9. The time packs seconds/2, minutes from bit 5 and hours
                // from bit 11; 2:30:10 gives (2 << 11) | (30 << 5) | 5 = 4096 + 960 + 5 = 5061.
                dosDate = cal.get(Calendar.DAY_OF_MONTH);
                dosDate = cal.get(Calendar.MONTH) + 1 << 5 | dosDate;
                dosDate = (cal.get(Calendar.YEAR) - 1980 << 9) | dosDate;
                dosTime = cal.get(Calendar.SECOND) >> 1;
                dosTime = (cal.get(Calendar.MINUTE) << 5) | dosTime;
                dosTime = (cal.get(Calendar.HOUR_OF_DAY) << 11) | dosTime;
            }

            this.outputStream.writeShort(dosTime); // Modification time
            this.outputStream.writeShort(dosDate); // Modification date
            this.outputStream.writeInt(entry.getCrc()); // CRC-32
            this.outputStream.writeInt(entry.getCompressedSize()); // Compressed size
            this.outputStream.writeInt(entry.getSize()); // Uncompressed size

            // The name is measured as default-charset bytes, the same bytes written below and
            // summed for padding, so the aligned data offset matches what is written.
            this.outputStream.writeShort(entry.getName().getBytes().length);
            this.outputStream.writeShort(entry.getExtra().length);

            this.outputStream.write(entry.getName().getBytes());
            this.outputStream.write(entry.getExtra(), 0, entry.getExtra().length);

            // Write data

            // When the descriptor flag is set, the 12- or 16-byte data descriptor is copied in the
            // same block as the data. A directory then still copies those bytes.
            if (dataSize > 0) {
                // A fresh seek is needed because readLittleEndian moved the file pointer, for
                // example to the descriptor check.
                this.inputRandomAccessFile.seek(fileOffset);

                long bytesRead = 0;
                final byte[] buffer = new byte[32768];

                while (bytesRead < dataSize) {

                    // Each read takes at most 32768 bytes or what remains. A read that hits the
                    // end of the input stops the loop without raising an error.
                    final int read = this.inputRandomAccessFile.read(buffer, 0, (int) (Math.min(buffer.length, dataSize - bytesRead)));
                    if (read < 0) break;

                    this.outputStream.write(buffer, 0, read);
                    bytesRead += read;

                    this.notifyProgress();
                }
            }

            // Moves past the data and any descriptor to the next local header.
            fileOffset += dataSize;
        }
    }

    protected void buildCentralDirectory() throws IOException {
        // Everything written so far is local headers and data, so this offset is where the central
        // directory begins; the end record needs it.
        final long startCentralDirectory = this.outputStream.totalWritten;

        for (final XEntry xEntry : this.xEntries) {
            // Returning here writes no end record; run then only closes the stream.
            if (isInterrupted() || isCancelled()) return;

            final ZipEntry entry = xEntry.entry;

            // Encoded the same way as in the local header, so both records carry identical DOS
            // fields.
            final GregorianCalendar cal = new GregorianCalendar();
            cal.setTime(new Date(entry.getTime()));
            int dosTime;
            int dosDate;

            if (cal.get(Calendar.YEAR) < 1980) {
                dosTime = 0;
                dosDate = 33;
            } else {
                dosDate = cal.get(Calendar.DAY_OF_MONTH);
                dosDate = cal.get(Calendar.MONTH) + 1 << 5 | dosDate;
                dosDate = (cal.get(Calendar.YEAR) - 1980 << 9) | dosDate;
                dosTime = cal.get(Calendar.SECOND) >> 1;
                dosTime = (cal.get(Calendar.MINUTE) << 5) | dosTime;
                dosTime = (cal.get(Calendar.HOUR_OF_DAY) << 11) | dosTime;
            }

            // Write file information
            this.outputStream.writeInt(0x02014b50); // Central directory entry signature
            this.outputStream.writeShort(ZIP_ENTRY_VERSION); // version made by
            this.outputStream.writeShort(ZIP_ENTRY_VERSION); // version to extract
            // Reuses the flags written to the local header, including the UTF-8 name bit.
            this.outputStream.writeShort(xEntry.flags); // flags
            this.outputStream.writeShort(entry.getMethod()); // method
            this.outputStream.writeShort(dosTime); // last modification time
            this.outputStream.writeShort(dosDate); // last modification date
            this.outputStream.writeInt(entry.getCrc()); // crc
            this.outputStream.writeInt(entry.getCompressedSize()); // compressed size
            this.outputStream.writeInt(entry.getSize()); // uncompressed size

            final byte[] nameData = entry.getName().getBytes();
            this.outputStream.writeShort(nameData.length); // file name length
            // Subtracting the padding gives back the original extra length: with 4 extra bytes and
            // 1 padding byte, the local header has 5 and this record 4.
            this.outputStream.writeShort(entry.getExtra() != null ? entry.getExtra().length - xEntry.padding : 0); // extra field length

            final byte[] commentData;

            // comment length
            if (entry.getComment() != null) {
                commentData = entry.getComment().getBytes();
                // The comment is capped at 0xffff bytes, the largest value a two-byte length
                // holds; the same cap applies to the bytes written below.
                this.outputStream.writeShort(Math.min(commentData.length, 0xffff));
            } else {
                this.outputStream.writeShort(0);
                commentData = null;
            }

            this.outputStream.writeShort(0); // disk number start
            this.outputStream.writeShort(0); // internal file attributes
            this.outputStream.writeInt(0); // external file attributes
            // The output offset recorded for this entry's local header, written as 4 bytes.
            this.outputStream.writeInt(xEntry.headerOffset); // relative offset of a local file header

            this.outputStream.write(nameData);
            if (entry.getExtra() != null) this.outputStream.write(entry.getExtra(), 0, entry.getExtra().length - xEntry.padding);
            if (commentData != null) this.outputStream.write(commentData, 0, Math.min(commentData.length, 0xffff));

            this.notifyProgress();
        }

        if (isInterrupted() || isCancelled()) return;

        final long centralDirectorySize = this.outputStream.totalWritten - startCentralDirectory;

        // Counts only copied entries; skipped META-INF entries are not included.
        final int totalEntries = this.xEntries.size();

        // Central directory end signature
        this.outputStream.writeInt(0x06054b50);
        // This disk and the disk where the directory starts are both 0.
        this.outputStream.writeShort(0);
        this.outputStream.writeShort(0);
        // Entries on this disk and entries in total are the same count.
        this.outputStream.writeShort(totalEntries);
        this.outputStream.writeShort(totalEntries);
        this.outputStream.writeInt(centralDirectorySize);
        this.outputStream.writeInt(startCentralDirectory);
        if (this.inputZipFile.getComment() != null) {
            final byte[] commentData = this.inputZipFile.getComment().getBytes();
            this.outputStream.writeShort(commentData.length);
            this.outputStream.write(commentData);
        } else {
            this.outputStream.writeShort(0);
        }

        // Flushes the buffer so every byte reaches the content resolver stream; notifyProgress
        // then reports the final ratio.
        this.outputStream.flush();
        this.notifyProgress();
    }

    /**
     * Passes bytes to the wrapped stream and counts them, which gives each header's absolute
     * output offset. writeInt and writeShort go through write(int), so their bytes are counted
     * too.
     */
    protected static class FilterOutputStreamEx extends FilterOutputStream {

        private long totalWritten;

        public FilterOutputStreamEx(OutputStream outputStream) {
            super(outputStream);
            this.totalWritten = 0L;
        }

        /**
         * Bulk writes are counted once and sent straight to the wrapped stream;
         * FilterOutputStream's default versions would pass each byte through write(int).
         */
        @Override
        public void write(byte[] data) throws IOException {
            this.out.write(data);
            this.totalWritten += data.length;
        }

        @Override
        public void write(byte[] data, int offset, int count) throws IOException {
            this.out.write(data, offset, count);
            this.totalWritten += count;
        }

        @Override
        public void write(int byteValue) throws IOException {
            this.out.write(byteValue);
            this.totalWritten++;
        }

        /**
         * Writes the low 32 bits, least significant byte first: 0x12345678 becomes 78 56 34 12.
         */
        public void writeInt(long intValue) throws IOException {
            this.write((int) (intValue & 0x000000FF));
            this.write((int) ((intValue >>> 8) & 0x000000FF));
            this.write((int) ((intValue >>> 16) & 0x000000FF));
            this.write((int) ((intValue >>> 24) & 0x000000FF));
        }

        /**
         * Writes the low 16 bits little-endian and drops higher bits, so 0x12345 writes 45 23.
         */
        public void writeShort(int shortValue) throws IOException {
            this.write(shortValue & 0x000000FF);
            this.write(shortValue >>> 8 & 0x000000FF);
        }
    }

    /**
     * Reports output bytes as a percentage of the input size, capped at 100; 5 MB written from a
     * 10 MB input gives 50. It reports NaN when the size is 0 or the stream is not yet open.
     */
    protected void notifyProgress() {
        if (this.inputFileSize <= 0) {
            this.onProgress(Float.NaN);
        } else {
            this.onProgress(this.outputStream != null ? Math.min(100, 100.0f * this.outputStream.totalWritten / this.inputFileSize) : Float.NaN);
        }
    }

    /**
     * Hook for subclasses; by default progress is ignored.
     */
    protected void onProgress(float percent) {
        // Nothing
    }

    /**
     * The nested finally blocks attempt each close even if an earlier one throws. Closing
     * outputStream also flushes and closes the buffered and content resolver streams beneath it.
     */
    protected void closeResources() throws IOException {
        try {
            if (this.inputZipFile != null) this.inputZipFile.close();
        } finally {
            try {
                if (this.inputRandomAccessFile != null) this.inputRandomAccessFile.close();
            } finally {
                if (this.outputStream != null) this.outputStream.close();
            }
        }
    }

    /**
     * Reads length bytes at position, least significant first, and leaves the file pointer after
     * them; bytes 14 00 read with length 2 give 20. Reading past the end throws EOFException.
     */
    private long readLittleEndian(long position, int length) throws IOException {
        this.inputRandomAccessFile.seek(position);
        long value = 0;
        for (int i = 0; i < length; i++) {
            value |= (long) this.inputRandomAccessFile.readUnsignedByte() << (8 * i);
        }
        return value;
    }
}
