// Stand-in for the host's remote command runner: builds the command prefix and logs each command as if it ran; the data width asked for is 32 when the gateway of that machine (DspWgServerConfig.SOURCE_NAME) has a 32-bit HOST_OS, else 64.
package com.manageengine.dsp.framework.objects.remcom;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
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
		output.put("OutputStream", (command.contains("wmic cpu get datawidth") ? dataWidth(command.stream().filter(a -> a.startsWith("\\\\")).findFirst().orElse("\\\\").substring(2)) + "\n" : "") + "Initiating Connection to Remote Service . . .  Ok\nRemote command returned 0(0x0)");
		return output;
	}

	private static String dataWidth(String machineName) {
		try (Connection c = RelationalAPI.getInstance().getConnection();
				PreparedStatement ps = RelationalAPI.prepare(c, "SELECT 1 FROM DspWgServerConfig WHERE lower(SOURCE_NAME) = lower(?) AND (HOST_OS ILIKE '%32-bit%' OR HOST_OS ILIKE '%x86%')", List.of(machineName));
				ResultSet rs = ps.executeQuery()) {
			return rs.next() ? "32" : "64";
		} catch (Exception ex) {
			throw new IllegalStateException("data width of " + machineName, ex);
		}
	}
}
