// Stand-in for the host's dump worker: a thread over a folder of processed files that hands each file to the module's process().
package com.manageengine.dsp.framework.component.dumptorepository;

import com.adventnet.db.api.RelationalAPI;
import com.manageengine.dsp.framework.utils.CommonUtil;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

public abstract class DumpFileToRepository implements Runnable {

	protected static final Logger logger = Logger.getLogger(DumpFileToRepository.class.getName());
	protected final File tmpFolder;
	protected final String dbName = CommonUtil.getDBServerName();
	protected volatile boolean shutDown;
	private final File backupFolder;
	private final String name;
	private final Queue<Object[]> tempFiles = new ConcurrentLinkedQueue<>();
	private Thread worker;

	protected DumpFileToRepository(String name, String tmpFolder, String backupFolder) {
		this.name = name;
		this.tmpFolder = new File(tmpFolder);
		this.backupFolder = new File(backupFolder);
		this.tmpFolder.mkdirs();
	}

	protected abstract void process();

	public String getName() {
		return name;
	}

	public synchronized void start() {
		if (worker == null || !worker.isAlive()) {
			shutDown = false;
			worker = new Thread(this, name);
			worker.setDaemon(true);
			worker.start();
		}
	}

	public synchronized void stop() throws InterruptedException {
		shutDown = true;
		if (worker != null) {
			worker.interrupt();
			worker.join();
			worker = null;
		}
	}

	/** Queues the folder's processed files (*.txt), oldest first, each with its row count (one row a line). */
	protected void readTempFileList() {
		File[] files = tmpFolder.listFiles((dir, file) -> file.endsWith(".txt"));
		if (files == null) {
			return;
		}
		Arrays.sort(files, Comparator.comparingLong(File::lastModified));
		for (File file : files) {
			try (Stream<String> lines = Files.lines(file.toPath())) {
				tempFiles.add(new Object[]{file.getName(), (int) lines.count()});
			} catch (Exception e) {
				logger.log(Level.WARNING, name + " : cannot read " + file, e);
			}
		}
	}

	protected boolean isTempFileListEmpty() {
		if (tempFiles.isEmpty()) {
			readTempFileList();
		}
		return tempFiles.isEmpty();
	}

	protected Object[] pollTempFile() {
		return tempFiles.poll();
	}

	/** Processed files are named {@code <table>.<millis>_<n>.txt}. */
	protected String getTableNameFromFileName(String fileName) {
		int dot = fileName.indexOf('.');
		return dot > 0 ? fileName.substring(0, dot) : null;
	}

	protected void triggerCallback(String fileName) {
		logger.log(Level.FINE, "{0} : processed {1}", new Object[]{name, fileName});
	}

	protected void deleteFile(String filePath) {
		new File(filePath).delete();
	}

	protected void movetoBackupFolder(String filePath, String tableName) {
		try {
			File file = new File(filePath);
			backupFolder.mkdirs();
			Files.move(file.toPath(), new File(backupFolder, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (Exception e) {
			logger.log(Level.WARNING, name + " : cannot move " + filePath + " to " + backupFolder, e);
		}
	}

	protected void executeCommand(String sql) throws Exception {
		try (Connection c = RelationalAPI.getInstance().getConnection(); Statement st = c.createStatement()) {
			st.execute(sql);
		}
	}
}
