/*
 * Summarizes a tab-separated access log into rows of key, average, total and count of one numeric
 * field, keyed by hour or, in dak mode, by hour and minute. Both methods make the same single
 * pass, printing a row whenever the key changes and once more after the loop. printAccessLogs gets
 * the default log path from a process and wraps any failure in RuntimeException; analyze takes
 * file and mode from an array and only prints the stack trace.
 */
package com.sysabex.asa.utils;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public class Analyze {

	/**
	 * A null filenameExternal selects <userDir>/servers/<name>/logs/access.log. Dak mode is chosen
	 * when the mode merely contains "dak", while analyze needs it to equal "dak".
	 */
	public static void printAccessLogs(JavaProcesses process, String dakOrHour, String filenameExternal) throws FileNotFoundException, IOException {

		String filename = "";

		if (filenameExternal == null) {
			filename = process.getUserDir() + "/servers/" + process.getJavaName() + "/logs/access.log";
		} else {
			filename = filenameExternal;
		}

		System.out.println(filename);
		try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(filename), StandardCharsets.UTF_8))) {
			String line;

			Float sumOfHour = 0f;
			int stepCountInHour = 0;
			int hour = -1;

			while ((line = br.readLine()) != null) {
				// process the line.
				if (line.split("\\.").length >= 3) {
					// Only lines with at least two dots get here; the third tab field is a
					// colon-separated time, so "14:05:33" gives key 1405 in dak mode and 14
					// otherwise, and the seventh field is the value summed.
					String[] strArr = line.split("\t");
					String[] inner = strArr[2].split(":");

					int currentHour = 0;
					if (dakOrHour.contains("dak")) {
						// groups by hour and minute together
						currentHour = Integer.parseInt(inner[0] + inner[1]);
					} else {
						currentHour = Integer.parseInt(strArr[2].split(":")[0]);
					}

					// Keys are compared with the previous record only, so a key that reappears
					// later starts a new row; keys 10,10,11 with values 2,4,1 print "10 3.0 6.0 2"
					// here and "11 1.0 1.0 1" after the loop.
					if (hour != currentHour) {
						if (hour == -1) {
							System.out.println("Hour\tAverageResp\tTotalTimeSpent\tTotalReq");
						}

						if (hour != -1) {
							System.out.println(hour + "\t" + (sumOfHour.floatValue() / stepCountInHour) + "\t" + sumOfHour + "\t" + stepCountInHour);
						}

						stepCountInHour = 0;
						sumOfHour = 0f;
					}
					sumOfHour += Float.parseFloat(strArr[6]);
					stepCountInHour++;

					if (dakOrHour.contains("dak")) {
						hour = Integer.parseInt(inner[0] + inner[1]);
					} else {
						hour = Integer.parseInt(strArr[2].split(":")[0]);
					}
				}
			}
			// Flushes the last group; with no matching lines this prints -1, NaN (0f/0), 0.0 and
			// 0, and no header.
			System.out.println(hour + "\t" + (sumOfHour.floatValue() / stepCountInHour) + "\t" + sumOfHour + "\t" + stepCountInHour);

		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static void analyze(String[] args) throws IOException {

		String fileName = args[0];

		try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(fileName), StandardCharsets.UTF_8))) {
			String line;

			Float sumOfHour = 0f;
			int stepCountInHour = 0;
			int hour = -1;

			while ((line = br.readLine()) != null) {
				// process the line.
				if (line.split("\\.").length >= 3) {
					String[] strArr = line.split("\t");
					String[] inner = strArr[2].split(":");

					int currentHour = 0;
					if (args[1].equals("dak")) {
						// groups by hour and minute together
						currentHour = Integer.parseInt(inner[0] + inner[1]);
					} else {
						currentHour = Integer.parseInt(strArr[2].split(":")[0]);
					}

					if (hour != currentHour) {
						if (hour == -1) {
							System.out.println("Hour\tAverageResp\tTotalTimeSpent\tTotalReq");
						}

						if (hour != -1) {
							System.out.println(hour + "\t" + (sumOfHour.floatValue() / stepCountInHour) + "\t" + sumOfHour + "\t" + stepCountInHour);
						}

						stepCountInHour = 0;
						sumOfHour = 0f;
					}
					sumOfHour += Float.parseFloat(strArr[6]);
					stepCountInHour++;

					if (args[1].equals("dak")) {
						hour = Integer.parseInt(inner[0] + inner[1]);
					} else {
						hour = Integer.parseInt(strArr[2].split(":")[0]);
					}
				}
			}
			System.out.println(hour + "\t" + (sumOfHour.floatValue() / stepCountInHour) + "\t" + sumOfHour + "\t" + stepCountInHour);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
