/*
 * Finds running JVMs by piping ps output through bash, fills in each one's name and working
 * directory with jps and jcmd, prints the table and then runs an interactive console whose
 * commands call JDK tools against a chosen entry. main fills the shared static lstProcess, and
 * chooseActionStep, listProcesses and findjavaprocessById read it afterwards. The user picks a
 * process by the small sequential id given during discovery. Shell commands run through
 * runProcess, which prints their output and appends each successful command and its output to a
 * history file in the home directory. jdkTool finds each tool beside the java binary the process
 * was started from.
 */
package com.sysabex.asa;

import com.sysabex.asa.utils.Analyze;
import com.sysabex.asa.utils.JNILogParser;
import com.sysabex.asa.utils.JavaProcesses;
import com.sysabex.asa.utils.getps;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

public class Main {

	/**
	 * Filled once by main and read by every command afterwards; it is put in order with
	 * Collections.sort, using the ordering JavaProcesses defines, before each listing.
	 */
	public static ArrayList<JavaProcesses> lstProcess = new ArrayList<>();


	public static File file = new File(System.getProperty("user.home") + "/javaps_history.log");
	/**
	 * Shared append stream for the history file; it stays null if the static block could not open
	 * the file.
	 */
	public static FileOutputStream fos = null;


	public static String javaFamily="Sun";

	// history log of every successfully executed command, opened in append mode
	static {
		try {
			fos = new FileOutputStream(file ,true);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Builds the process table and prints it, then hands over to the interactive loop, but only if
	 * the ps pipeline exits with 0.
	 */
	public static void main(String[] args) {
		ProcessBuilder builder = new ProcessBuilder();
		int id = 0;

		// awk keeps only lines whose eighth ps -ef field (the command's first word) ends in java
		// and prints "pid|command", e.g. "4321|/opt/jdk/bin/java"; the grep -v steps drop the
		// pipeline's own helper processes.
		builder.command("bash", "-c", "ps -ef | grep java | awk '$8 ~ /java$/ {print $2 \"|\" $8 }' | grep -v grep | grep -v javaps | grep -v bash");

		try {
			Process process = builder.start();
			StringBuilder output = new StringBuilder();
			BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));

			String line;
			System.out.println("id \tprocessId\t          java home                          javaproc name                   userdir of jvm");		      
			System.out.println("###\t#########\t################################         #####################      #############################");

			while ((line = reader.readLine()) != null) {
				// The id is raised before the jps check and taken back only when jps misses the
				// pid; a process skipped later for a missing user.dir keeps its id, so the shown
				// numbering can have gaps.
				id++;
				// The pipe is escaped because split takes a regex, where a bare | means
				// alternation.
				String procIdAndJavaHomes[] = line.split("\\|");
				JavaProcesses javaprocess = new JavaProcesses();
				javaprocess.setId(id);
				javaprocess.setProcessId(Integer.parseInt(procIdAndJavaHomes[0]));

				javaprocess.setJavaHome(procIdAndJavaHomes[1]);

				ProcessBuilder builderJps = new ProcessBuilder();
				// grep -w matches the pid only as a whole word, so pid 123 does not pick up a line
				// for 1234.
				builderJps.command("bash", "-c", 
						jdkTool(javaprocess, "jps")+
						" -l | grep -w " + javaprocess.getProcessId());

				Process processJps = builderJps.start();
				BufferedReader readerJps = new BufferedReader(new InputStreamReader(processJps.getInputStream()));
				String javaName = readerJps.readLine();

				if (javaName == null) {
					id--;

					continue;
				}

				// jps -l prints "pid name", so the second token is the main class or jar, e.g.
				// "4321 org.example.App" gives "org.example.App".
				javaprocess.setJavaName(javaName.split(" ")[1]);

				//			jcmd 9138 VM.system_properties | grep weblogic.Name				
				String commandToRun = jdkTool(javaprocess, "jcmd") +
						" " + javaprocess.getProcessId() + " VM.system_properties | grep weblogic.Name";
				// The outer builder is reused; the ps process started from it earlier is not
				// affected by changing its command.
				builder.command("bash", "-c", commandToRun);
				processJps = builder.start();
				BufferedReader weblogicName = new BufferedReader(new InputStreamReader(processJps.getInputStream()));
				String entry = weblogicName.readLine();

				// When the JVM has a weblogic.Name property, that value replaces the jps name.
				if (entry != null ) {
					javaprocess.setJavaName(entry.replace("weblogic.Name=", ""));
				}

				commandToRun = jdkTool(javaprocess, "jcmd") +
						" " + javaprocess.getProcessId() + " VM.system_properties | grep user.dir";
				builder.command("bash", "-c", commandToRun);
				processJps = builder.start();
				BufferedReader userDir = new BufferedReader(new InputStreamReader(processJps.getInputStream()));
				entry = userDir.readLine();

				// No user.dir line means jcmd gave no properties for this pid; the process is
				// reported and left out of lstProcess.
				if (entry == null) {
					System.out.println("HotSpot not loaded | user.dir not found for "+javaprocess.getJavaName() + " " + javaprocess.getProcessId());
					continue;
				}

				javaprocess.setUserDir(entry.replace("user.dir=", ""));

				lstProcess.add(javaprocess);

			}

			Collections.sort(lstProcess);
			lstProcess.forEach(javaprocess -> {

				System.out.println(javaprocess.getId() + "\t" +
						javaprocess.getProcessId() + "\t" +
						javaprocess.getJavaHome() + "\t" +
						javaprocess.getJavaName() + "\t" +
						javaprocess.getUserDir());		      

			});

			// waitFor comes after the whole ps output has been read, so the pipe cannot fill up
			// and block the child.
			int exitVal = process.waitFor();
			if (exitVal == 0) {
				System.out.println(output);

				chooseActionStep();

			}

		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}

	}


	public static void printHelp() {		      
		System.out.println("> ThreadDump       : <id> TD <duration ms> <#times|default 5>");
		System.out.println("> High Cpu         : <id> CPU | <id> CPU <depth>");
		System.out.println("> Java Flight      : <id> JFR [duration] | JFR enable");
		System.out.println("> VM Props         : <id> Props <property name>");
		System.out.println("> Heap Dump        : <id> GC <filelocation>");
		System.out.println("> CommandLine      : <id> commandline");
		System.out.println("> Histogram        : <id> hist [ClassName]");
		System.out.println("> list|ls|l        : List processes");
		System.out.println("> access           : <id> access [dak|hour] [filelocation]");
		System.out.println("> jstat            : <id> jstat | empty for all");
		System.out.println("> help(h)|quit(q)  : No comment:) ");
		System.out.println("> !command         : Run OS Command After ! ");

		System.out.println("----------------------------------------\n");

	}






	/**
	 * Reads commands from stdin without end. Each line is tested against every keyword in turn
	 * rather than as alternatives, so an input that contains several keywords runs each matching
	 * action.
	 */
	public static void chooseActionStep(){


		BufferedReader br = null;
		String command;
		printHelp();
		try {		 

			br  = new BufferedReader(new InputStreamReader(System.in));

			// The try sits inside the loop, so an IllegalArgumentException (which covers
			// NumberFormatException from parsing and an unknown id) only ends the current command;
			// an IOException leaves the loop.
			while(true) try {

				System.out.print("Enter command : ");	
				command = br.readLine();

				// Any input that starts with q exits, so both "q" and "quit" work.
				if(command.startsWith("q") ) {
					System.out.println("Exit!");
					System.exit(0);
				}


				if(command.equals("help") || command.equals("h")) {
					printHelp();
				}

				if(command.equals("list") || command.equals("ls") || command.equals("l")) {
					listProcesses();
					printHelp();
				}

				if(command.equals("c")) {
					runProcess("clear");
				}

				if( command.contains("swap")) {
					String commandSplit[] = command.split(" ");

					// "<id> swap" prints the swap lines from /proc/<pid>/status for one process; a
					// bare "swap" prints them for every listed process.
					if(commandSplit.length > 1) {
						JavaProcesses javaprocess = findjavaprocessById(Long.parseLong(commandSplit[0]));
						runProcess("cat /proc/" + javaprocess.getProcessId() + "/status | grep -i swap");

					}else{

						for (JavaProcesses jvm : Main.lstProcess) {
							System.out.println("### " + jvm.getJavaName() );
							runProcess("cat /proc/" + jvm.getProcessId() + "/status | grep -i swap");
						}
					} 
				}
				if(command.equals("CPU")) {
					runProcess("cpu");
				}

				if(command.toLowerCase().contains("asa")) {
					runProcess("echo \"######################## Keep calm & call Team ASA ########################\"");
				}


				// continue skips the keyword checks below, so a shell command such as "!grep TD x"
				// does not also start a thread dump.
				if(command.startsWith("!")) {
					command = command.substring(1);
					runProcess(command);
					continue;
				}

				if(command.contains("JFR")) {
					String[] commandSplit = command.split(" ");
					String commandToRun;
					JavaProcesses javaprocess = findjavaprocessById(Long.parseLong(commandSplit[0]));
					SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmm");
					String strDate = sdf.format(new Date());

					// The id was already parsed from the first token above, so the enable form
					// also needs one, e.g. "3 JFR enable".
					if(command.contains("JFR enable")) {
						commandToRun = jdkTool(javaprocess, "jcmd") +
								" " + javaprocess.getProcessId() +
								" VM.unlock_commercial_features ";
						runProcess(commandToRun);


					}else {
						// The duration is in minutes because of the "m" suffix: "3 JFR 10" records
						// for 10m into ~/<pid>_yyyyMMdd_HHmm.jfr, and without a third token it
						// records for 30m.
						int duration = 30;
						if(commandSplit.length == 3)
							duration = Integer.parseInt(commandSplit[2]);
						commandToRun = jdkTool(javaprocess, "jcmd") +
								" " + javaprocess.getProcessId() + " JFR.start duration=" + duration
								+ "m filename=" + System.getProperty("user.home") + "/" + javaprocess.getProcessId() + "_" + strDate + ".jfr";
						runProcess(commandToRun);
					}
				}

				if(command.contains("access")) {
					String[] commandSplit = command.split(" ");
					String outputFile = "";
					String dakOrHour = "";

					// The token count picks the form: "<id> access dak /tmp/out" has four tokens,
					// three tokens give no output file, and two tokens use "hour" with no file.
					if (commandSplit.length == 4) {
						dakOrHour = commandSplit[2];
						outputFile = commandSplit[3];
					}
					if (commandSplit.length == 3) {
						dakOrHour = commandSplit[2];
						outputFile = null;
					}
					if (commandSplit.length == 2) {
						dakOrHour = "hour";
						outputFile = null;
					}

					JavaProcesses javaprocess = findjavaprocessById(Long.parseLong(commandSplit[0]));

					Analyze.printAccessLogs(javaprocess,  dakOrHour,outputFile );
				}


				if(command.contains("TD")) {
					String[] head = command.split(" ");

					// duration is the sleep in ms between dumps. "2 TD 1000 3" runs jstack three
					// times with a one-second pause after each run and appends all of them to one
					// file.
					int duration = 10 ; // ms

					int iteration = 5;


					if(head.length == 3)
						duration = Integer.parseInt(head[2]);
					if(head.length == 4) {
						duration = Integer.parseInt(head[2]);
						iteration = Integer.parseInt(head[3]);
					}

					JavaProcesses javaprocess = findjavaprocessById(Long.parseLong(head[0]));

					SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmm");
					String strDate = sdf.format(new Date());


					for (int i = 1; i <= iteration; i++) {
						runProcess(jdkTool(javaprocess, "jstack") +
								"  " + javaprocess.getProcessId()
								+ " >> " +  getps.shellQuote(System.getProperty("user.home") + "/" + new File(javaprocess.getJavaName()).getName() + "_" + strDate + ".tdump"));
						try {
							System.out.println("Getting Thread Dump. Loop # " + i + "/" + iteration);
							Thread.currentThread().sleep(duration);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}

					}

				}

				if(command.contains("jstat")) {

					String[] head = command.split(" ");

					// With an id, jstat samples every 3s three times; a bare "jstat" takes one
					// sample of each listed process.
					if (head.length > 1) {

						JavaProcesses javaprocess = findjavaprocessById(Long.parseLong(head[0]));

						runProcess(jdkTool(javaprocess, "jstat") + " -gcutil " + javaprocess.getProcessId() + " 3s 3");
					}
					else {

						for (JavaProcesses wlsses : Main.lstProcess) {

							System.out.println("### " + wlsses.getJavaName() );
							runProcess(jdkTool(wlsses, "jstat") + " -gcutil " + wlsses.getProcessId());
						}

					}

				}

				if(command.contains("best")) {
					System.out.println("### 4 Sene Üst Üste Şampiyon Olduk , Avrupanın Kralı Olduk #### ");
				}

				if(command.contains("sampiyon")) {
					System.out.println("####### RE RE RE RA RA RA GALATASARAY GALATASARAY CİMBOMBOM ######## ");
				}
				if(command.contains("commandline")) {

					String[] head = command.split(" ");
					JavaProcesses javaprocess = findjavaprocessById(Long.parseLong(head[0]));

					runProcess(jdkTool(javaprocess, "jcmd") +
							"  " + javaprocess.getProcessId()
							+ " VM.command_line");
				}

				if(command.toLowerCase().contains("hist")) {

					String[] head = command.split(" ");
					JavaProcesses javaprocess = findjavaprocessById(Long.parseLong(head[0]));

					// An optional third token filters the histogram through grep.
					if (head.length == 3) {
						runProcess(jdkTool(javaprocess, "jcmd") +
								" " + javaprocess.getProcessId()
								+ " GC.class_histogram | grep " + head[2]);
					} else {
						runProcess(jdkTool(javaprocess, "jcmd") +
								" " + javaprocess.getProcessId()
								+ " GC.class_histogram");
					} 
				}

				if(command.toLowerCase().contains("props")) {

					String[] head = command.split(" ");
					JavaProcesses javaprocess = findjavaprocessById(Long.parseLong(head[0]));

					if (head.length == 3) {
						runProcess(jdkTool(javaprocess, "jcmd") +
								" " + javaprocess.getProcessId()
								+ " VM.system_properties | grep " + head[2]);
					} else {
						runProcess(jdkTool(javaprocess, "jcmd") +
								" " + javaprocess.getProcessId()
								+ " VM.system_properties");
					} 
				}

				// The test ignores case, so "gc" also triggers it; head[2] is the dump file path
				// handed to jmap.
				if(command.toUpperCase().contains("GC")) {

					String[] head = command.split(" ");
					JavaProcesses javaprocess = findjavaprocessById(Long.parseLong(head[0]));
					runProcess(jdkTool(javaprocess, "jmap") +
							" -dump:format=b,file=" + head[2] + " " + javaprocess.getProcessId());
				}

				// The exact input "CPU" is handled above; this branch writes a thread dump to
				// high_cpu_<pid>.tdump in the working directory and then appends the per-thread
				// lines to that file.
				if(command.toUpperCase().contains("CPU") && !command.equals("CPU")) {


					String[] head = command.split(" ");
					JavaProcesses javaprocess = findjavaprocessById(Long.parseLong(head[0]));
					runProcess(jdkTool(javaprocess, "jstack") +
							" " + javaprocess.getProcessId() +" > high_cpu_" + javaprocess.getProcessId() + ".tdump");

					// per-thread cpu usage with the thread id in hex, to match nid values in the thread dump
					runProcess("ps -Le -o  pid,lwp,pcpu | grep -w " + javaprocess.getProcessId() + "| awk '{printf (\"%.2f %d %d %x \\n\" , $3, $1, $2, $2) }' | sort -rn " +
							" >> high_cpu_" + javaprocess.getProcessId() + ".tdump");

					// A third token overrides the default depth of 5 given to the parser.
					int depth = 5;
					if(head.length > 2)
						depth = Integer.parseInt(head[2]);

					JNILogParser.parseCpulines("high_cpu_" + javaprocess.getProcessId() + ".tdump", depth);


				}



			} catch (IllegalArgumentException e) {
				// Prints the exception message, e.g. "id 7" from findjavaprocessById, and the loop
				// asks again.
				System.out.println("HATALI yada desteklenmiyor!!! " + e.getMessage());
			}//while

		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}	
	}


	private static void listProcesses() {


		System.out.println("id \tprocessId\t          java home                          process name                   user dir");		      
		System.out.println("###\t#########\t################################         #####################      #############################");
		Collections.sort(lstProcess);
		for (JavaProcesses javaprocess : lstProcess) {

			System.out.print(javaprocess.getId()+ "\t");		      
			System.out.print(javaprocess.getProcessId()+ "\t\t\t");		      
			System.out.print(javaprocess.getJavaHome()+ "\t\t\t");		      
			System.out.print(javaprocess.getJavaName()+ "\t\t\t");		      
			System.out.print(javaprocess.getUserDir() + "");		      
			System.out.println();		      

		}		
	}

	/**
	 * Runs the command through bash and reads all of stdout before waitFor; stderr is not read. It
	 * returns the captured stdout whatever the exit code, or the exception message if starting or
	 * reading fails. Output is not printed when the command contains user.dir.
	 */
	public static String runProcess(String command) {

		ProcessBuilder builder = new ProcessBuilder();		
		builder.command("bash", "-c", command);
		try {

			Process process = builder.start();
			BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String line = null;
			StringBuilder strb = new StringBuilder();
			while ((line = reader.readLine()) != null) {

				strb.append(line + "\n");
			}

			int exitVal = process.waitFor();
			if (exitVal == 0) {

				if (!command.contains("user.dir")) {
					System.out.println(strb.toString());
				}

				// Each history record is the date, the command, the output and a blank line; only
				// commands that exit with 0 are recorded.
				fos.write( new Date().toString().getBytes());
				fos.write( "\n".getBytes());
				fos.write( command.getBytes());
				fos.write( "\n".getBytes());
				fos.write( (strb.toString() + "\n").getBytes());

			}else{
				// On a nonzero exit the command and any stdout are printed, and nothing goes to
				// the history file.
				System.out.println(command);
				System.out.println("HATALI yada desteklenmiyor!!!" + strb.toString());
			}

			return strb.toString();

		} catch (Exception e) {
			e.printStackTrace();
			return e.getMessage();
		}
	}

	public static JavaProcesses findjavaprocessById(Long id) {

		for (JavaProcesses jp : lstProcess) {
			// The int id is widened for the comparison, so "3" typed as a long matches entry 3.
			if (jp.getId().intValue() == id.longValue())
				return jp;
		}
		// The loop in chooseActionStep catches this and prints "id <n>".
		throw new IllegalArgumentException("id " + id);
	}

	// the JDK tool beside the process's java command (java -> jps, /usr/bin/java -> /usr/bin/jps), quoted for bash
	public static String jdkTool(JavaProcesses javaprocess, String tool) {
		// The regex is anchored at the end, so only a trailing "java" is replaced; a path with
		// another ending passes through unchanged and is quoted.
		return getps.shellQuote(javaprocess.getJavaHome().replaceAll("java$", tool));
	}
}
