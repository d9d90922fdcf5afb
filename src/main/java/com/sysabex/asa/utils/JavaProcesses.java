/*
 * Holds one discovered Java process, with a listing id, the OS process id, its java home, a name
 * and its user dir, through plain getters and setters.
 */
package com.sysabex.asa.utils;

public class JavaProcesses implements Comparable<JavaProcesses> {
	//Entries
	private Integer id;
	private long processId;
	private String javaHome;
	private String javaName;
	private String userDir;

	public JavaProcesses(int id, long processId, String javaHome, String javaName, String userDir) {

		this.id = id;
		this.processId = processId;
		this.javaHome = javaHome;
		this.javaName = javaName;
		this.userDir = userDir;
	}

	public JavaProcesses() {

	}

	public long getProcessId() {

		return processId;
	}

	public void setProcessId(long processId) {

		this.processId = processId;
	}

	public String getJavaHome() {

		return javaHome;
	}

	public void setJavaHome(String javaHome) {

		this.javaHome = javaHome;
	}

	public String getJavaName() {

		return javaName;
	}

	public void setJavaName(String javaName) {

		this.javaName = javaName;
	}

	public Integer getId() {

		return id;
	}

	public void setId(Integer id) {

		this.id = id;
	}

	public String getUserDir() {

		return userDir;
	}

	public void setUserDir(String userDir) {

		this.userDir = userDir;
	}

	/**
	 * Orders by listing id only, which is how the process list is sorted; an id left null by the
	 * no-arg constructor makes this throw NullPointerException.
	 */
	@Override
	public int compareTo(JavaProcesses o) {

		return this.getId().compareTo(o.getId());
	}


}
