// Stand-in for the gateway agent download site (far side, HTTP on 127.0.0.1): serves the files of a folder by name (404 when missing).
package com.adventnet.mfw;

import com.manageengine.dsp.casb.component.common.CasbGatewayVersion;
import com.manageengine.dsp.casb.constants.CasbPath;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AgentDownloadSite {
	private static final Logger LOGGER = Logger.getLogger(AgentDownloadSite.class.getName());
	static final String URL_PROPERTY = "com.me.dsp.casb.gateway.download_url";

	/** Starts the site on 127.0.0.1 (port 0: any free port) over the folder. */
	public static HttpServer start(int port, File folder) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", ex -> {
			File file = new File(folder, new File(ex.getRequestURI().getPath()).getName());
			LOGGER.log(Level.INFO, "Download site asked for {0}", file);
			try (OutputStream out = ex.getResponseBody()) {
				if (file.isFile()) {
					ex.sendResponseHeaders(200, file.length());
					Files.copy(file.toPath(), out);
				} else {
					ex.sendResponseHeaders(404, -1);
				}
			}
		});
		server.start();
		return server;
	}

	/** When the download URL setting is unset: starts the site over casb.agent.site (default <casb.home>/download-site) and sets it to the site's installer of the current gateway version. */
	public static void startIfUnset() throws IOException {
		if (System.getProperty(URL_PROPERTY) == null) {
			File folder = new File(System.getProperty("casb.agent.site", CasbPath.home + "download-site"));
			folder.mkdirs();
			HttpServer server = start(0, folder);
			String name = "gateway-x64-" + CasbGatewayVersion.getCurrentVersion().replace(".", "-") + ".msi";
			System.setProperty(URL_PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name);
			LOGGER.log(Level.INFO, "Agent download site: {0} serves {1}", new Object[]{folder, System.getProperty(URL_PROPERTY)});
		}
	}
}
