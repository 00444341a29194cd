/*
 * Runs single commands through su and reports their exit value; checkRootPermission uses it as a
 * probe that only echoes. Each call starts a new su process, writes the command and an exit to its
 * stdin, reads all of its output, and then waits for the exit value. The process is destroyed
 * whether the call succeeds or fails.
 */
package com.selroza.market.util.android;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;

/**
 * root命令工具类
 */
public class ShellUtils {

	/**
	 * su能执行命令且退出值为0时有root权限；没有su、被拒绝或任何异常都为false
	 */
	public static boolean checkRootPermission() {
		return execRootCommand("echo root", new StringBuilder()) == 0;
	}

	/**
	 * 通过su执行一条命令，错误输出并入标准输出，逐行追加到output。
	 * 返回命令的退出值；su无法启动或执行出错时返回-1
	 */
	static int execRootCommand(String command, StringBuilder output) {
		Process process = null;
		try {
			process = Runtime.getRuntime().exec("su");
			DataOutputStream os = new DataOutputStream(process.getOutputStream());
			os.writeBytes(command + " 2>&1\n");
			// exit returns the exit value of the command above
			os.writeBytes("exit\n");
			os.flush();
			// Closing stdin gives the shell end of input after exit, so the read loop below can
			// reach its end.
			os.close();
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					process.getInputStream()));
			String line;
			// Blocks the calling thread until the shell closes its output, which lasts for the
			// whole command, such as a full pm install.
			while ((line = reader.readLine()) != null) {
				output.append(line).append('\n');
			}
			reader.close();
			return process.waitFor();
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		} finally {
			if (process != null) {
				process.destroy();
			}
		}
	}
}
