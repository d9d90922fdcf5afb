/*
 * Discovers running Java processes through a bash ps pipeline, keeps those carrying a name
 * property in the static lstProcess, prints them as a table and then hands control to an
 * interactive command loop. Commands name a process by its listing id, resolved by
 * findWLProcessById, and become JDK tool calls (jcmd, jstack, jstat, jmap) that runProcess runs
 * through bash -c. runProcess prints their output and appends successful commands to a history
 * file opened once in the static initializer. main must fill lstProcess before any id resolves.
 */
package com.sysabex.asa.utils;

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

public class getps {

    /**
     * Filled only by main. Ids count every ps row from 1, so an unnamed row leaves a gap: rows 1,
     * 2 and 3 with row 2 unnamed give ids 1 and 3.
     */
    public static ArrayList<JavaProcesses> lstProcess = new ArrayList<>();
    public static File file = new File(System.getProperty("user.home") + "/javaps_history.log");
    public static FileOutputStream fos = null;
    public static String javaFamily = "Sun";

    static {
        // Append mode makes each run add to the history; if opening fails, fos stays null and the
        // history writes in runProcess end in its catch block.
        try {
            // create FileOutputStream object
            fos = new FileOutputStream(file, true);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    public static void main(String args[]) {

        ProcessBuilder processBuilder = new ProcessBuilder();

        // grep -v grep drops the grep process itself, whose command line also contains java.
        processBuilder.command("bash", "-c", "ps -ef | grep java | grep -v grep");

        try {

            Process process = processBuilder.start();

            StringBuilder output = new StringBuilder();

            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(process.getInputStream()));

            String line;

            System.out.println("id \tprocessId\t          java home                          javaproc name                   user dir");
            System.out.println("###\t#########\t################################         #####################      #############################");
            int i = 1;
            while ((line = reader.readLine()) != null) {

                JavaProcesses wlprocess = new JavaProcesses();
                wlprocess.setId(i++);
                output.append(wlprocess.getId() + "\t");

                // Splitting on single spaces yields empty tokens for runs of spaces, so counter
                // counts only tokens longer than two characters and takes the second as the pid;
                // "appuser  4321  1 0 ..." gives 4321. The user and pid columns must both be
                // longer than two characters.
                String[] strArr = line.split(" ");

                int counter = 0;
                String processId = "";

                for (String string : strArr) {
                    if (string.length() > 2) {
                        counter++;
                    }
                    if (counter == 2 && processId.equals("")) {
                        processId = string;
                        output.append(string + "\t");
                        wlprocess.setProcessId(Long.parseLong(string));
                    }

                    // Java home is the text before "/bin/java", so "/jdk/bin/java" gives "/jdk";
                    // it must be found before the name token, because jcmd is run from it there.
                    if (string.contains("bin/java")) {
                        wlprocess.setJavaHome(string.substring(0, string.indexOf("/bin/java")));
                        output.append(wlprocess.getJavaHome() + "\t\t");
                    }

                    // The name token is key=value and its value is kept; break ends the scan of
                    // this row, so only rows with this token reach lstProcess.
                    if (string.contains("weblogic.Name")) {
                        String[] strSplitted = string.split("=");
                        wlprocess.setJavaName(strSplitted[1]);
                        output.append(wlprocess.getJavaName() + "\t\t");
                        // runProcess skips printing because the command contains "user.dir", and
                        // it joins output lines without separators, so removing the key leaves
                        // just the path.
                        String userDir =
                                        runProcess(shellQuote(wlprocess.getJavaHome() + "/bin/jcmd") + " " + wlprocess.getProcessId() +
                                                " VM.system_properties   | grep user.dir");

                        wlprocess.setUserDir(userDir.replace("user.dir=", ""));
                        output.append(wlprocess.getUserDir() + "\t\t");
                        lstProcess.add(wlprocess);
                        break;
                    }

                }

                // Every ps row gets a table line, so the printed table can show more rows than
                // lstProcess holds.
                output.append("\n");
            }

            int exitVal = process.waitFor();
            // grep exits 1 when nothing matches, so with no Java processes neither the table nor
            // the command loop appears.
            if (exitVal == 0) {
                System.out.println(output);
                chooseActionStep();
            }

        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

    }

    public static void printHelp() {

        System.out.println("> ThreadDump : <id> TD <duration ms> <#times|default 5>");
        System.out.println("> cpu        : <id> CPU");
        System.out.println("> Java Flight: <id> JFR [duration]");
        System.out.println("> Heap Dump  : <id> GC <filelocation>");
        System.out.println("> CommandLine: <id> commandline");
        System.out.println("> Histogram  : <id> hist [ClassName]");
        System.out.println("> p          : List processes");
        System.out.println("> access     : <id> access [dak|hour] [filelocation]");
        System.out.println("> jstat      : empty for all");
        System.out.println("> help       : print help ");
        System.out.println("> q          : quit ");
        System.out.println("----------------------------------------\n");
    }


    /**
     * Reads commands from standard input until "q", which ends the JVM through System.exit. The
     * matching blocks are independent ifs, mostly using contains, so an input holding several
     * keywords runs each matching block in order; for id-based commands the first token is parsed
     * as a listing id.
     */
    public static void chooseActionStep() {

        BufferedReader br = null;
        printHelp();
        String input;
        try {
            br = new BufferedReader(new InputStreamReader(System.in));
            do try {
                System.out.print("Enter command : ");
                input = br.readLine();

                if ("q".equals(input)) {
                    System.out.println("Exit!");
                    System.exit(0);
                }

                if (input.equals("help")) {
                    printHelp();
                }

                if (input.equals("p")) {
                    listProcesses();
                }
                if (input.equals("c")) {
                    runProcess("clear");
                }

                if (input.equals("CPU")) {
                    runProcess("cpu");
                }

                if (input.equals("ASA")) {
                    runProcess("echo \"######################## STAY CALM & CALL ASA Team ########################\"");
                }

                // The duration is in minutes, 30 by default or the third token; "2 JFR 10" records
                // 10m into <home>/<name>_<yyyyMMdd_HHmm>.jfr.
                if (input.contains("JFR")) {

                    String[] strArr = input.split(" ");
                    JavaProcesses wlProcess = findWLProcessById(Long.parseLong(strArr[0]));

                    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmm");
                    String strDate = sdf.format(new Date());
                    int duration = 30;
                    if (strArr.length == 3) {
                        duration = Integer.parseInt(strArr[2]);

                    }

                    runProcess(shellQuote(wlProcess.getJavaHome() + "/bin/jcmd") + " " + wlProcess.getProcessId() + " JFR.start " +
                            "duration=" + duration + "m filename=" + shellQuote(System.getProperty("user.home") + "/" +
                            wlProcess.getJavaName() + "_" + strDate + ".jfr"));
                }

                // Token 1 is the word access. Two tokens mean hour mode on the default log, three
                // add the mode, and four add the mode and a file path; a null filename makes
                // printAccessLogs build the default path.
                if (input.contains("access")) {

                    String[] strArr = input.split(" ");
                    String filename = "";
                    String dakOrHour = "";

                    if (strArr.length == 4) {
                        dakOrHour = strArr[2];
                        filename = strArr[3];
                    }

                    if (strArr.length == 3) {
                        dakOrHour = strArr[2];
                        filename = null;
                    }

                    if (strArr.length == 2) {
                        dakOrHour = "hour";
                        filename = null;
                    }

                    JavaProcesses wlProcess = findWLProcessById(Long.parseLong(strArr[0]));
                    Analyze.printAccessLogs(wlProcess, dakOrHour, filename);
                }

                // Takes iteration jstack dumps appended (>>) to one file and sleeps duration
                // milliseconds after each one, the last included; "1 TD 2000 3" takes 3 dumps 2 s
                // apart, and with no extra tokens it takes 5 dumps 10 ms apart.
                if (input.contains("TD")) {

                    String[] strArr = input.split(" ");
                    int duration = 10;
                    int iteration = 5;
                    if (strArr.length == 3) {
                        duration = Integer.parseInt(strArr[2]);

                    }
                    if (strArr.length == 4) {
                        duration = Integer.parseInt(strArr[2]);
                        iteration = Integer.parseInt(strArr[3]);
                    }

                    JavaProcesses wlProcess = findWLProcessById(Long.parseLong(strArr[0]));

                    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmm");
                    String strDate = sdf.format(new Date());

                    for (int i = 1; i <= iteration; i++) {
                        runProcess(shellQuote(wlProcess.getJavaHome() + "/bin/jstack") + "   " + wlProcess.getProcessId() + " >> " +
                                shellQuote(System.getProperty("user.home") + "/" + wlProcess.getJavaName() + "_" + strDate +
                                ".tdump"));
                        try {
                            System.out.println("Getting Thread Dump. Loop # " + i + "/" + iteration);
                            Thread.currentThread().sleep(duration);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }

                if (input.contains("jstat")) {
                    String[] strArr = input.split(" ");

                    // With an id it samples GC utilization every 3s, four times; the bare word
                    // jstat takes one sample of every listed process.
                    if (strArr.length > 1) {

                        JavaProcesses wlProcess = findWLProcessById(Long.parseLong(strArr[0]));
                        runProcess(shellQuote(wlProcess.getJavaHome() + "/bin/jstat") + " -gcutil " + wlProcess.getProcessId() + " 3s 4");
                    } else {
                        for (JavaProcesses wlsses : lstProcess) {
                            System.out.println("### " + wlsses.getJavaName());
                            runProcess(shellQuote(wlsses.getJavaHome() + "/bin/jstat") + " -gcutil " + wlsses.getProcessId());

                        }
                    }
                }

                if (input.contains("commandline")) {
                    String[] strArr = input.split(" ");

                    JavaProcesses wlProcess = findWLProcessById(Long.parseLong(strArr[0]));

                    runProcess(shellQuote(wlProcess.getJavaHome() + "/bin/jcmd") + " " + wlProcess.getProcessId() + " " +
                            "VM.command_line");
                }
                if (input.contains("hist")) {
                    String[] strArr = input.split(" ");

                    JavaProcesses wlProcess = findWLProcessById(Long.parseLong(strArr[0]));

                    // A third token filters the histogram through grep, with the class name
                    // single-quoted.
                    if (strArr.length == 3) {
                        runProcess(shellQuote(wlProcess.getJavaHome() + "/bin/jcmd") + " " + wlProcess.getProcessId() + " " +
                                "GC.class_histogram | grep " + shellQuote(strArr[2]));
                    } else {
                        runProcess(shellQuote(wlProcess.getJavaHome() + "/bin/jcmd") + " " + wlProcess.getProcessId() + " " +
                                "GC.class_histogram");
                    }
                }

                // The third token is the file path for a binary heap dump.
                if (input.contains("GC")) {
                    String[] strArr = input.split(" ");

                    JavaProcesses wlProcess = findWLProcessById(Long.parseLong(strArr[0]));

                    runProcess(shellQuote(wlProcess.getJavaHome() + "/bin/jmap") + " -dump:format=b,file=" + shellQuote(strArr[2]) + " " +
                            wlProcess.getProcessId());
                }

                // Skips the bare word CPU, handled above, and passes the quoted process name to a
                // shell script.
                if (input.contains("CPU") && !input.equals("CPU")) {
                    String[] strArr = input.split(" ");

                    JavaProcesses wlProcess = findWLProcessById(Long.parseLong(strArr[0]));

                    runProcess("bash /u01/setup/scripts/CpuThreadDump.sh " + shellQuote(wlProcess.getJavaName()));
                }
            } catch (IllegalArgumentException e) {
                // NumberFormatException from a bad id and the unknown-id error from
                // findWLProcessById both land here, print their message and let the loop read the
                // next command.
                System.out.println("HATALI yada desteklenmiyor!!! " + e.getMessage());
            } while (true);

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

    /**
     * Sorts lstProcess in place by listing id before printing.
     */
    private static void listProcesses() {
        System.out.println("id \tprocessId\t          java home                          weblogic name                   user dir");
        System.out.println("###\t#########\t################################         #####################      #############################");

        Collections.sort(lstProcess);

        for (JavaProcesses wls : lstProcess) {
            System.out.print(wls.getId() + "\t");
            System.out.print(wls.getProcessId() + "\t\t");
            System.out.print(wls.getJavaHome() + "\t\t");
            System.out.print(wls.getJavaName() + "\t");
            System.out.print(wls.getUserDir());
            System.out.println();
        }
    }

    /**
     * Runs the command with bash -c, so pipes and redirections work, and reads only standard
     * output. Returns the captured text, or the exception message if starting, reading or logging
     * fails.
     */
    public static String runProcess(String command) {
        ProcessBuilder processBuilder = new ProcessBuilder();


        processBuilder.command("bash", "-c", command);

        try {

            Process process = processBuilder.start();

            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(process.getInputStream()));


            StringBuilder strb = new StringBuilder();

            String line;
            int i = 0;
            while ((line = reader.readLine()) != null) {
                // Only jstat and hist commands advance i, so they keep their first 101 lines (i
                // from 0 to 100), each with a newline: 150 histogram lines keep 101. Other
                // commands keep every line, joined with no separator, and lines past the limit are
                // read and dropped.
                if (i <= 100) {
                    strb.append(line);
                    // only jstat and hist output is line-limited and kept on separate lines
                    if (command.contains("jstat") || command.contains("hist")) {
                        i++;
                        strb.append("\n");
                    }
                }

            }

            int exitVal = process.waitFor();
            // A zero exit is printed, except for the user.dir lookup, and appended to the history
            // as date, command and output; a nonzero exit prints the command and captured output
            // and is not logged.
            if (exitVal == 0) {

                if (!command.contains("user.dir")) {
                    System.out.println(strb.toString());
                }
                fos.write(new Date().toString().getBytes());
                fos.write("\n".getBytes());
                fos.write(command.getBytes());
                fos.write("\n".getBytes());
                fos.write((strb.toString() + "\n").getBytes());
            } else {
                System.out.println(command);
                System.out.println("HATALI yada desteklenmiyor!!!" + strb.toString());
            }
            return strb.toString();

        } catch (Exception e) {
            e.printStackTrace();
            return e.getMessage();
        }

    }

    /**
     * Wraps the value in single quotes and turns each embedded quote into '"'"' (close,
     * double-quoted quote, reopen), so bash reads it literally; it's becomes 'it'"'"'s'.
     */
    public static String shellQuote(String value) {
        return "'" + value.replace("'", "'\"'\"'") + "'";
    }

    /**
     * Linear scan by listing id, not OS pid; an unknown id throws IllegalArgumentException, which
     * the command loop catches.
     */
    public static JavaProcesses findWLProcessById(Long id) {
        for (JavaProcesses wlprocess : lstProcess) {
            if (wlprocess.getId().intValue() == id.longValue()) {
                return wlprocess;
            }
        }
        throw new IllegalArgumentException("id " + id);
    }
}
