/*
 * Fetches the gateway agent installer once per version, verifies it and keeps it in the agent
 * download folder. The class initializer marks an installer already on disk as downloaded and
 * clears leftovers. checkAndDownloadAgent or downloadAgent then start a background thread that
 * runs download. That method streams the URL to a temporary file, compares its SHA-256 with the
 * expected checksum and renames it to the versioned name. The volatile downloadStatus is the only
 * shared state: callers poll it through downloadStatus(), and the thread moves it from DOWNLOADING
 * to DOWNLOAD_SUCCESS or DOWNLOAD_FAILED.
 */
package com.me.dsp.casb.op.component.agent;

import com.manageengine.dsp.casb.component.common.CasbGatewayVersion;
import com.manageengine.dsp.casb.constants.CasbPath;
import com.manageengine.dsp.casb.utils.CasbCommonUtils;
import com.manageengine.dsp.framework.zcp.impl.utils.ServerUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;

public class CasbAgentManager {

        private static final Logger LOGGER = Logger.getLogger("CPLogger");

        /**
         * Versioned installer name: the version's dots become hyphens, so version 1.2.3 gives
         * MeDspCpAgent-1-2-3.msi, which still matches FILENAME_FILTER.
         */
        private static String agentFileName = "MeDspCpAgent-" + CasbGatewayVersion.getCurrentVersion().replace(".", "-") + ".msi";

        private static String agentFilePath = CasbPath.agentDownloadFolder + agentFileName;

        /**
         * Download target before verification; its name has no hyphen, so FILENAME_FILTER never
         * matches it and only deleteTempFile removes it.
         */
        private static String agentFilePathTemp = CasbPath.agentDownloadFolder + "MeDspCpAgentTemp";
        
	/**
	 * A configured property overrides the URL; otherwise renameMSIURL builds the versioned
	 * default. The value is read once, at class load.
	 */
	public static String downloadUrl = ServerUtils.getProperty("com.me.dsp.casb.gateway.download_url", renameMSIURL());

        // Old and current gateway MSI IDs and service names
        public static final String MSI_ID_OLD = "{5255F8AE-728F-4E00-B96C-7AD704CE27AC}";
        public static final String MSI_ID = "{5255F8AE-728F-4E00-B96C-7AD704CE27AC}";

        public static final String SERVICE_NAME_OLD = "DSPWebGateway Agent";
        public static final String SERVICE_NAME = "ME DSP CP Gateway";
        
        /**
         * Matches installer names of every version in the download folder, the current one
         * included.
         */
        private static final FilenameFilter FILENAME_FILTER = new FilenameFilter() {
            @Override
            public boolean accept(File file, String name) {
                return (name.startsWith("MeDspCpAgent-"));
            }
        };
        private enum DownloadStatus {

                /**
                 * The numeric value is what downloadStatus() hands to callers.
                 */
                NOT_DOWNLOADED(0), DOWNLOADING(1), DOWNLOAD_SUCCESS(2), DOWNLOAD_FAILED(3);
                public int value;

                DownloadStatus(int value) {
                        this.value = value;
                }
        }
        /**
         * Its initializer runs before the static block below, so the block's DOWNLOAD_SUCCESS is
         * not overwritten. volatile lets polling threads see the download thread's updates.
         */
        private static volatile DownloadStatus downloadStatus = DownloadStatus.NOT_DOWNLOADED;

        public static String getDownloadUrl() {
                return downloadUrl;
        }

        public static int downloadStatus() {
                return downloadStatus.value;
        }

        public static String agentFilePath() {
                return agentFilePath;
        }

        static {
                try {
                        // An installer already on disk under the current versioned name counts as
                        // downloaded, so no new download starts after a restart.
                        if (new File(agentFilePath).exists()) {
                                downloadStatus = DownloadStatus.DOWNLOAD_SUCCESS;
                        }
                        deleteTempFile();
                        deletePreviousVersionAgentMSI();
                } catch (Exception ex) {

                        LOGGER.log(Level.INFO, CasbCommonUtils.getExLoggerPrefixText(), ex);
                }
        }
        /*
         Starts the download if it has not been attempted yet.
         */
        public static void checkAndDownloadAgent() {

                // DOWNLOAD_FAILED is not retried here; only a direct downloadAgent call retries.
                // This unlocked read is only a shortcut, since downloadAgent checks again under
                // its lock.
                if (downloadStatus == DownloadStatus.NOT_DOWNLOADED) {
                        downloadAgent();
                }

        }

        /*
         Download Agent only when status is NOT_DOWNLOADED or  DOWNLOAD_FAILED
         */
        public static synchronized void downloadAgent() {
                if (downloadStatus == DownloadStatus.NOT_DOWNLOADED || downloadStatus == DownloadStatus.DOWNLOAD_FAILED) {
                        // Set under the lock before the thread starts, so a concurrent or repeated
                        // call sees DOWNLOADING and starts no second thread.
                        downloadStatus = DownloadStatus.DOWNLOADING;
                        Thread thread = new Thread() {
                                @Override
                                public void run() {
                                        // Runs off the caller's thread: downloadAgent returns at
                                        // once and the outcome shows only in downloadStatus.
                                        download(downloadUrl, agentFilePath);
                                }
                        };
                        thread.start();
                }
        }

        /*
         Computes the SHA-256 hash of the downloaded temp file as a hex string
         */
        private static String getSHA256HashOfMSI() throws Exception {
                InputStream fis = new FileInputStream(agentFilePathTemp);
                byte[] buf = new byte[1024];
                MessageDigest complete = MessageDigest.getInstance("SHA-256");
                int n;
                do {
                        n = fis.read(buf);
                        if (n > 0) {
                                complete.update(buf, 0, n);
                        }
                } while (n != -1);
                fis.close();

                byte[] digest = complete.digest();
                String res = "";
                
                // Each byte becomes exactly two hex digits: adding 0x100 forces three digits and
                // substring(1) drops the leading one. For example, byte 0x0a gives 266, then
                // "10a", then "0a".
                for (int i = 0; i < digest.length; i++) {
                        res = res + (Integer.toString((digest[i] & 0xff) + 0x100, 16).substring(1));
                }
                
                return res;
        }

        /*
         Download Agent from download url to file path
         */
        private static void download(String url, String filePath) {
                // The client is closed on every path, and its connections and streams with it.
                try (CloseableHttpClient client = HttpClientBuilder.create().build()) {
                        LOGGER.info("Casb - CasbAgentManager - download");
                        // Files.copy below fails if the temp file already exists, so a leftover
                        // from an earlier failed attempt is removed first.
                        deleteTempFile();
                        deletePreviousVersionAgentMSI();
                        HttpGet request = new HttpGet(url);
                        HttpResponse response = client.execute(request);
                        HttpEntity entity = response.getEntity();
                        int responseCode = response.getStatusLine().getStatusCode();
                        // Any status other than 200 goes to the catch block, which marks the
                        // download as failed.
                        if (responseCode != 200) {
                                throw new Exception("Casb - CasbAgentManager - download failed :: responseCode " + responseCode);
                        }
                        InputStream is = entity.getContent();
                        Files.copy(is, Paths.get(agentFilePathTemp));
                        is.close();
                        client.close();
                        
                        // The comparison is a case-sensitive equals, so the expected checksum must
                        // be lowercase hex as produced by getSHA256HashOfMSI.
                        if (!CasbGatewayVersion.getCheckSum().equals(getSHA256HashOfMSI())) {
                                throw new Exception("Casb - CasbAgentManager - download failed :: Checksum Mismatch");
                        }

                        // Only a file whose checksum matched reaches the versioned name, which the
                        // static block and agentFilePath rely on.
                        new File(agentFilePathTemp).renameTo(new File(agentFilePath));

                        LOGGER.info("Casb - CasbAgentManager - download completed");
                        // Set last, so DOWNLOAD_SUCCESS becomes visible only after the renamed
                        // file is in place.
                        downloadStatus = DownloadStatus.DOWNLOAD_SUCCESS;
                } catch (Exception ex) {
                        LOGGER.log(Level.INFO, CasbCommonUtils.getExLoggerPrefixText(), ex);
                        // A partly written or mismatched temp file is removed, so the next
                        // downloadAgent call starts clean.
                        deleteTempFile();
                        downloadStatus = DownloadStatus.DOWNLOAD_FAILED;
                }
        }

        private static void deleteTempFile() {
                if (new File(agentFilePathTemp).exists()) {
                        new File(agentFilePathTemp).delete();
                }
        }
        
        private static void deletePreviousVersionAgentMSI(){
            File downloadFolder = new File(CasbPath.agentDownloadFolder);
            
                // Keeps the current version's installer, compared ignoring case, and deletes every
                // other version. If the folder cannot be listed, listFiles returns null and the
                // loop throws; both callers catch and log that.
                for (File file : downloadFolder.listFiles(FILENAME_FILTER)) {
                    if(!file.getName().equalsIgnoreCase(agentFileName)){
                            file.delete();
                    }
                }
        }
        private static String renameMSIURL(){
            
            String msiURLPath = "https://downloads.vendor.example/data-security/2043857/DSP-CloudProtection-Gateway-x64.msi"; // No I18N
            // Index 5 is the file name: splitting on "/" yields "https:", an empty string, the
            // host, two path segments, then the name.
            String oldFileName = msiURLPath.split("/")[5];
            String extension = oldFileName.split("\\.")[oldFileName.split("\\.").length-1];
            // Strips the extension and its dot before the hyphenated version is appended. With
            // version 1.2.3, DSP-CloudProtection-Gateway-x64.msi becomes
            // DSP-CloudProtection-Gateway-x64-1-2-3.msi.
            String newFileName = oldFileName.subSequence(0, oldFileName.length()-extension.length()-1).toString();
            String version = CasbGatewayVersion.getCurrentVersion().replaceAll("\\.", "-");
            newFileName = newFileName + "-" + version + "." + extension;
            // replace swaps every occurrence of the old name, which here appears only as the last
            // path segment.
            String newMsiURLPath = msiURLPath.replace(oldFileName, newFileName);
            return newMsiURLPath;
        }
}
