package com.me.dsp.casb.op;

import com.adventnet.mfw.HostConsole;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.junit.BeforeClass;

/** Each test class starts on a fresh database and home folder, with the module started as the host console does. */
public abstract class CasbTestBase {

	@BeforeClass
	public static void startModule() throws Exception {
		File home = new File(System.getProperty("casb.home", "casb-home"));
		FileUtils.deleteDirectory(home);
		HostConsole.resetDatabase();
		HostConsole.launch();
		HostConsole.awaitStartThreads();
	}

	/** Runs a console command and returns what it printed. */
	protected static String console(String line) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		HostConsole.run(line, new PrintStream(bytes, true, StandardCharsets.UTF_8));
		return bytes.toString(StandardCharsets.UTF_8);
	}

	/** The first value of a one-row SQL query, as the console prints it. */
	protected static String sqlValue(String query) {
		String[] lines = console("sql " + query).split("\n");
		return lines.length > 1 ? lines[1].split("\t")[0] : null;
	}
}
