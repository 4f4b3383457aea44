package standin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

/** Test helper: the cards of stubs/cards copied to a temporary folder, one of them changed. */
public final class CardFiles {

	/** Points standin.cards at the copy; key, value pairs set or (value null) remove keys. */
	public static void use(String card, String... keyValues) throws Exception {
		File dir = Files.createTempDirectory("cards").toFile();
		for (File f : new File("stubs/cards").listFiles()) {
			Files.copy(f.toPath(), new File(dir, f.getName()).toPath());
		}
		File f = new File(dir, card + ".properties");
		Properties p = new Properties();
		try (Reader r = new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8)) {
			p.load(r);
		}
		for (int i = 0; i < keyValues.length; i += 2) {
			if (keyValues[i + 1] == null) {
				p.remove(keyValues[i]);
			} else {
				p.setProperty(keyValues[i], keyValues[i + 1]);
			}
		}
		try (Writer w = new OutputStreamWriter(new FileOutputStream(f), StandardCharsets.UTF_8)) {
			p.store(w, null);
		}
		System.setProperty("standin.cards", dir.getPath());
		SecureElement.reload();
	}

	public static void reset() {
		System.clearProperty("standin.cards");
		SecureElement.reload();
	}
}
