/*
 * Starts a Target JVM through an absolute java path with the name ManagedServer1, then drives the
 * getps tool with MainTest.run. The session sends an unknown id 9, a bare CPU, p and a commandline
 * request, and the test checks the error line, two listing layouts and the target's JVM arguments.
 */
package com.sysabex.asa;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GetpsTest {

	@Test
	void listsTheWebLogicServerAndAnswersOnIt(@TempDir Path domain, @TempDir Path home) throws Exception {
		String javaHome = System.getProperty("java.home");
		Process target = MainTest.startTarget(domain, javaHome + "/bin/java", "ManagedServer1");
		try {
			String pid = MainTest.pidOf(target);
			String out = MainTest.run("com.sysabex.asa.utils.getps", home, pid, "9 JFR", "CPU", "p", "<id> commandline");
			assertTrue(out.contains("HATALI yada desteklenmiyor!!! id 9\n"), out);
			// Both this layout and the one below carry pid, java home, server name and working
			// directory, with different runs of tabs between them, and both must appear in the
			// output.
			assertTrue(out.contains("\t" + pid + "\t" + javaHome + "\t\tManagedServer1\t\t" + domain + "\t\t\n"), out);
			assertTrue(out.contains("weblogic name"), out);
			assertTrue(out.contains("\t" + pid + "\t\t" + javaHome + "\t\tManagedServer1\t" + domain + "\n"), out);
			assertTrue(out.contains("-Dweblogic.Name=ManagedServer1"), out);
		} finally {
			target.destroyForcibly();
		}
	}
}
