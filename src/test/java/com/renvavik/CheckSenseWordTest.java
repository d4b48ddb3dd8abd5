/*
 * Tests CheckSenseWord's word matching, its resource scan, the loading of its word library and its
 * command-line entry point. The class keeps its findings and its loaded words in two static lists,
 * so every test starts by emptying them. Direct calls to run or to loadSensitiveWord fill those
 * lists, and the tests then read them back.
 */
package com.renvavik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CheckSenseWordTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The static lists outlive a test within one JVM, so leftover words or findings would leak
	 * into the next test without this clearing.
	 */
	@Before
	public void clearLists() {
		CheckSenseWord.sensWord.clear();
		CheckSenseWord.senseWordLib.clear();
	}

	private File write(String path, byte[] content) throws Exception {
		File file = new File(tmp.getRoot(), path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), content);
		return file;
	}

	private File write(String path, String content) throws Exception {
		return write(path, content.getBytes("UTF-8"));
	}

	/**
	 * Starts main in a separate JVM with the same classpath, so its exit code can be checked
	 * without ending the test run. It returns the trimmed stdout and the exit code as text.
	 */
	private String[] runMain(String lib, String dir) throws Exception {
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), CheckSenseWord.class.getName(), lib, dir)
				.redirectError(ProcessBuilder.Redirect.INHERIT).start();
		// All of stdout is read before waitFor, so a full output pipe cannot stall the child;
		// stderr is inherited, so it needs no reading.
		String out = new String(p.getInputStream().readAllBytes(), "UTF-8");
		return new String[] { out.trim(), String.valueOf(p.waitFor()) };
	}

	@Test
	public void mainPrintsFindingsAndChecksItsArguments() throws Exception {
		File lib = write("lib.txt", "bad\nugly\n");
		write("app/res/values/strings.xml", "<resources><string>so bad</string><string>Ugly!</string></resources>");
		String res = new File(tmp.getRoot(), "app/res").getPath();
		assertEquals(Arrays.asList("[[bad]in[res/values/strings.xml], [ugly]in[res/values/strings.xml]]", "0"),
				Arrays.asList(runMain(lib.getPath(), res)));
		// A file given as the directory gives "not dir" and exit code 1, and a library path that
		// does not exist gives "lib not found" and exit code 2.
		assertEquals(Arrays.asList("not dir", "1"), Arrays.asList(runMain(lib.getPath(), lib.getPath())));
		assertEquals(Arrays.asList("lib not found", "2"), Arrays.asList(runMain(lib.getPath() + "x", res)));
	}

	@Test
	public void checkTextHasWordFindsAFreeStandingWord() {
		assertTrue(CheckSenseWord.checkTextHasWord("so bad!", "BAD"));
	}

	@Test
	public void onlyAsciiLettersGlue() {
		assertFalse(CheckSenseWord.checkTextHasWord("badly", "bad"));
		assertFalse(CheckSenseWord.checkTextHasWord("abad", "bad"));
		assertTrue(CheckSenseWord.checkTextHasWord("2bad2", "bad"));
		assertTrue(CheckSenseWord.checkTextHasWord("a#tag", "#tag"));
		assertTrue(CheckSenseWord.checkTextHasWord("go!now", "go!"));
		// A glued first occurrence does not stop the search; the later free-standing "bad" still
		// matches.
		assertTrue(CheckSenseWord.checkTextHasWord("badly bad", "bad"));
	}

	@Test
	public void scanTakesValuesFoldersAndDirectChildrenOnly() throws Exception {
		CheckSenseWord.senseWordLib.add("bad");
		write("res/values/a.xml", "<resources><string>bad</string><g><item>bad</item></g></resources>");
		write("res/Val/b.xml", "<resources><string>bad</string></resources>");
		write("res/Val/empty.xml", "");
		// The empty file must add no parse error, while the unclosed file must add exactly one
		// "DocumentException:" line to stderr.
		write("res/values/broken.xml", "<resources><string>bad</string>");
		write("res/values-en/c.xml", "<resources><string>bad</string></resources>");
		write("res/drawable/d.xml", "<resources><string>bad</string></resources>");
		PrintStream err = System.err;
		ByteArrayOutputStream errBytes = new ByteArrayOutputStream();
		System.setErr(new PrintStream(errBytes, true));
		try {
			CheckSenseWord.run(new File(tmp.getRoot(), "res"));
		} finally {
			System.setErr(err);
		}
		assertEquals(new HashSet<>(Arrays.asList("[bad]in[res/values/a.xml]", "[bad]in[res/Val/b.xml]")),
				new HashSet<>(CheckSenseWord.sensWord));
		// a.xml holds "bad" twice but adds only one finding.
		assertEquals(2, CheckSenseWord.sensWord.size());
		assertEquals(1, errBytes.toString().split("DocumentException:", -1).length - 1);
		File other = write("app/values/e.xml", "<resources><string>bad</string></resources>");
		// The lists are not cleared here, so this checks that the new finding is added. The full
		// path is expected for a root that is not named res.
		CheckSenseWord.run(other.getParentFile().getParentFile());
		assertTrue(CheckSenseWord.sensWord.contains("[bad]in[" + other.getPath() + "]"));
	}

	@Test
	public void libraryIsReadAsGbkTrimmedWithoutBlanks() throws Exception {
		// Written as GBK bytes and expected back as the same text. This shows the file is decoded
		// as GBK, each line is trimmed, and empty or whitespace-only lines are dropped.
		File lib = write("lib.txt", " \u654f\u611f \n\n \n\tbad\n".getBytes("GBK"));
		CheckSenseWord.loadSensitiveWord(lib.getPath());
		assertEquals(Arrays.asList("\u654f\u611f", "bad"), CheckSenseWord.senseWordLib);
	}
}
