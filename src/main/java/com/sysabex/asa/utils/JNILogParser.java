/*
 * Reads a thread dump and, after the first line starting with "JNI global ref", collects the last
 * space-separated token of up to five following lines. For each token it then prints every stored
 * line before the marker that contains it, together with the lines after it, up to depth lines in
 * all.
 */
package com.sysabex.asa.utils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class JNILogParser {

	public static void main(String[] args) {
		parseCpulines("/Users/demo/Dev/high_cpu.tdump", 8);
	}

	public static void parseCpulines(String filePath, int depth) {

		List<String> extractedValues = new ArrayList<>();
		List<String> lines = new ArrayList<String>();


		try (BufferedReader br = new BufferedReader(new FileReader(filePath))) {

			String line;

			boolean jniFound = false;
			int count = 0;

			System.out.println("High CPU Lines Listed Below");
			System.out.println("-------------------------------");
			while ((line = br.readLine()) != null) {
				if (line.length() > 10) {
					lines.add(line);
				}

				// The line right after the marker is counted and skipped, and counts 2 to 6 print
				// and collect, giving at most five; lines of only spaces split to an empty array
				// and are not counted.
				if (jniFound && count < 6) {

                    String[] parts = line.split(" ");
					if (parts.length > 0) {
						count++;
						if (count == 1)
							continue;

						System.out.println(line);
						extractedValues.add(parts[parts.length - 1]);
					}
				}
				if (line.startsWith("JNI global ref")) {
					jniFound = true;
				}
			}

		} catch (IOException e) {
			e.printStackTrace();
		}

		for (int s = 0; s < extractedValues.size(); s++) {

			System.out.println("---------------------------------------" + extractedValues.get(s));

			for (int i = 0; i < lines.size(); i++) {

				if (lines.get(i).contains("JNI global ref")) {
					break;
				}

                int j = 1;
				if (lines.get(i).contains(extractedValues.get(s))) {
					// Printing also stops right after a line containing CMS, GC Threads, VM or G1
					// Con.
					while (j <= depth && !lines.get(i).contains("JNI global ref")) {
                        String logMessage = lines.get(i++);
						System.out.println(logMessage);
						j++;

						if (logMessage.contains("CMS") || logMessage.contains("GC Threads") || logMessage.contains("VM") || logMessage.contains("G1 Con")) {
							break;
						}

					}
					// Steps i back so the for-loop increment lands on the first line not yet
					// printed.
					if (j > 1)
						i--;
				}

			}
		}
	}

}
