/*
 * A shared Target JVM named AdminServer is started once before all tests, in a static temp domain
 * folder, and is killed after them. Each test gets its own home folder. run launches a tool class
 * from target/classes with user.home set to that home and polls its output file until a row
 * carries the wanted pid. It then types the commands, with <id> replaced by that row's first
 * field, and ends with q. Tests check the returned text and the files the tool left in home.
 */
package com.sysabex.asa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MainTest {

	/**
	 * Static, so all tests share one folder; it is the AdminServer target's working directory,
	 * which is why listings show it as the last column.
	 */
	@TempDir
	static Path domain;
	static Process target;
	static String pid;

	/**
	 * A fresh folder per test, so dumps, recordings and javaps_history.log from one test never
	 * show up in another.
	 */
	@TempDir
	Path home;

	@BeforeAll
	static void startTarget() throws IOException {
		target = startTarget(domain, "java", "AdminServer");
		pid = pidOf(target);
	}

	@AfterAll
	static void stopTarget() {
		target.destroyForcibly();
	}

	/**
	 * The java command is taken as given, so rows can show either plain java or an absolute path.
	 * The relative target/test-classes path resolves against the test's working directory.
	 */
	static Process startTarget(Path dir, String java, String name) throws IOException {
		return new ProcessBuilder(java, "-Dweblogic.Name=" + name, "-cp", new File("target/test-classes").getAbsolutePath(), "com.sysabex.asa.Target")
				.directory(dir.toFile()).start();
	}

	// a target prints its pid as its first line
	static String pidOf(Process target) throws IOException {
		// Blocks until the target prints its first line, so the pid is known only once the JVM is
		// up.
		return new BufferedReader(new InputStreamReader(target.getInputStream())).readLine();
	}

	// runs the tool as a user does: waits for the target's row, types the commands with its id, then q
	static String run(String mainClass, Path home, String pid, String... commands) throws Exception {
		File out = home.resolve("out.txt").toFile();
		// Output and merged stderr go to a file rather than a pipe, so polling can reread
		// everything printed so far without consuming it.
		Process tool = new ProcessBuilder("java", "-Duser.home=" + home, "-cp", new File("target/classes").getAbsolutePath(), mainClass)
				.directory(home.toFile()).redirectErrorStream(true).redirectOutput(out).start();
		try {
			String id = null;
			// Up to 600 polls at 100 ms, about one minute, stopping as soon as idOf finds the row.
			for (int i = 0; id == null && i < 600; i++) {
				Thread.sleep(100);
				id = idOf(read(out.toPath()), pid);
			}
			assertNotNull(id, read(out.toPath()));
			Writer in = new OutputStreamWriter(tool.getOutputStream(), StandardCharsets.UTF_8);
			for (String command : commands) {
				// Every <id> in a command is replaced, so "<id> CPU 4" becomes for example "3 CPU
				// 4".
				in.write(command.replace("<id>", id) + "\n");
			}
			// q ends the session; closing stdin afterwards lets waitFor see the tool exit within
			// two minutes.
			in.write("q\n");
			in.close();
			assertTrue(tool.waitFor(2, TimeUnit.MINUTES), read(out.toPath()));
			return read(out.toPath());
		} finally {
			tool.destroyForcibly();
		}
	}

	/**
	 * Scans rows in order and returns the first field of the first row whose second field equals
	 * the pid. For example, row "3\t4242\tjava" with pid 4242 gives "3". Rows with fewer than two
	 * fields are skipped, and null means no row matched yet.
	 */
	static String idOf(String listing, String pid) {
		for (String row : listing.split("\n")) {
			String[] fields = row.split("\t");
			if (fields.length > 1 && fields[1].equals(pid)) {
				return fields[0];
			}
		}
		return null;
	}

	static String read(Path file) throws IOException {
		return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
	}

	static int count(String text, String part) {
		// The limit -1 keeps trailing empty pieces, so the count is pieces minus one. For example,
		// "a,b," with part "," splits into a, b and an empty piece, giving 2. Pattern.quote makes
		// the part literal.
		return text.split(Pattern.quote(part), -1).length - 1;
	}

	String javaps(String... commands) throws Exception {
		return run("com.sysabex.asa.Main", home, pid, commands);
	}

	@Test
	void listsTheTargetsByTheirJavaCommandAndPassesOverOtherPrograms() throws Exception {
		String javaCommand = System.getProperty("java.home") + "/bin/java";
		Process byPath = startTarget(home, javaCommand, "ManagedServer1");
		// A non-Java process whose command line still contains the word java. It waits on read
		// until it is killed.
		Process shell = new ProcessBuilder("sh", "-c", "read line; : java").start();
		try {
			String pidByPath = pidOf(byPath);
			String out = run("com.sysabex.asa.Main", home, pidByPath, "<id> commandline");
			assertTrue(out.contains("\t" + pid + "\tjava\tAdminServer\t" + domain + "\n"), out);
			assertTrue(out.contains("\t" + pidByPath + "\t" + javaCommand + "\tManagedServer1\t" + home + "\n"), out);
			assertTrue(out.contains("-Dweblogic.Name=ManagedServer1"), out);
		} finally {
			byPath.destroyForcibly();
			shell.destroyForcibly();
		}
	}

	@Test
	void anUnknownIdAndTheBareCpuCommandLeaveTheToolRunning() throws Exception {
		// 99 matches no row and CPU carries no id; the later commandline answer shows the tool
		// kept running after both.
		String out = javaps("99 TD", "CPU", "<id> commandline");
		assertTrue(out.contains("HATALI yada desteklenmiyor!!! id 99\n"), out);
		assertFalse(out.contains("For input string"), out);
		assertTrue(out.contains("-Dweblogic.Name=AdminServer"), out);
	}

	@Test
	void helpAndListPrintTheCommandsAndTheProcessesAgain() throws Exception {
		String out = javaps("help", "l");
		// The command list line must appear exactly three times over the whole session.
		assertEquals(3, count(out, "> ThreadDump       : <id> TD"));
		assertTrue(out.contains("\t" + pid + "\t\t\tjava\t\t\tAdminServer\t\t\t" + domain + "\n"), out);
	}

	@Test
	void threadDumpsGoToOneFileInTheHomeFolder() throws Exception {
		String out = javaps("<id> TD 10 2");
		assertTrue(out.contains("Getting Thread Dump. Loop # 2/2"), out);
		// Two loops yielding one file with two busy-spinner entries means both dumps are written
		// into the same file.
		File[] dumps = home.toFile().listFiles((dir, name) -> name.startsWith("AdminServer_") && name.endsWith(".tdump"));
		assertEquals(1, dumps.length);
		assertEquals(2, count(read(dumps[0].toPath()), "\"busy-spinner\""));
	}

	@Test
	void threadDumpsOfAJarAreNamedAfterTheJarFile() throws Exception {
		Path jar = home.resolve("app.jar");
		// Builds a jar with Target as its entry point; waitFor makes sure the jar exists before it
		// is launched.
		new ProcessBuilder("jar", "cfe", jar.toString(), "com.sysabex.asa.Target", "-C", "target/test-classes", "com/sysabex/asa/Target.class").start().waitFor();
		Process app = new ProcessBuilder("java", "-jar", jar.toString()).start();
		try {
			run("com.sysabex.asa.Main", home, pidOf(app), "<id> TD 10 1");
			assertEquals(1, home.toFile().list((dir, name) -> name.startsWith("app.jar_") && name.endsWith(".tdump")).length);
		} finally {
			app.destroyForcibly();
		}
	}

	@Test
	void jstatForOneAndForAll() throws Exception {
		// answers[0] is what precedes the first prompt, answers[1] the reply to "<id> jstat" and
		// answers[2] the reply to the bare jstat. Every ### heading in the bare jstat reply must
		// be matched by one CCS header.
		String[] answers = javaps("<id> jstat", "jstat").split("Enter command : ");
		assertEquals(4, answers[1].trim().split("\n").length, answers[1]);
		assertTrue(answers[2].contains("### AdminServer\n"), answers[2]);
		assertEquals(count(answers[2], "### "), count(answers[2], " CCS "), answers[2]);
	}

	@Test
	void commandLineShowsTheJvmArguments() throws Exception {
		assertTrue(javaps("<id> commandline").contains("-Dweblogic.Name=AdminServer"));
	}

	@Test
	void histogramIsFilteredByClassName() throws Exception {
		String out = javaps("<id> hist Target");
		assertTrue(out.contains("com.sysabex.asa.Target"), out);
		assertFalse(out.contains("java.lang.String"), out);
	}

	@Test
	void propsIsFilteredByName() throws Exception {
		String out = javaps("<id> Props weblogic.Name");
		assertTrue(out.contains("weblogic.Name=AdminServer"), out);
		assertFalse(out.contains("java.version"), out);
	}

	@Test
	void heapDumpIsWrittenToTheGivenFile() throws Exception {
		Path heap = home.resolve("heap.hprof");
		javaps("<id> GC " + heap);
		assertTrue(Files.size(heap) > 0);
	}

	@Test
	void flightRecordingStartsIntoTheHomeFolder() throws Exception {
		String out = javaps("<id> JFR 1");
		assertTrue(out.contains("Started recording"), out);
		// The recording path is expected to start with the home folder and the target's pid
		// followed by an underscore.
		assertTrue(out.contains(home + "/" + pid + "_"), out);
	}

	@Test
	void swapOfOneProcess() throws Exception {
		assertTrue(javaps("<id> swap").contains("VmSwap:"));
	}

	@Test
	void osCommandsRunAndOnlyTheSuccessfulOnesAreLogged() throws Exception {
		// The failing ls sits between two working commands, so the last echo proves a failure does
		// not stop the session.
		String out = javaps("!echo os-command-ran", "!ls /no/such/dir", "!echo after-a-failure");
		assertTrue(out.contains("os-command-ran"), out);
		assertTrue(out.contains("ls /no/such/dir\nHATALI yada desteklenmiyor!!!"), out);
		assertTrue(out.contains("after-a-failure\n"), out);
		String history = read(home.resolve("javaps_history.log"));
		assertTrue(history.contains("echo os-command-ran\nos-command-ran\n"), history);
		assertFalse(history.contains("/no/such/dir"), history);
	}

	@Test
	void accessLogIsSummedPerHourFromTheServersDefaultLog() throws Exception {
		Path logs = Files.createDirectories(domain.resolve("servers/AdminServer/logs"));
		// Hour 10 has 0.5 + 1.5 + 2.5 = 4.5 over 3 requests, averaging 1.5. Hour 11 has 3.0 + 1.0
		// = 4.0 over 2, averaging 2.0.
		Files.write(logs.resolve("access.log"), String.join("\n",
				"10.0.0.1\t2026-12-11\t10:00:01\tGET\t/a\t200\t0.5",
				"10.0.0.1\t2026-12-11\t10:20:01\tGET\t/a\t200\t1.5",
				"10.0.0.1\t2026-12-11\t10:40:01\tGET\t/a\t200\t2.5",
				"10.0.0.1\t2026-12-11\t11:00:01\tGET\t/a\t200\t3.0",
				"10.0.0.1\t2026-12-11\t11:10:01\tGET\t/a\t200\t1.0").getBytes(StandardCharsets.UTF_8));
		String out = javaps("<id> access");
		assertTrue(out.contains("\n10\t1.5\t4.5\t3\n11\t2.0\t4.0\t2\n"), out);
	}

	@Test
	void highCpuShowsTheBusyThreadsStackFromAFreshDump() throws Exception {
		// Two CPU runs but only one Full thread dump in the file, so the second run replaces the
		// file instead of appending to it.
		String out = javaps("<id> CPU 4", "<id> CPU 4");
		String dump = read(home.resolve("high_cpu_" + pid + ".tdump"));
		assertEquals(1, count(dump, "Full thread dump"));
		Matcher nid = Pattern.compile("\"busy-spinner\".* nid=0x(\\w+)").matcher(dump);
		assertTrue(nid.find(), dump);
		// The busy thread's section starts after 39 dashes followed by its hex nid and ends at the
		// next dash run or prompt.
		String stack = out.split("-{39}" + nid.group(1) + "\n")[1].split("-{39}|Enter command")[0];
		assertTrue(stack.contains("\"busy-spinner\""), out);
		assertTrue(stack.contains("\tat com.sysabex.asa.Target.run"), out);
	}
}
