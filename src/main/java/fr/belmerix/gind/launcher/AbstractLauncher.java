/*
 * Console front end for a runnable service. launch takes one settings-file argument, builds a
 * Configuration from it and hands that to the subclass's startRunner. It then serves an info/quit
 * prompt until the input ends, and finally calls stopRunner.
 */
package fr.belmerix.gind.launcher;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

public abstract class AbstractLauncher {

	public abstract String getName();

	public abstract String getInfo();

	public abstract String getPromptName();

	public abstract void startRunner(Configuration conf) throws Exception;

	public abstract void stopRunner() throws Exception;

	/**
	 * Starts the runner with the settings file named in args, then reads typed commands until
	 * quit or the end of input. Returns false when the start failed.
	 */
	public boolean launch(String[] args) throws Exception {
		if (args.length != 1) {
			System.err.println("Usage: <settings file>");
			return false;
		}
		try {
			startRunner(new Configuration(new File(args[0])));
		} catch (Exception e) {
			// Walks down to the deepest cause, so the user sees the underlying error (for example
			// a missing file) rather than its wrapper.
			Throwable cause = e;
			while (cause.getCause() != null) {
				cause = cause.getCause();
			}
			System.err.println(cause.getMessage());
			return false;
		}
		System.out.println(getName() + " started. Commands: info, quit");
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		while (true) {
			System.out.print(getPromptName() + "> ");
			System.out.flush();
			String line = in.readLine();
			// A null line means end of input, such as a closed stdin; it is handled like quit, so
			// stopRunner still runs.
			if (line == null || line.trim().equals("quit")) {
				break;
			} else if (line.trim().equals("info")) {
				System.out.println(getInfo());
			} else if (!line.isBlank()) {
				System.out.println("Unknown command: " + line.trim() + ". Commands: info, quit");
			}
		}
		stopRunner();
		return true;
	}
}
