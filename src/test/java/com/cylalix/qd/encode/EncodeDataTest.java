/*
 * Checks EncodeData.readResFileData against a temporary file. A 60000-byte file yields only its
 * last KEY_LENGTH bytes, a 1000-byte file yields all of its bytes, and a missing path yields null.
 * Robolectric runs it.
 */
package com.cylalix.qd.encode;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EncodeDataTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void readResFileDataReadsTheTail() throws Exception {
		byte[] data = new byte[60000];
		// Seed 1 gives the same bytes on every run, so a failure reproduces.
		new Random(1).nextBytes(data);
		File f = tmp.newFile();
		Files.write(f.toPath(), data);
		EncodeData.resFilePath = f.getPath();
		assertArrayEquals(Arrays.copyOfRange(data, 60000 - EncodeData.KEY_LENGTH, 60000), EncodeData.readResFileData());
		// Same path, new content: the second result shows the file is read again on each call, not
		// cached.
		Files.write(f.toPath(), Arrays.copyOf(data, 1000));
		assertArrayEquals(Arrays.copyOf(data, 1000), EncodeData.readResFileData());
		// A nonexistent file gives null rather than an exception.
		EncodeData.resFilePath = f.getPath() + ".missing";
		assertNull(EncodeData.readResFileData());
	}
}
