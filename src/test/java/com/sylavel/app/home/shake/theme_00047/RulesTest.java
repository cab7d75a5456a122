/*
 * Calls ParseXml and MFileUtils directly on files in a JUnit TemporaryFolder, which is emptied
 * after each test. write() makes a UTF-8 file from a string and returns it, so a test can pass its
 * path to the parser.
 */
package com.sylavel.app.home.shake.theme_00047;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Rules under the install that the shipped zip does not reach. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File write(String name, String text) throws Exception {
		File f = tmp.newFile(name);
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	@Test
	public void parseXmlMissingMidAndMalformedFile() throws Exception {
		ConfigXml noMid = new ParseXml().readConfigXml(write("nomid.xml", "<config><category>ico</category></config>").getPath());
		assertEquals("ico", noMid.getCategory());
		// A config with no mid reads back an empty string, not null.
		assertEquals("", noMid.getMid());

		// The category tag is never closed, so the document is not well formed.
		String broken = write("broken.xml", "<config><category>bg</config>").getPath();
		ConfigXml empty = new ParseXml().readConfigXml(broken);
		// readConfigXml swallows the parse error and returns an object with nothing set, while
		// parseConfigXml on the same file throws.
		assertNull(empty.getCategory());
		try {
			new ParseXml().parseConfigXml(new ConfigXml(), broken);
			fail();
		} catch (ShakeThemeException e) {
			assertEquals("ParseXml SAXException", e.getMessage());
		}
	}

	@Test
	public void copyDirOverwritesAndFailsOnMissingSource() throws Exception {
		File source = tmp.newFolder("source", "img");
		Files.write(new File(source, "a.png").toPath(), new byte[] {2});
		File target = new File(tmp.getRoot(), "target");
		new File(target, "img").mkdirs();
		// The target's two-byte file must end as the one-byte source, showing that the copy
		// truncates rather than writing over the start.
		Files.write(new File(target, "img/a.png").toPath(), new byte[] {1, 1});

		new MFileUtils().copyDir(source.getParentFile(), target);
		assertArrayEquals(new byte[] {2}, Files.readAllBytes(new File(target, "img/a.png").toPath()));

		try {
			// A missing source lists as null, so "cannot list" is thrown before any target folder
			// is made.
			new MFileUtils().copyDir(new File(tmp.getRoot(), "missing"), target);
			fail();
		} catch (ShakeThemeException e) {
			assertTrue(e.getMessage().startsWith("COPY Exception"));
		}
	}
}
