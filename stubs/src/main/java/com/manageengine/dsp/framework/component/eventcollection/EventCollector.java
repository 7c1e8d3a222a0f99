// Stand-in for the host's event pipeline: spools upload batches to files, queues them, runs them on a pool and writes rows to processed files named after their table.
package com.manageengine.dsp.framework.component.eventcollection;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.persistence.Row;
import com.manageengine.dsp.framework.component.dumptorepository.DumpFileToRepository;
import com.manageengine.dsp.framework.zcp.utils.ThreadManager;

import java.io.File;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.StringJoiner;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class EventCollector {

	protected static final Logger logger = Logger.getLogger(EventCollector.class.getName());
	protected final File tmpFolder;
	private final File processedFolder;
	private final Queue<String> dataList = new ConcurrentLinkedQueue<>();
	private final AtomicInteger fileCount = new AtomicInteger();
	private ThreadPoolExecutor pool;

	protected EventCollector(String tmpFolderPath, String name, String processedFolder, DumpFileToRepository dumpObject, int maxRows) {
		this.tmpFolder = new File(tmpFolderPath);
		this.processedFolder = new File(processedFolder);
		this.tmpFolder.mkdirs();
		this.processedFolder.mkdirs();
	}

	public abstract void processEvent(HashMap dataMap);

	public abstract String dumpEventToFile(HashMap dataMap);

	public void initializeThreadPool(String poolName, Object lock, Thread queueThread, int size) {
		pool = ThreadManager.setupExecutorService(poolName, size);
		queueThread.setDaemon(true);
		queueThread.start();
	}

	public void addEventsInQueue(HashMap dataMap) {
		dataList.add(dumpEventToFile(dataMap));
	}

	public String pollDataList() {
		return dataList.poll();
	}

	public boolean canExecuteTask() {
		return pool.getQueue().size() < pool.getMaximumPoolSize();
	}

	public void executeTask(Runnable task) {
		pool.execute(task);
	}

	public EventCollector getFileWriterObject() {
		return this;
	}

	/** Gives rows without a value in the table's generated key column the next values of the one sequence of all event tables. */
	private static void fillGeneratedKeys(TableDefinition td, List<Row> rows) throws Exception {
		int serial = td.serialIndex();
		if (serial < 0) {
			return;
		}
		String column = td.cols.get(serial);
		try (Connection c = RelationalAPI.getInstance().getConnection();
				PreparedStatement ps = RelationalAPI.prepare(c, "SELECT nextval('EventRowIds') FROM generate_series(1, ?)", List.of(rows.size()));
				ResultSet rs = ps.executeQuery()) {
			for (Row row : rows) {
				if (rs.next() && row.get(column) == null) {
					row.set(column, rs.getLong(1));
				}
			}
		}
	}

	/** Writes the rows to one processed file per table: one row a line, PostgreSQL COPY text format, columns in table order. */
	public void addRows(ArrayList<Row> rows) {
		Map<String, List<Row>> byTable = new LinkedHashMap<>();
		for (Row row : rows) {
			byTable.computeIfAbsent(row.getTableName(), t -> new ArrayList<>()).add(row);
		}
		for (Map.Entry<String, List<Row>> entry : byTable.entrySet()) {
			File part = new File(processedFolder, entry.getKey() + "." + System.currentTimeMillis() + "_" + fileCount.incrementAndGet() + ".part");
			try {
				TableDefinition td = MetaDataUtil.getTableDefinitionByName(entry.getKey());
				List<?> columns = td.getColumnNames();
				fillGeneratedKeys(td, entry.getValue());
				try (PrintWriter out = new PrintWriter(Files.newBufferedWriter(part.toPath()))) {
					for (Row row : entry.getValue()) {
						StringJoiner line = new StringJoiner("\t", "", "\n");
						for (Object column : columns) {
							Object value = row.get(column.toString());
							line.add(value == null ? "\\N" : value.toString().replace("\\", "\\\\").replace("\t", "\\t").replace("\n", "\\n").replace("\r", "\\r"));
						}
						out.print(line);
					}
				}
				Files.move(part.toPath(), new File(processedFolder, part.getName().replace(".part", ".txt")).toPath(), StandardCopyOption.ATOMIC_MOVE);
			} catch (Exception e) {
				logger.log(Level.WARNING, "Cannot write processed rows of " + entry.getKey(), e);
			}
		}
	}
}
