package app.utils;

import static org.junit.Assert.assertEquals;

import android.net.Uri;

import com.android.apksig.util.ReadableDataSink;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/** What is written through the sink reads back from the same uri. */
@RunWith(RobolectricTestRunner.class)
public class OutputUriSinkSourceTest {
	@Rule public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void written_bytes_read_back() throws Exception {
		File file = folder.newFile("out.bin");
		ReadableDataSink sink = OutputUriSinkSource.make(RuntimeEnvironment.getApplication(), Uri.fromFile(file));
		byte[] data = "signed bytes".getBytes(StandardCharsets.US_ASCII);
		sink.consume(data, 0, data.length);

		assertEquals(data.length, sink.size());
		ByteBuffer read = sink.getByteBuffer(7, 5);
		assertEquals("bytes", StandardCharsets.US_ASCII.decode(read).toString());
	}
}
