// Stand-in for the host server: applies the schema and data, starts the CASB service and runs console commands.
package com.adventnet.mfw;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.taskengine.internal.SchedulerBean;
import com.manageengine.ads.fw.common.cache.CacheHandler;
import com.manageengine.ads.fw.common.technicianaudit.TechnicianAuditLog;
import com.manageengine.dsp.casb.component.config.src.WebGateway;
import com.manageengine.dsp.casb.component.config.src.WebGatewayManager;
import com.manageengine.dsp.framework.objects.embertable.DefaultEmberTable;
import com.manageengine.dsp.framework.objects.embertable.EmberTable;
import com.manageengine.dsp.casb.constants.CasbPath;
import com.manageengine.dsp.framework.zcp.impl.ImplSwitcher;
import com.manageengine.dsp.framework.zcp.impl.base.AdapterIamBase;
import com.manageengine.dsp.framework.zcp.impl.base.AdapterScheduleBase;
import com.manageengine.dsp.framework.zcp.impl.base.AdapterServerUtilsBase;
import com.manageengine.dsp.framework.zcp.impl.op.AdapterServerUtilsOp;
import com.me.dsp.casb.op.component.eventcollection.CasbDataCollector;
import com.me.dsp.casb.op.component.threat.properties.ThreatProperties;
import com.me.dsp.casb.op.service.CASBService;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class HostConsole {

	public static final CASBService SERVICE = new CASBService();
	private static final String[] SQL_FILES = {"casb-schema.sql", "host-schema.sql", "casb-data.sql", "host-data.sql"};

	public static void main(String[] args) throws Exception {
		launch();
		awaitStartThreads();
		ThreatFeedServer.startIfLocal(ThreatProperties.getThreatHost());
		AgentDownloadSite.startIfUnset();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		String line;
		System.out.print("casb> ");
		while ((line = in.readLine()) != null && !line.trim().equals("stop")) {
			if (!line.isBlank()) {
				run(line.trim(), System.out);
			}
			System.out.print("casb> ");
		}
		SERVICE.stop();
		System.exit(0);
	}

	/** Applies the schema and data when the tables are missing, then creates and starts the module. */
	public static void launch() throws Exception {
		try (Connection con = RelationalAPI.getInstance().getConnection(); ResultSet rs = con.getMetaData().getTables(null, null, "uvhvalues", null)) {
			if (!rs.next()) {
				applySql(con);
			}
		}
		ImplSwitcher.subscribe(AdapterIamBase.class, () -> AuthUtil.getUserCredential().getUserId());
		ImplSwitcher.subscribe(AdapterScheduleBase.class, (AdapterScheduleBase) name -> new SchedulerBean().executeAsynchronously(name, 0L, null, null, -1));
		SERVICE.create(null);
		SERVICE.start();
		new File(CasbPath.agentDownloadFolder).mkdirs();
		ImplSwitcher.subscribe(AdapterServerUtilsBase.class, new AdapterServerUtilsOp());
	}

	/** Waits for the module's start-up threads (CASBService_*) to finish. */
	public static void awaitStartThreads() throws InterruptedException {
		awaitThreads("CASBService_");
	}

	/** Waits for the threads whose names start with prefix (start-up threads, schedules run now) to finish. */
	private static void awaitThreads(String prefix) {
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getName().startsWith(prefix)) {
				try {
					t.join(60000);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
		}
	}

	/** Drops every table and applies the schema and data again: a fresh host database. */
	public static void resetDatabase() throws Exception {
		try (Connection con = RelationalAPI.getInstance().getConnection(); Statement st = con.createStatement()) {
			st.execute("DROP SCHEMA public CASCADE; CREATE SCHEMA public");
			applySql(con);
		}
	}

	private static void applySql(Connection con) throws Exception {
		for (String name : SQL_FILES) {
			try (InputStream is = HostConsole.class.getClassLoader().getResourceAsStream(name); Statement st = con.createStatement()) {
				if (is != null) {
					st.execute(new String(is.readAllBytes(), StandardCharsets.UTF_8));
				}
			}
		}
	}

	/** Runs one console command, printing its result or error to out. */
	public static void run(String line, PrintStream out) {
		String[] parts = line.split("\\s+", 2);
		String rest = parts.length > 1 ? parts[1].trim() : "";
		try {
			switch (parts[0]) {
				case "sql":
					sql(rest, out);
					break;
				case "call":
					call(rest, out);
					break;
				case "task":
					new SchedulerBean().executeAsynchronously(rest, 0L, null, null, -1);
					out.println("started " + rest);
					break;
				case "job":
					String[] job = rest.split("\\s+", 3);
					HashMap<String, String> inputs = new HashMap<>();
					JSONObject json = new JSONObject(job[2]);
					json.keySet().forEach(k -> inputs.put(k, json.get(k).toString()));
					CacheHandler.put(job[1], inputs);
					((Runnable) findClass(job[0]).getConstructor(Long.class).newInstance(Long.valueOf(job[1]))).run();
					out.println("job " + job[1] + " done");
					break;
				case "table":
					String[] table = rest.split("\\s+", 2);
					DefaultEmberTable ember = (DefaultEmberTable) receiver(findClass(table[0]));
					EmberTable input = new EmberTable(new JSONObject(table.length > 1 ? table[1] : "{}"));
					ember.getData(input).forEach(out::println);
					out.println("count: " + ember.getCount(input));
					break;
				case "upload":
					JSONObject upload = new JSONObject(Files.readString(Path.of(rest)));
					CasbDataCollector.addToQueue(batch(upload));
					// the host notes each gateway's last data time for the CasbUpdateLastDataTime task
					Map<String, Long> dataTimes = (Map<String, Long>) CacheHandler.get("CasbUpdateLastDataTime");
					CacheHandler.put("CasbUpdateLastDataTime", dataTimes = dataTimes == null ? new java.util.concurrent.ConcurrentHashMap<>() : dataTimes);
					dataTimes.put(upload.getJSONObject("locationData").getString("AGENT_ALIAS"), System.currentTimeMillis());
					out.println("queued " + rest);
					break;
				default:
					out.println("unknown command: " + parts[0]);
			}
		} catch (Throwable e) {
			Throwable cause = e instanceof java.lang.reflect.InvocationTargetException ? e.getCause() : e;
			out.println("error: " + cause);
		}
		awaitThreads("Schedule_");
	}

	/** An upload batch as a gateway hands it over: objects as HashMaps, whole numbers as Long, arrays (Report_Data) kept as JSONArray. */
	private static HashMap<String, Object> batch(JSONObject json) {
		HashMap<String, Object> map = new HashMap<>();
		for (String k : json.keySet()) {
			Object v = json.get(k);
			map.put(k, v instanceof JSONObject ? batch((JSONObject) v) : v instanceof Integer ? Long.valueOf((Integer) v) : v);
		}
		return map;
	}

	private static void sql(String statement, PrintStream out) throws Exception {
		try (Connection con = RelationalAPI.getInstance().getConnection(); Statement st = con.createStatement()) {
			if (!st.execute(statement)) {
				out.println(st.getUpdateCount() + " row(s)");
				return;
			}
			ResultSet rs = st.getResultSet();
			ResultSetMetaData md = rs.getMetaData();
			List<String> cols = new ArrayList<>();
			for (int i = 1; i <= md.getColumnCount(); i++) {
				cols.add(md.getColumnLabel(i));
			}
			out.println(String.join("\t", cols));
			while (rs.next()) {
				cols.clear();
				for (int i = 1; i <= md.getColumnCount(); i++) {
					cols.add(String.valueOf(rs.getObject(i)));
				}
				out.println(String.join("\t", cols));
			}
		}
	}

	/** call Class.method [json args...]: static, on getInstance(), or on the adapter subscribed for a *Base class; a void method's JSON object arguments are printed after it. */
	private static void call(String rest, PrintStream out) throws Exception {
		int sp = rest.indexOf(' ');
		String target = sp < 0 ? rest : rest.substring(0, sp);
		List<Object> args = new ArrayList<>();
		JSONTokener tok = new JSONTokener(sp < 0 ? "" : rest.substring(sp));
		for (char c; (c = tok.nextClean()) != 0; ) {
			tok.back();
			Object value = tok.nextValue();
			if (c != '"' && c != '\'' && value instanceof String) {
				// unquoted words run together (2 null): one value each
				for (String word : ((String) value).split("\\s+")) {
					args.add(JSONObject.stringToValue(word));
				}
			} else {
				args.add(value);
			}
		}
		int dot = target.lastIndexOf('.');
		Class<?> cls = findClass(target.substring(0, dot));
		String name = target.substring(dot + 1);
		for (Method m : cls.getMethods()) {
			if (!m.getName().equals(name) || m.getParameterCount() != args.size()) {
				continue;
			}
			Object[] values = new Object[args.size()];
			List<Object> printed = new ArrayList<>();
			try {
				for (int i = 0; i < values.length; i++) {
					values[i] = convert(args.get(i), m.getGenericParameterTypes()[i], printed);
				}
			} catch (IllegalArgumentException e) {
				continue;
			}
			Object receiver = Modifier.isStatic(m.getModifiers()) ? null : receiver(cls);
			out.println(String.valueOf(m.invoke(receiver, values)));
			for (Object p : printed) {
				out.println(p);
			}
			for (int i = 0; m.getReturnType() == void.class && i < values.length; i++) {
				if (values[i] instanceof JSONObject) {
					out.println(values[i]);
				}
			}
			return;
		}
		out.println("no method " + target + " taking " + args.size() + " argument(s) of those types");
	}

	private static Object receiver(Class<?> cls) throws Exception {
		if (cls.getSimpleName().endsWith("Base")) {
			return ImplSwitcher.getInstance(cls);
		}
		try {
			return cls.getMethod("getInstance").invoke(null);
		} catch (NoSuchMethodException e) {
			return cls.getDeclaredConstructor().newInstance();
		}
	}

	/** Turns a JSON value into the parameter type; host types are built as DESIGN.md says. */
	static Object convert(Object v, Type generic, List<Object> printed) {
		Type raw = generic instanceof ParameterizedType ? ((ParameterizedType) generic).getRawType() : generic;
		Class<?> type = raw instanceof Class ? (Class<?>) raw : Object.class;
		if (v == JSONObject.NULL) {
			if (type.isPrimitive()) {
				throw new IllegalArgumentException();
			}
			return null;
		}
		if (v instanceof String && (type == WebGateway.class || type == Object.class) && WebGatewayManager.getWebGatewayObjectByAlias((String) v) != null) {
			return WebGatewayManager.getWebGatewayObjectByAlias((String) v);
		}
		if (type.isInstance(v)) {
			return v;
		}
		if (type.isEnum() && v instanceof String) {
			return Enum.valueOf(type.asSubclass(Enum.class), (String) v);
		}
		if (type == String.class) {
			return v.toString();
		}
		if (v instanceof Number) {
			Number n = (Number) v;
			if (type == Long.class || type == long.class) {
				return n.longValue();
			}
			if (type == Integer.class || type == int.class) {
				return n.intValue();
			}
			if (type == Double.class || type == double.class) {
				return n.doubleValue();
			}
		}
		if (v instanceof Boolean && type == boolean.class) {
			return v;
		}
		if (type == HttpServletRequest.class && v instanceof JSONObject) {
			return request((JSONObject) v);
		}
		if (type == TechnicianAuditLog.class && v instanceof JSONObject) {
			JSONObject o = (JSONObject) v;
			return new TechnicianAuditLog(o.optString("action"), o.optString("status"), o.optString("message"));
		}
		if (type == HashMap.class || type == java.util.Map.class) {
			HashMap<Object, Object> map = new HashMap<>();
			if (v instanceof JSONObject) {
				map.putAll(((JSONObject) v).toMap());
			}
			printed.add(map);
			return map;
		}
		if (type == HttpServletResponse.class) {
			return response(Path.of(v.toString()), printed);
		}
		if ((type == ArrayList.class || type == List.class) && v instanceof JSONArray) {
			ArrayList<Object> list = new ArrayList<>();
			for (Object e : (JSONArray) v) {
				list.add(convert(e, generic instanceof ParameterizedType ? ((ParameterizedType) generic).getActualTypeArguments()[0] : Object.class, printed));
			}
			return list;
		}
		if (v instanceof JSONObject && type.getName().startsWith("com.")) {
			return object((JSONObject) v, type, printed);
		}
		throw new IllegalArgumentException();
	}

	/** A host or module object: from its JSONObject constructor, else a new one (an inner class's in a new outer object) with the public fields the keys name. */
	private static Object object(JSONObject json, Class<?> type, List<Object> printed) {
		try {
			try {
				return type.getConstructor(JSONObject.class).newInstance(json);
			} catch (NoSuchMethodException e) {
				Class<?> outer = Modifier.isStatic(type.getModifiers()) ? null : type.getEnclosingClass();
				Object o = outer == null ? type.getConstructor().newInstance() : type.getConstructor(outer).newInstance(outer.getConstructor().newInstance());
				for (String k : json.keySet()) {
					Field f = type.getField(k);
					f.set(o, convert(json.get(k), f.getGenericType(), printed));
				}
				return o;
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/** A response whose body is written to the file; its headers are printed after the call. */
	private static HttpServletResponse response(Path file, List<Object> printed) {
		Map<String, String> headers = new LinkedHashMap<>();
		printed.add(headers);
		// Only the content type, headers and output stream are kept in this stub. setStatus and
		// sendError are ignored, getStatus gives 0 and getWriter gives null, where a servlet
		// container starts the status at 200 and hands out a writer.
		return (HttpServletResponse) Proxy.newProxyInstance(HostConsole.class.getClassLoader(), new Class<?>[]{HttpServletResponse.class}, (p, m, a) -> {
			switch (m.getName()) {
				case "setContentType":
					headers.put("Content-Type", (String) a[0]);
					return null;
				// addHeader replaces an earlier value of the same name here, whereas the servlet
				// API adds a second value.
				case "addHeader":
				case "setHeader":
					headers.put((String) a[0], (String) a[1]);
					return null;
				case "getOutputStream":
					// Each getOutputStream call opens the file again and truncates it, while a
					// servlet container returns the same stream on every call.
					OutputStream os = Files.newOutputStream(file);
					return new ServletOutputStream() {
						public void write(int b) throws IOException {
							os.write(b);
						}

						public void write(byte[] b, int off, int len) throws IOException {
							os.write(b, off, len);
						}

						public void close() throws IOException {
							os.close();
						}

						public boolean isReady() {
							return true;
						}

						// The listener is dropped and never called, unlike a container in
						// non-blocking mode, which calls its onWritePossible once writing can go
						// on.
						public void setWriteListener(WriteListener listener) {
						}
					};
				case "toString":
					return "response to " + file;
				default:
					return m.getReturnType() == boolean.class ? (Object) false : m.getReturnType() == int.class ? (Object) 0 : null;
			}
		});
	}

	/** A GET request from {"url": ..., "params": {name: value}}; parameters also come from the URL's query. */
	static HttpServletRequest request(JSONObject json) {
		URI uri = URI.create(json.getString("url"));
		Map<String, String[]> params = new HashMap<>();
		// Each parameter name keeps only one value, and for a name repeated in the query string
		// the last one wins (a "params" entry then overrides it). The servlet API's getParameter
		// gives the first of all the values instead.
		for (String pair : uri.getRawQuery() == null ? new String[0] : uri.getRawQuery().split("&")) {
			String[] kv = pair.split("=", 2);
			params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), new String[]{kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : ""});
		}
		JSONObject extra = json.optJSONObject("params", new JSONObject());
		extra.keySet().forEach(k -> params.put(k, new String[]{extra.get(k).toString()}));
		// Only the four methods below answer in this stub. Every other call, such as getMethod,
		// getHeader or getParameterValues, returns null, where a servlet container gives the
		// method name, the header and all values of the parameter.
		return (HttpServletRequest) Proxy.newProxyInstance(HostConsole.class.getClassLoader(), new Class<?>[]{HttpServletRequest.class}, (proxy, m, a) -> {
			switch (m.getName()) {
				// This gives the decoded path, while the servlet API's getRequestURI returns it
				// undecoded.
				case "getRequestURI": return uri.getPath();
				case "getQueryString": return uri.getRawQuery();
				case "getParameter": return params.containsKey(a[0]) ? params.get(a[0])[0] : null;
				case "getRemoteAddr": return "127.0.0.1";
				default: return null;
			}
		});
	}

	/** Finds a class of the module or the stand-in host by its simple or full name. */
	static Class<?> findClass(String name) throws Exception {
		if (name.contains(".")) {
			return Class.forName(name);
		}
		Path root = new File(HostConsole.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toPath();
		try (Stream<Path> files = Files.walk(root)) {
			Path p = files.filter(f -> f.getFileName().toString().equals(name + ".class")).findFirst().orElseThrow(() -> new ClassNotFoundException(name));
			String cn = root.relativize(p).toString().replace(File.separatorChar, '.');
			return Class.forName(cn.substring(0, cn.length() - ".class".length()));
		}
	}
}
