// Stand-in for the host's remote command runner: builds the command prefix and logs each command as if it ran.
package com.manageengine.dsp.framework.objects.remcom;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RemComHandler {
	private static final Logger LOGGER = Logger.getLogger(RemComHandler.class.getName());
	private final String userName, machineName, domainName;

	public RemComHandler(String userName, String passWord, String machineName, String domainName) {
		this.userName = userName;
		this.machineName = machineName;
		this.domainName = domainName;
	}

	public ArrayList<String> getPrefixQuery() {
		ArrayList<String> query = new ArrayList<>(List.of("remcom", "\\\\" + machineName));
		if (userName != null) {
			query.add("/user:" + (domainName == null ? "" : domainName + "\\") + userName);
		}
		return query;
	}

	public static HashMap<String, String> runCommand(ArrayList<String> command) {
		LOGGER.log(Level.INFO, "Remote command: {0}", command);
		HashMap<String, String> output = new HashMap<>();
		output.put("ErrorStream", "");
		output.put("OutputStream", (command.contains("wmic cpu get datawidth") ? "64\n" : "") + "Initiating Connection to Remote Service . . .  Ok\nRemote command returned 0(0x0)");
		return output;
	}
}
