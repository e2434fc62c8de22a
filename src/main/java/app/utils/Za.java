package app.utils;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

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

import unnamed.ThrowHelper;

/**
 * Helper class to align APK file. Signing files from a previous signature are dropped.
 */
public class Za extends Commander {

    /**
     * Entry's version.
     */
    public static final int ZIP_ENTRY_VERSION = 20;

    /**
     * Alignment in bytes.
     */
    public static final int DEFAULT_ALIGNMENT = 4;

    /**
     * Entry's header offset.
     */
    public static final int ZIP_ENTRY_HEADER_LEN = 30;

    /**
     * Entry's extra file size offset.
     */
    public static final int ZIP_ENTRY_OFFSET_EXTRA_LEN = 28;

    /**
     * Length of the field that holds the extra size.
     */
    public static final int ZIP_ENTRY_FIELD_EXTRA_LEN_SIZE = 2;

    /**
     * Flag in the entry that indicates a data descriptor follows the data.
     */
    public static final int ZIP_ENTRY_USES_DATA_DESCR = 0x0008;

    /**
     * Size of the data descriptor.
     */
    public static final int ZIP_ENTRY_DATA_DESCRIPTOR_LEN = 16;

    /**
     * This class is used to remember how the {@link ZipEntry} was stored in the {@link ZipFile}
     * before calling {@link Za}. This will allow us to compute some fields in the output after
     * {@link Za} has done its job.
     */
    public static class XEntry {
        public final ZipEntry entry;
        /**
         * Offset of this entry's local header in the output, written later into the central
         * directory.
         */
        public final long headerOffset;
        public final int flags;
        /**
         * Zero bytes appended to the extra field in the local header only. The central directory
         * drops them.
         */
        public final int padding;

        public XEntry(ZipEntry entry, long headerOffset, int flags, int padding) {
            this.entry = entry;
            this.headerOffset = headerOffset;
            this.flags = flags;
            this.padding = padding;
        }
    }

    /**
     * This is a helper {@link FilterOutputStream} that remembers how many bytes have been written
     * for the data aligned Zip.
     * <p>
     * {@link #writeInt(long)} and {@link #writeShort(int)} are performed in Little Endian.
     */
    public static class FilterOutputStreamEx extends FilterOutputStream {

        /**
         * Counts every byte handed to the wrapped stream. Output offsets for headers and the
         * central directory are taken from it.
         */
        private long totalWritten = 0;

        public FilterOutputStreamEx(OutputStream out) {
            super(out);
        }

        public static long getTotalWritten(FilterOutputStreamEx stream) {
            return stream.totalWritten;
        }

        @Override
        public void write(@NonNull byte[] buffer) throws IOException {
            // Passes the array straight to out, not through write(b, off, len), so each byte is
            // counted exactly once.
            out.write(buffer);
            totalWritten += buffer.length;
        }

        public void writeInt(long i) throws IOException {
            // Little endian, low 32 bits only. 0x04034b50 is written as 50 4b 03 04.
            write((int) (i & 0xFF));
            write((int) ((i >>> 8) & 0xFF));
            write((int) ((i >>> 16) & 0xFF));
            write((int) ((i >>> 24) & 0xFF));
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            // Hands the whole range to out in one call instead of byte by byte, and counts len
            // once.
            out.write(b, off, len);
            totalWritten += len;
        }

        @Override
        public void write(int oneByte) throws IOException {
            out.write(oneByte);
            totalWritten++;
        }

        public void writeShort(int i) throws IOException {
            // Low 16 bits, little endian. 0x1234 is written as 34 12.
            write(i & 0xFF);
            write((i >>> 8) & 0xFF);
        }
    }

    /**
     * Output stream.
     */
    private FilterOutputStreamEx outputStream;

    /**
     * This list of {@link XEntry} to create the new Central Directory.
     */
    private final List<XEntry> xEntries = new ArrayList<>();

    private ZipFile inputZipFile;

    private RandomAccessFile inputRandomAccessFile;

    private final Context context;

    /**
     * Input file.
     */
    private final File inputFile;

    /**
     * Size of the input file.
     */
    private final long inputFileSize;

    /**
     * Output alignment.
     */
    private final int alignment;

    /**
     * Output file.
     */
    private final Uri outputUri;

    /**
     * Initializes an instance of {@link Za}.
     *
     * @param context    this app's context
     * @param inputFile  input file
     * @param outputUri  output file
     */
    public Za(Context context, File inputFile, Uri outputUri) {
        this(context, inputFile, DEFAULT_ALIGNMENT, outputUri);
    }

    public Za(Context context, File inputFile, int alignment, Uri outputUri) {
        this.context = context;
        this.inputFile = inputFile;
        // Read once here and used only as the denominator for progress.
        this.inputFileSize = inputFile.length();
        this.alignment = alignment;
        this.outputUri = outputUri;
    }

    /**
     * This method builds the Central Directory using the {@link #xEntries} list.
     */
    public void buildCentralDirectory() throws IOException
    {
        // All local entries are already written, so the bytes counted so far are where the central
        // directory starts.
        long cdOffset = FilterOutputStreamEx.getTotalWritten(outputStream);

        // Write out the central directory.
        for (XEntry xEntry : xEntries)
        {
            // Cancelling here leaves the output without an end of central directory record.
            if (isInterrupted() || isCancelled())
                return;

            ZipEntry entry = xEntry.entry;

            // Preserve the modification time by doing some manual calculations.
            int dosTime;
            int dosDate;
            Calendar calendar = new GregorianCalendar();
            calendar.setTime(new Date(entry.getTime()));
            int year = calendar.get(Calendar.YEAR);
            // DOS dates cannot go earlier than 1980. 0x0021 is year offset 0, month 1, day 1.
            if (year < 1980) {
                dosDate = 0x0021;
                dosTime = 0;
            } else {
                // Calendar.MONTH is zero-based, hence the + 1. The layout is year - 1980 in bits 9
                // to 15, month in bits 5 to 8 and day in bits 0 to 4.
                dosDate = calendar.get(Calendar.MONTH) + 1;
                dosDate = (dosDate << 5) | calendar.get(Calendar.DATE);
                dosDate = ((calendar.get(Calendar.YEAR) - 1980) << 9) | dosDate;

                // Seconds are stored halved, so odd seconds lose one. For 10:20:31 this gives 15 |
                // 20 << 5 | 10 << 11 = 21135.
                dosTime = calendar.get(Calendar.SECOND) / 2;
                dosTime |= calendar.get(Calendar.MINUTE) << 5;
                dosTime |= calendar.get(Calendar.HOUR_OF_DAY) << 11;
            }

            // Write the signature of the Central Directory Entry.
            outputStream.writeInt(ZipFile.CENSIG);

            // Write the version of the software that created the entry.
            outputStream.writeShort(ZIP_ENTRY_VERSION);

            // Write the minimum version needed to extact.
            outputStream.writeShort(ZIP_ENTRY_VERSION);

            // Write the flags.
            outputStream.writeShort(xEntry.flags);

            // Write compression method (deflate or stored).
            outputStream.writeShort(entry.getMethod());

            // Write the last modification time and date.
            outputStream.writeShort(dosTime);
            outputStream.writeShort(dosDate);

            // Write the CRC-32 checksum of the uncompressed data.
            outputStream.writeInt(entry.getCrc());

            // Write the compressed size, in bytes.
            outputStream.writeInt(entry.getCompressedSize());

            // Write the uncompressed size, in bytes.
            outputStream.writeInt(entry.getSize());

            // Write the length of the name.
            byte[] nameBytes = entry.getName().getBytes();
            // The length must match nameBytes, which is written further down from the same array.
            outputStream.writeShort(nameBytes.length);

            // Write the length of the extra field.
            int extraLength = 0;
            if (entry.getExtra() != null) {
                // copyAllEntries replaced the extra field with the original plus padding zeros, so
                // subtracting padding gives the original length. This must run after
                // copyAllEntries.
                extraLength = entry.getExtra().length - xEntry.padding;
            }
            outputStream.writeShort(extraLength);

            // Write the length of the entry comment.
            byte[] commentBytes = null;
            if (entry.getComment() != null) {
                commentBytes = entry.getComment().getBytes();
                // Capped to fit the 16-bit field. The comment write below uses the same cap, so
                // length and bytes agree.
                outputStream.writeShort(Math.min(commentBytes.length, 0xFFFF));
            }
            else {
                outputStream.writeShort(0);
            }

            // The disk number for start.
            outputStream.writeShort(0);

            // Internal attributes of the file.
            outputStream.writeShort(0);

            // External file attributes.
            outputStream.writeInt(0);

            // Write the relative offset of the data.
            outputStream.writeInt(xEntry.headerOffset);

            // Write the name.
            outputStream.write(nameBytes);

            // Write the extra field. this field does not have the padding bytes
            // as this will mess up other aligners that don't know about the
            // zip alignment padding.
            if (entry.getExtra() != null) {
                outputStream.write(entry.getExtra(), 0, entry.getExtra().length - xEntry.padding);
            }

            // Write the comment.
            if (commentBytes != null) {
                outputStream.write(commentBytes, 0, Math.min(commentBytes.length, 0xffff));
            }

            notifyProgress();
        }
        // Checked again so a cancel during the last entry also skips the end record.
        if (isInterrupted() || isCancelled())
            return;

        // Central directory size is the count of bytes written since cdOffset.
        long cdSize = FilterOutputStreamEx.getTotalWritten(outputStream) - cdOffset;
        int zipEntriesCount = xEntries.size();

        // Write the end of the Central Directory.
        outputStream.writeInt(ZipFile.ENDSIG);

        // Write the number of this disk.
        outputStream.writeShort(0);

        // Write the disk where the central directory starts.
        outputStream.writeShort(0);

        // Write the number of central directory entries on this disk.
        outputStream.writeShort(zipEntriesCount);

        // Write the total number of central directory entries.
        outputStream.writeShort(zipEntriesCount);

        // Write the size of the central directory in bytes.
        outputStream.writeInt(cdSize);

        // Write the offset of the start of the central directory.
        outputStream.writeInt(cdOffset);

        // Write the comment.
        if (inputZipFile.getComment() != null) {
            // The input archive's comment is carried over into the output.
            byte[] commentBytes = inputZipFile.getComment().getBytes();
            outputStream.writeShort(commentBytes.length);
            outputStream.write(commentBytes);
        }
        else {
            outputStream.writeShort(0);
        }
        // Flushes the buffer so every counted byte reaches the output before it is closed.
        outputStream.flush();

        notifyProgress();
    }

    /**
     * Nested finally blocks attempt every close even if an earlier one throws.
     */
    public void closeResources() throws IOException {
        try {
            if (inputZipFile != null)
                inputZipFile.close();
        } finally {
            try {
                if (inputRandomAccessFile != null)
                    inputRandomAccessFile.close();
            } finally {
                if (outputStream != null)
                    outputStream.close();
            }
        }
    }

    /**
     * Copies all the entries from the input zip to the output.
     */
    public void copyAllEntries() throws IOException {
        // An empty input copies nothing. The central directory then holds just the end record.
        if (inputZipFile.size() == 0)
            return;

        // inputPosition is where the next local header starts in the input.
        long inputPosition = 0;

        // Read the input Zip to get all the Zip Entries
        Enumeration<? extends ZipEntry> elements = inputZipFile.entries();
        while (elements.hasMoreElements()) {
            if (isInterrupted() || isCancelled())
                return;

            ZipEntry entry = elements.nextElement();
            if (entry == null)
                return;

            // The entry's own local header in the input tells where its data starts and whether a
            // data descriptor follows the data; its extra field may differ from the central one.
            byte[] localHeader = new byte[ZIP_ENTRY_HEADER_LEN];
            inputRandomAccessFile.seek(inputPosition);
            inputRandomAccessFile.readFully(localHeader);
            boolean usesDataDescr = (((localHeader[6] & 0xff) | (localHeader[7] & 0xff) << 8) & ZIP_ENTRY_USES_DATA_DESCR) != 0;
            long startOfData = inputPosition + ZIP_ENTRY_HEADER_LEN
                    + ((localHeader[26] & 0xff) | (localHeader[27] & 0xff) << 8)
                    + ((localHeader[28] & 0xff) | (localHeader[29] & 0xff) << 8);
            // The compressed data, then the fixed size data descriptor if the input has one.
            long entrySize = entry.getCompressedSize() + (usesDataDescr ? ZIP_ENTRY_DATA_DESCRIPTOR_LEN : 0);
            // This will be the location where the next zip entry will go, also past a skipped one.
            inputPosition = startOfData + entrySize;

            // Ignore signing files (MANIFEST.MF, *.SF and *.RSA) from a previous signature.
            // Case-insensitive check.
            String name = entry.getName().toLowerCase(Locale.ROOT);
            // Matching is on the lowercased name. Skipped entries get no XEntry and write no
            // output bytes.
            if (name.startsWith("meta-inf/")
                    && (name.endsWith("manifest.mf")
                    || name.endsWith(".rsa")
                    || name.endsWith(".sf")))
                continue;

            int flags = 0;
            // The descriptor is copied with the data, so the output keeps the input's flag for it.
            if (usesDataDescr) {
                flags |= ZIP_ENTRY_USES_DATA_DESCR;
            }

            // bit 11. Language encoding flag (EFS). If this bit is set,
            // the filename and comment fields for this file must be encoded using UTF-8.
            flags |= 0x0800;

            // Record the offset of the header before writing it.
            long offset = FilterOutputStreamEx.getTotalWritten(outputStream);

            // Copy the Zip Entry.
            // Compute the output header length: 30 + extra + name bytes. A 12-byte name with no
            // extra gives 42.
            int headerSize = ZIP_ENTRY_HEADER_LEN;
            if (entry.getExtra() != null) {
                headerSize += entry.getExtra().length;
            }
            headerSize += entry.getName().getBytes().length;

            // Compute the amount of padding that we need.
            // * no need for padding if we are already aligned (padsize = 0)
            // * otherwise pad the alignment minus what we are already aligned
            long outputStartOfData = offset + headerSize;
            int padsize = 0;
            if (entry.getMethod() == ZipEntry.STORED) {
                // Only stored entries are padded. With alignment 4 and the data at 42 in the output:
                // (4 - 42 % 4) % 4 = 2. When already aligned, (4 - 0) % 4 = 0.
                padsize = (int) ((alignment - outputStartOfData % alignment) % alignment);
            }

            // Create a new entry that defines where to get the data.
            XEntry xEntry = new XEntry(entry, offset, flags, padsize);
            // Recorded before the header is written, so its offset is where that header starts in
            // the output.
            xEntries.add(xEntry);

            // Construct the extra fields if there were any
            byte[] filteredExtra;
            byte[] entryExtra = entry.getExtra();
            if (entryExtra == null) {
                // Padding goes at the end of the extra field, so the central directory can drop it
                // by length alone.
                filteredExtra = new byte[padsize];

                // padding bytes must be zeroes
                Arrays.fill(filteredExtra, (byte) 0);
            } else {
                filteredExtra = new byte[padsize + entryExtra.length];

                System.arraycopy(entryExtra, 0, filteredExtra, 0, entryExtra.length);

                // padding bytes must be zeroes
                Arrays.fill(filteredExtra, entryExtra.length, filteredExtra.length, (byte) 0);
            }
            // Mutates the ZipEntry itself. buildCentralDirectory later reads this padded extra.
            entry.setExtra(filteredExtra);

            // Write the local header.
            outputStream.writeInt(ZipEntry.LOCSIG);

            // Write the version needed.
            outputStream.writeShort(ZIP_ENTRY_VERSION);

            // Write the flags.
            outputStream.writeShort(flags);

            // Write the compression method.
            outputStream.writeShort(entry.getMethod());

            // Convert time.
            int time;
            int date;
            // Same DOS conversion as the central directory, so both records carry identical time
            // and date.
            GregorianCalendar cal = new GregorianCalendar();
            cal.setTime(new Date(entry.getTime()));
            int year = cal.get(Calendar.YEAR);
            if (year < 1980) {
                date = 0x21;
                time = 0;
            } else {
                date = cal.get(Calendar.MONTH) + 1;
                date = (date << 5) | cal.get(Calendar.DATE);
                date = ((cal.get(Calendar.YEAR) - 1980) << 9) | date;

                time = cal.get(Calendar.SECOND) / 2;
                time |= cal.get(Calendar.MINUTE) << 5;
                time |= cal.get(Calendar.HOUR_OF_DAY) << 11;
            }

            // Write the modification time.
            outputStream.writeShort(time);

            // Write the modification date.
            outputStream.writeShort(date);

            // Write the uncompressed crc-32 checksum.
            outputStream.writeInt(entry.getCrc());

            // Write the compressed size.
            outputStream.writeInt(entry.getCompressedSize());

            // Write the uncompressed size.
            outputStream.writeInt(entry.getSize());

            // Write the length of the name.
            outputStream.writeShort(entry.getName().getBytes().length);

            // Write the length of the extra bytes.
            outputStream.writeShort(entry.getExtra().length);

            // Write the name.
            outputStream.write(entry.getName().getBytes());

            // Write the extra field.
            outputStream.write(entry.getExtra(), 0, entry.getExtra().length);

            // Copy the compressed data (and the descriptor, with the descriptor flag).
            if (entrySize > 0) {
                inputRandomAccessFile.seek(startOfData);
                byte[] copyBuffer = new byte[32768];
                long inputOffset = 0;
                while (inputOffset < entrySize) {
                    // min keeps the last read inside the entry. A 70000-byte entry reads 32768,
                    // then 32768, then 4464.
                    int readSize = inputRandomAccessFile.read(copyBuffer,
                            0,
                            (int) Math.min(copyBuffer.length,
                                    entrySize - inputOffset));

                    // End of input stops copying this entry and moves on to the next one.
                    if (readSize < 0) {
                        // we reached the end of the input.
                        break;
                    }
                    outputStream.write(copyBuffer, 0, readSize);
                    inputOffset += readSize;

                    notifyProgress();
                }
            }
        }
    }

    /**
     * Notifies the progress.
     */
    public void notifyProgress() {
        // A zero or unknown input size gives NaN instead of dividing by zero.
        if (0 >= inputFileSize) {
            onProgress(Float.NaN);
            return;
        }

        float progress = Float.NaN;
        // Before openResources there is no stream, so progress stays NaN.
        if (null != outputStream)
            progress = Math.min(100f, FilterOutputStreamEx.getTotalWritten(outputStream)
                    * 100f / inputFileSize);
        onProgress(progress);
    }

    /**
     * No-op hook that subclasses override to receive progress.
     */
    public void onProgress(float progress) {}

    /**
     * Opens input file and output file.
     *
     * @throws IOException if an I/O error occurs
     */
    public void openResources() throws IOException {
        // The input is opened twice: ZipFile for entry metadata, and RandomAccessFile for raw byte
        // copies at computed offsets.
        inputZipFile = new ZipFile(inputFile);
        inputRandomAccessFile = new RandomAccessFile(inputFile, "r");
        // The counter sits above the buffer, so it counts bytes in the order they land in the
        // output.
        outputStream = new FilterOutputStreamEx(
                new BufferedOutputStream(context.getContentResolver().openOutputStream(outputUri)));
    }

    @WorkerThread
    @Override
    public void run() throws RuntimeException {
        try {
            // Order matters: the central directory needs xEntries and the output offset left
            // behind by copyAllEntries.
            openResources();

            if (isInterrupted() || isCancelled())
                return;
            copyAllEntries();

            // A cancel after copying leaves entries on the output but no central directory.
            if (isInterrupted() || isCancelled())
                return;
            buildCentralDirectory();
        } catch (Throwable t) {
            Log.e("APKS#201/7.4.4", t.getMessage(), t);
            // Checked failures are wrapped because run declares only RuntimeException.
            throw new RuntimeException(t);
        } finally {
            try {
                // Closing is attempted after success, cancellation or failure alike.
                closeResources();
            } catch (Throwable t) {
                Log.e("APKS#201/7.4.4", t.getMessage(), t);
                ThrowHelper.throwWrapped(t);
            }
        }
    }
}
