/*
 * Calls Analyze.analyze and JNILogParser.parseCpulines directly inside the test JVM, on files
 * written to a per-test temp folder. printed captures what each call writes to System.out so the
 * text can be checked.
 */
package com.sysabex.asa.utils;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UtilsTest {

	@TempDir
	Path dir;

	interface Call {
		void run() throws Exception;
	}

	/**
	 * Swaps System.out for a UTF-8 buffer and restores the original in finally, even when the call
	 * throws.
	 */
	static String printed(Call call) throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bytes, true, "UTF-8"));
		try {
			call.run();
		} finally {
			System.setOut(out);
		}
		return bytes.toString("UTF-8");
	}

	Path write(String name, String... lines) throws Exception {
		return Files.write(dir.resolve(name), String.join("\n", lines).getBytes(StandardCharsets.UTF_8));
	}

	@Test
	void accessLogIsGroupedByHourOrMinuteAndHeadersAreSkipped() throws Exception {
		// Assuming the #Fields line is skipped, by hour 10 sums to 0.5 + 1.5 + 2.5 = 4.5 over 3
		// and 11 has 3.0 alone. With dak, keys join hour and minute, so 1000 sums 0.5 + 1.5 = 2.0
		// over 2, averaging 1.0.
		String log = write("access.log", "#Fields: date time",
				"10.0.0.1\t2026-12-11\t10:00:01\tGET\t/a\t200\t0.5",
				"10.0.0.1\t2026-12-11\t10:00:31\tGET\t/a\t200\t1.5",
				"10.0.0.1\t2026-12-11\t10:40:01\tGET\t/a\t200\t2.5",
				"10.0.0.1\t2026-12-11\t11:00:01\tGET\t/a\t200\t3.0").toString();
		String hour = printed(() -> Analyze.analyze(new String[] { log, "hour" }));
		assertTrue(hour.endsWith("Hour\tAverageResp\tTotalTimeSpent\tTotalReq\n10\t1.5\t4.5\t3\n11\t3.0\t3.0\t1\n"), hour);
		String minute = printed(() -> Analyze.analyze(new String[] { log, "dak" }));
		assertTrue(minute.endsWith("TotalReq\n1000\t1.0\t2.0\t2\n1040\t2.5\t2.5\t1\n1100\t3.0\t3.0\t1\n"), minute);
	}

	@Test
	void busiestThreadsAndTheirStacksAreFoundAfterTheJdk8AndTheJdk9Marker() throws Exception {
		// Runs the same dump once with each marker line; the CPU lines follow the marker, and both
		// forms must parse alike.
		for (String marker : new String[] { "JNI global references: 12", "JNI global refs: 12, weak refs: 0" }) {
			Path dump = write("high_cpu.tdump",
					"\"busy\" #9 prio=5 os_prio=0 tid=0x00007f0000001000 nid=0x1f4 runnable  [0x00007f0000000000]",
					"   java.lang.Thread.State: RUNNABLE",
					"\tat demo.Busy.spin(Busy.java:5)",
					"",
					"\"idle\" #10 prio=5 os_prio=0 tid=0x00007f0000002000 nid=0x1f5 waiting on condition",
					"   java.lang.Thread.State: TIMED_WAITING (sleeping)",
					"",
					"\"VM Periodic Task Thread\" os_prio=0 tid=0x00007f0000003000 nid=0x1f6 waiting on condition",
					"",
					marker,
					"",
					"99.00 400 500 1f4 ",
					"1.00 400 501 1f5 ",
					"0.50 400 502 1f6 ");
			// With 2, only the first two CPU lines are echoed, yet sections still appear for 1f5
			// and 1f6. The busy section holds only its header and state line, never the at line.
			String out = printed(() -> JNILogParser.parseCpulines(dump.toString(), 2));
			assertTrue(out.contains("-----\n99.00 400 500 1f4 \n1.00 400 501 1f5 \n"), out);
			assertTrue(out.contains("-1f4\n\"busy\" #9 prio=5 os_prio=0 tid=0x00007f0000001000 nid=0x1f4 runnable  [0x00007f0000000000]\n"
					+ "   java.lang.Thread.State: RUNNABLE\n-"), out);
			assertTrue(out.contains("-1f5\n\"idle\""), out);
			assertFalse(out.contains("demo.Busy.spin"), out);
			assertTrue(out.endsWith("-1f6\n\"VM Periodic Task Thread\" os_prio=0 tid=0x00007f0000003000 nid=0x1f6 waiting on condition\n"), out);
			// With 0, the call must end within five seconds, and the output must end with the 1f6
			// separator and header and nothing after.
			String headersOnly = printed(() -> assertTimeoutPreemptively(Duration.ofSeconds(5), () -> JNILogParser.parseCpulines(dump.toString(), 0)));
			assertTrue(headersOnly.endsWith("-1f5\n---------------------------------------1f6\n"), headersOnly);
		}
	}
}
