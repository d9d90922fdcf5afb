package com.sysabex.asa;

import java.lang.management.ManagementFactory;

// The JVM that the tests look at: prints its pid, keeps one thread busy and sleeps in main.
public class Target implements Runnable {

	public static void main(String[] args) throws InterruptedException {
		// The runtime name has the form pid@host, so the part before @ is the pid.
		System.out.println(ManagementFactory.getRuntimeMXBean().getName().split("@")[0]);
		Thread busy = new Thread(new Target(), "busy-spinner");
		// Daemon, so the JVM exits once main's 10 minute sleep ends.
		busy.setDaemon(true);
		busy.start();
		Thread.sleep(600000);
	}

	@Override
	public void run() {
		long spins = 0;
		while (true) {
			spins++;
		}
	}
}
