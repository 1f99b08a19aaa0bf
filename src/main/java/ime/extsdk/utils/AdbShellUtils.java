/*
 * Runs one command line as a child process and gathers its standard output once the process has
 * exited.
 */
package ime.extsdk.utils;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class AdbShellUtils {
	
	/**
	 * 执行命令，返回其输出；无法执行时返回 null
	 */
	public static String exec(String cmd) {
		try {
			// Runtime.exec(String) splits the command on whitespace and uses no shell, so quotes,
			// pipes and redirects are passed on as literal arguments.
			Process process = Runtime.getRuntime().exec(cmd);
			BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			StringBuilder result = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null) {
				// Every line, the last one included, gets a trailing newline, so a getprop that
				// prints internal_sd returns internal_sd plus a newline.
				result.append(line).append('\n');
			}
			reader.close();
			process.waitFor();
			return result.toString();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
