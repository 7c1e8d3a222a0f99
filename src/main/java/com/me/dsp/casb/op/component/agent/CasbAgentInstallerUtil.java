/*
 * Installs or removes a Windows agent package on a remote machine, and starts, stops or syncs that
 * agent. installUninstallPackage runs the steps in a fixed order: it drops any existing IPC$ and
 * ADMIN$ mappings to the machine, probes remote execution, rejects hosts that are not 64-bit, and
 * then runs msiexec through RemComHandler. The remote console text is turned into a message key by
 * getLocalizedStringStatus. Each remote step reloads the USER_NAME, PASSWORD and DOMAIN_NAME
 * credentials for the gateway, and a missing key becomes null. agentServiceAction and
 * syncDataToAgent instead read their credentials from a caller-supplied JSON object.
 */
package com.me.dsp.casb.op.component.agent;

import com.manageengine.dsp.casb.component.config.src.WebGateway;
import com.manageengine.dsp.casb.zcp.impl.base.AdapterCpServerCredentialBase;
import com.manageengine.dsp.framework.component.agent.AgentAndDriverStatus;
import com.manageengine.dsp.framework.objects.remcom.RemComHandler;
import com.manageengine.dsp.framework.utils.FAPPersUtil;
import com.manageengine.dsp.framework.zcp.impl.ImplSwitcher;
import com.manageengine.fap.common.server.ADHandler;
import com.manageengine.fap.common.server.rpc.FsRpcHandler;
import com.manageengine.fap.common.server.rpc.FsRpcMsgType;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class CasbAgentInstallerUtil {

    private static final Logger LOGGER = Logger.getLogger("CPLogger");
    /**
     * Remote command whose output is searched for "64" by is64BitOS.
     */
    private static final String OS_TYPE_COMMAND = "wmic cpu get datawidth";

    /**
     * Any exception from the preparation steps propagates to the caller, so the returned JSON only
     * describes the msiexec step. STATUS is true only for the two success keys; any other key or
     * raw text goes into MESSAGE with STATUS false.
     */
    public static JSONObject installUninstallPackage(WebGateway gateway, Boolean isInstall, InstallAgentJson installAgentJson) throws Exception {
        JSONObject result = new JSONObject();
        String installStatus = null;
        // The four backslashes in the Java literal become the UNC prefix "\\", giving for example
        // \\host\IPC$. Clearing stale mappings first lets RemComHandler open its own session with
        // the configured credentials.
        closeAllExistingConnections("\\\\" + gateway.config().sourceName() + "\\IPC$");
        closeAllExistingConnections("\\\\" + gateway.config().sourceName() + "\\ADMIN$");
        // Runs before any msiexec call, so bad credentials or an unreachable host fail here with
        // the remote error text.
        checkRemcom(gateway, installAgentJson);
        // Called only for its exception: a host whose CPU data width does not report 64 aborts the
        // whole operation.
        is64BitOS(gateway, installAgentJson);
        if (!isInstall) {
            installStatus = uninstallWindowsPackage(gateway, installAgentJson);
        } else {
            installStatus = installWindowsPackage(gateway, installAgentJson);
        }
        result.put("STATUS", ("fap_admin_gina_install_success".equalsIgnoreCase(installStatus) || "fap_admin_gina_uninstall_success".equalsIgnoreCase(installStatus)));
        result.put("MESSAGE", installStatus);
        return result;
    }

    /**
     * Removes the package under the current product code and, when they differ, also under the old
     * one. Only the last status is returned, so a failed first removal is hidden when the second
     * one runs.
     */
    private static String uninstallWindowsPackage(WebGateway gateway, InstallAgentJson installAgentJson) throws Exception {
        String uninstallStatus = uninstallWindowsPackage(gateway, installAgentJson, CasbAgentManager.MSI_ID);
        if (!CasbAgentManager.MSI_ID.equals(CasbAgentManager.MSI_ID_OLD)) {
            uninstallStatus = uninstallWindowsPackage(gateway, installAgentJson, CasbAgentManager.MSI_ID_OLD);
        }
        return uninstallStatus;
    }

    /**
     * The msiexec arguments start with a quote that is closed at "/norestart", so the remote side
     * receives them as one command line. /qn runs without UI and REBOOT=ReallySuppress avoids a
     * reboot.
     */
    private static String uninstallWindowsPackage(WebGateway gateway, InstallAgentJson installAgentJson, String msiId) throws Exception {
        LOGGER.info("Casb - installUninstallPackage - uninstallCommand - " + msiId);
        JSONObject credDetails = ImplSwitcher.getInstance(AdapterCpServerCredentialBase.class).credInfoAsJson(gateway);
        String userName = (credDetails.has("USER_NAME")) ? credDetails.get("USER_NAME").toString() : null;
        String passWord = (credDetails.has("PASSWORD")) ? credDetails.get("PASSWORD").toString() : null;
        String domainName = (credDetails.has("DOMAIN_NAME")) ? credDetails.get("DOMAIN_NAME").toString() : null;
        RemComHandler remcomHandler = new RemComHandler(userName, passWord, gateway.config().sourceName().toString(), domainName);
        ArrayList<String> ginaInputParams = remcomHandler.getPrefixQuery();
        // The log-level switch is inserted right after the first prefix element rather than
        // appended, so it stays ahead of the remote command.
        ginaInputParams.add(1, "/log:" + FAPPersUtil.getCurrentLogLevel());
        ginaInputParams.add("\"msiexec");
        ginaInputParams.add("/x");
        ginaInputParams.add(msiId);
        ginaInputParams.add("/qn");
        ginaInputParams.add("REBOOT=ReallySuppress");
        ginaInputParams.add("BACKUPGATEWAY=\"NO\"");
        ginaInputParams.add("/norestart\"");
        HashMap<String, String> outputMap = RemComHandler.runCommand(ginaInputParams);
        // Passing FALSE selects the uninstall success key when the command returns 0.
        String uninstallStatus = getLocalizedStringStatus(Boolean.FALSE, outputMap.get("ErrorStream"), outputMap.get("OutputStream"));
        LOGGER.info("Casb - installUninstallPackage - uninstallCommand - " + msiId + " - " + uninstallStatus);
        return uninstallStatus;
    }

    /**
     * Always removes any existing copy first, and ignores that outcome, so an install also works
     * as an upgrade or reinstall. Only the install status is reported.
     */
    private static String installWindowsPackage(WebGateway gateway, InstallAgentJson installAgentJson) throws Exception {
        uninstallWindowsPackage(gateway, installAgentJson);
        return installCommand(gateway, installAgentJson);
    }

    /**
     * Runs the agent package from CasbAgentManager.agentFilePath() with /c. It passes the
     * gateway's encrypted API key and the server URL as quoted installer properties, with /qn for
     * a silent run.
     */
    private static String installCommand(WebGateway gateway, InstallAgentJson installAgentJson) throws Exception {
        LOGGER.info("Casb - installUninstallPackage - installCommand ");
        JSONObject credDetails = ImplSwitcher.getInstance(AdapterCpServerCredentialBase.class).credInfoAsJson(gateway);
        String userName = (credDetails.has("USER_NAME")) ? credDetails.get("USER_NAME").toString() : null;
        String passWord = (credDetails.has("PASSWORD")) ? credDetails.get("PASSWORD").toString() : null;
        String domainName = (credDetails.has("DOMAIN_NAME")) ? credDetails.get("DOMAIN_NAME").toString() : null;
        RemComHandler remcomHandler = new RemComHandler(userName, passWord, gateway.config().sourceName().toString(), domainName);
        ArrayList<String> ginaInputParams = remcomHandler.getPrefixQuery();
        ginaInputParams.add(1, "/log:" + FAPPersUtil.getCurrentLogLevel());
        ginaInputParams.add("/c");
        ginaInputParams.add("\"" + CasbAgentManager.agentFilePath() + "\"");
        ginaInputParams.add("ENC_API_KEY=\"" + gateway.config().encApiKey() + "\"");
        // The URL is syntax-checked before it is sent to the remote machine; a malformed value
        // throws URISyntaxException and the install is not attempted.
        ginaInputParams.add("HOST_SERVER_URL=\"" + checkedServerUrl(installAgentJson.server_comm_url) + "\"");
        ginaInputParams.add("/qn");
        HashMap<String, String> outputMap = RemComHandler.runCommand(ginaInputParams);
        String installStatus = getLocalizedStringStatus(Boolean.TRUE, outputMap.get("ErrorStream"), outputMap.get("OutputStream"));
        LOGGER.info("Casb - installUninstallPackage - installCommand - " + installStatus);
        return installStatus;
    }

    /**
     * Parsing with java.net.URI is used only as validation; the original string is returned
     * unchanged, and null skips the check.
     */
    private static String checkedServerUrl(String url) throws URISyntaxException {
        if (url != null) {
            new URI(url);
        }
        return url;
    }

    /**
     * Runs "net use /delete <share>" locally. Its error output does not stop the flow, so a share
     * that was never mapped is not an error.
     */
    private static void closeAllExistingConnections(String shareName) throws Exception {
        LOGGER.info("Casb - installUninstallPackage - closeAllExistingConnections - " + shareName);
        ArrayList<String> command = new ArrayList<>();
        command.add("net");
        command.add("use");
        command.add("/delete");
        command.add(shareName);
        HashMap<String, String> outputMap = RemComHandler.runCommand(command);
        if (outputMap.get("ErrorStream").length() > 0) {
        }

    }

    /**
     * Reads the gateway's stored credentials and passes them to the public overload, which does
     * the actual probe.
     */
    private static void checkRemcom(WebGateway gateway, InstallAgentJson installAgentJson) throws Exception {
        LOGGER.info("Casb - installUninstallPackage - checkRemcom");
        JSONObject credDetails = ImplSwitcher.getInstance(AdapterCpServerCredentialBase.class).credInfoAsJson(gateway);
        String userName = (credDetails.has("USER_NAME")) ? credDetails.get("USER_NAME").toString() : null;
        String passWord = (credDetails.has("PASSWORD")) ? credDetails.get("PASSWORD").toString() : null;
        String domainName = (credDetails.has("DOMAIN_NAME")) ? credDetails.get("DOMAIN_NAME").toString() : null;
        checkRemcom(userName, passWord, gateway.config().sourceName().toString(), domainName);

    }

    /**
     * Runs ipconfig on the target as a harmless test of remote execution. Any text on the error
     * stream is thrown as an Exception carrying that text, so callers get the remote reason, such
     * as an access-denied message.
     */
    public static void checkRemcom(String userName, String passWord, String machineName, String domainName) throws Exception {

        RemComHandler remcomHandler = new RemComHandler(userName, passWord, machineName.toString(), domainName);
        ArrayList<String> ginaInputParams = remcomHandler.getPrefixQuery();
        ginaInputParams.add(1, "/log:" + FAPPersUtil.getCurrentLogLevel());
        ginaInputParams.add("ipconfig");
        HashMap<String, String> outputMap = RemComHandler.runCommand(ginaInputParams);
        if (outputMap.get("ErrorStream").length() > 0) {
            throw new Exception(outputMap.get("ErrorStream"));
        }

    }

    /**
     * Returns TRUE or throws; it never returns FALSE, because the check at the end turns a non-64
     * result into an Exception.
     */
    private static Boolean is64BitOS(WebGateway gateway, InstallAgentJson installAgentJson) throws Exception {
        LOGGER.info("Casb - installUninstallPackage - is64BitOS");
        Boolean is64Bit = Boolean.FALSE;
        JSONObject credDetails = ImplSwitcher.getInstance(AdapterCpServerCredentialBase.class).credInfoAsJson(gateway);
        String userName = (credDetails.has("USER_NAME")) ? credDetails.get("USER_NAME").toString() : null;
        String passWord = (credDetails.has("PASSWORD")) ? credDetails.get("PASSWORD").toString() : null;
        String domainName = (credDetails.has("DOMAIN_NAME")) ? credDetails.get("DOMAIN_NAME").toString() : null;
        RemComHandler remcomHandler = new RemComHandler(userName, passWord, gateway.config().sourceName().toString(), domainName);
        ArrayList<String> ginaInputParams = remcomHandler.getPrefixQuery();
        ginaInputParams.add(1, "/log:" + FAPPersUtil.getCurrentLogLevel());
        ginaInputParams.add(OS_TYPE_COMMAND);
        HashMap<String, String> outputMap = RemComHandler.runCommand(ginaInputParams);
        String output = outputMap.get("OutputStream");
        // This is a substring test, so any "64" anywhere in the output counts, for example
        // "DataWidth 64".
        if (output.contains("64")) {
            is64Bit = Boolean.TRUE;
        }
        if (!is64Bit) {
            throw new Exception("Not 64Bit Server");
        }

        return is64Bit;

    }

    /**
     * Turns RemComHandler's error and output streams into a message key or raw text. It first
     * picks a status from the stream contents, then replaces newlines with '.', then maps known
     * phrases and exit codes to keys. For example, an empty error stream with "Remote command
     * returned 1603(0x643)" becomes the substring from "Remote command returned" and finally
     * "fap_admin_gina_err_fatal_error".
     */
    private static String getLocalizedStringStatus(Boolean installAction, String systemStatus, String systemOutput){
        String installStatus = null;
        // Success needs both an empty or null error stream and exit code 0 in the output. A zero
        // exit code alongside error text counts as failure.
        if (((systemStatus == null || systemStatus.equals("")) && systemOutput.indexOf("Remote command returned 0(0x0)") != -1)) {
            if (installAction) {
                installStatus = "fap_admin_gina_install_success";
            } else {
                installStatus = "fap_admin_gina_uninstall_success";
            }
        } else { //install failure
            // The connection succeeded but no exit code was reported, so the remote command itself
            // did not complete.
            if (((systemStatus == null || systemStatus.equals("")) && systemOutput.indexOf("Initiating Connection to Remote Service . . .  Ok") != -1 && systemOutput.indexOf("Remote command returned") == -1)) {
                installStatus = "fap_admin_gina_err_could_not_install_client_software";
            } else if (systemStatus == null || (systemStatus.equals("") && systemOutput.indexOf("Remote command returned") != -1)) {
                installStatus = systemOutput.substring(systemOutput.indexOf("Remote command returned"));
            } else if (systemStatus.equals("") && systemOutput.indexOf("Initiating Connection to Remote Service . . .  Failed") == -1) {
                installStatus = "fap_admin_gina_network_path_invalid_cred";
            } else if (!systemStatus.equals("")) {
                installStatus = systemStatus.trim();
            } else {
                installStatus = "fap_admin_gina_err_couldnotconnect";
            }
        }
        /**
         * *** normalizing *****
         */
        if(installStatus.indexOf("\n") != -1){
            Pattern pattern = Pattern.compile("\n");
            Matcher matcher = pattern.matcher(installStatus);
            String normalizedStatus = matcher.replaceAll(".");
            installStatus = normalizedStatus;
        }
        // Whole-text matches use equalsIgnoreCase, while partial matches use indexOf. The first
        // matching branch wins, so the order matters.
        if (installStatus.equalsIgnoreCase("Initiating Connection to Remote Service . . .  Failed")) {
            /// Remote connection failed
            installStatus = "fap_admin_gina_err_remote_connection";
        } else if (installStatus.indexOf("network path was not found") != -1) {
            installStatus = "fap_admin_gina_network_path_not_found";
        } else if (installStatus.indexOf("Couldn't copy ADSelfServicePlusClientSoftware.msi") != -1) {
            installStatus = "fap_admin_gina_couldnt_copy_client_software";
        } else if (installStatus.indexOf("Couldn't connect to") != -1 && installStatus.indexOf("ADMIN$.Access is denied") != -1) {
            installStatus = "fap_config_gina_err_could_not_connect_adminshare_enable";
        } else if (installStatus.indexOf("Logon Failure: The target account name is incorrect") != -1) {
            installStatus = "fap_config_gina_err_logon_failure_target_ac_incorrect";
        } else if (installStatus.indexOf("Logon failure: unknown user name or bad password") != -1) {
            installStatus = "fap_config_gina_err_logon_failure_unknow_user_bad_pwd";
        } else if (installStatus.equalsIgnoreCase("Install action is Null")) {
            installStatus = "fap_admin_gina_no_install_action";
        } else if (installStatus.equalsIgnoreCase("Couldn't start remote service.Access is denied.")) {
            installStatus = "fap_admin_gina_couldnot_start_remote_service";
        } else if (installStatus.equalsIgnoreCase("Could not parse server install path")) {
            installStatus = "fap_admin_gina_couldnot_parse_server_install_path";
        } else if (installStatus.indexOf("Remote command returned") != -1) {
            if (installStatus.indexOf("(0x1)") != -1) {
                installStatus = "fap_admin_gina_err_incorrect";
            } else if (installStatus.indexOf("(0x666)") != -1) {
                installStatus = "fap_admin_gina_another_ver";
            } else if (installStatus.indexOf("(0x64E)") != -1) {
                installStatus = "fap_admin_gina_no_product";
            } else if (installStatus.indexOf("(0x652)") != -1) {
                installStatus = "fap_admin_gina_err_in_progress";
            } else if (installStatus.indexOf("(0x2)") != -1) {
                ///File on server is missing
                installStatus = "fap_admin_gina_no_file";
            } else if (installStatus.indexOf("(0x643)") != -1) {
                installStatus = "fap_admin_gina_err_fatal_error";
            }
        }

        return installStatus;

    }

    /**
     * Stops the named service on the gateway's machine with the stored credentials. A non-zero
     * status is only logged, and the method still returns true.
     */
    private static boolean stopService(WebGateway gateway, InstallAgentJson installAgentJson, String serviceName) throws Exception {
        LOGGER.info("Casb - installUninstallPackage - stopService - " + serviceName);
        int status = -1;
        String serverName = gateway.config().sourceName();
        JSONObject credDetails = ImplSwitcher.getInstance(AdapterCpServerCredentialBase.class).credInfoAsJson(gateway);
        String userName = (credDetails.has("USER_NAME")) ? credDetails.get("USER_NAME").toString() : null;
        String passWord = (credDetails.has("PASSWORD")) ? credDetails.get("PASSWORD").toString() : null;
        String domainName = (credDetails.has("DOMAIN_NAME")) ? credDetails.get("DOMAIN_NAME").toString() : null;
        status = ADHandler.stopService(serverName, userName, passWord, serviceName, domainName);
        if (status != 0) {
            LOGGER.log(Level.INFO, "Error occure while stoping agent service is {0}", status);
        }
        return Boolean.TRUE;
    }

    /**
     * Deletes the named service on the gateway's machine with the same credential lookup as
     * stopService. A non-zero status is only logged, and the method always returns true.
     */
    private static boolean deleteService(WebGateway gateway, InstallAgentJson installAgentJson, String serviceName) throws Exception {
        LOGGER.info("Casb - installUninstallPackage - deleteService - " + serviceName);
        int status = -1;
        String serverName = gateway.config().sourceName();
        JSONObject credDetails = ImplSwitcher.getInstance(AdapterCpServerCredentialBase.class).credInfoAsJson(gateway);
        String userName = (credDetails.has("USER_NAME")) ? credDetails.get("USER_NAME").toString() : null;
        String passWord = (credDetails.has("PASSWORD")) ? credDetails.get("PASSWORD").toString() : null;
        String domainName = (credDetails.has("DOMAIN_NAME")) ? credDetails.get("DOMAIN_NAME").toString() : null;
        status = ADHandler.deleteService(serverName, userName, passWord, serviceName, domainName);
        if (status != 0) {
            LOGGER.log(Level.INFO, "Error occure while deleting agent service is {0}", status);
        }
        return Boolean.TRUE;
    }

    /**
     * Starts or stops the agent service on SERVER_NAME. The result JSON has SUCCESS, MESSAGE and
     * STATUS: on success STATUS is an AgentAndDriverStatus value, and on failure it is the raw
     * error code.
     */
    public static JSONObject agentServiceAction(String action, JSONObject machineProp) throws Exception {
        JSONObject returnMap = new JSONObject();
        String userName = null;
        String password = null;
        String domainName = null;
        String serverName = null;
        String serviceName = null;
        Integer status = -1;
        // The user name and password are used only when IS_AUTHENTICATION_REQUIRED is the text
        // "true" in any case; otherwise both stay null. The domain is read in either case.
        if (machineProp.has("IS_AUTHENTICATION_REQUIRED") && machineProp.get("IS_AUTHENTICATION_REQUIRED").toString().equalsIgnoreCase("true")) {
            userName = null;
            password = null;
            if (machineProp.has("USER_NAME")) {
                userName = machineProp.get("USER_NAME").toString();
            }
            if (machineProp.has("PASSWORD")) {
                password = machineProp.get("PASSWORD").toString();
            }
        }
        if (machineProp.has("USER_DOMAIN_NAME")) {
            domainName = machineProp.get("USER_DOMAIN_NAME").toString();
        }
        // SERVER_NAME is required; org.json's get throws JSONException when the key is absent.
        serverName = machineProp.get("SERVER_NAME").toString();
        serviceName = "ManageEngineDataSecurityPlus -AgentService";
        // An action other than start or stop runs no command and leaves status at -1. It then
        // fails with the message "Failed with error code--1".
        if (action.equalsIgnoreCase("start")) {
            status = ADHandler.startService(serverName, userName, password, serviceName, domainName);
        } else if (action.equalsIgnoreCase("stop")) {
            status = ADHandler.stopService(serverName, userName, password, serviceName, domainName);
        }
        // A start reports AGENT_STARTING rather than a running state, since a zero status only
        // means the start request was accepted.
        if (status == 0) {
            returnMap.put("SUCCESS", true);
            Integer statusId = (action.equalsIgnoreCase("start")) ? AgentAndDriverStatus.AGENT_STARTING.toValue() : AgentAndDriverStatus.AGENT_STOPPED.toValue();
            String message = (action.equalsIgnoreCase("start")) ? AgentAndDriverStatus.AGENT_STARTING.toString() : AgentAndDriverStatus.AGENT_STOPPED.toString();
            returnMap.put("MESSAGE", message);
            returnMap.put("STATUS", statusId);
        } else {
            LOGGER.log(Level.SEVERE, "Agent service action failed with error code - {0} for action -{1}", new Object[]{status, action});
            returnMap.put("SUCCESS", false);
            returnMap.put("MESSAGE", getErrorCodeMessage(status));
            returnMap.put("STATUS", status);
        }
        return returnMap;
    }

    /**
     * Turns the numeric status of a service start or stop call into readable text. Codes without
     * an entry fall back to "Failed with error code-<code>", and null gives a generic message.
     */
    private static String getErrorCodeMessage(Integer code) {
        if (code == null) {
            return "Error occured";
        }
        if (code.equals(1051)) {
            return "A stop control has been sent to a service that other running services are dependent on";
        } else if (code.equals(1052)) {
            return "The requested control is not valid for this service";
        } else if (code.equals(1053)) {
            return "The service did not respond to the start or control request in a timely fashion.";
        } else if (code.equals(1054)) {
            return "A thread could not be created for the service";
        } else if (code.equals(1055)) {
            return "The service database is locked";
        } else if (code.equals(1056)) {
            return "An instance of the service is already running";
        } else if (code.equals(1056)) {
            return "An instance of the service is already running";
        } else if (code.equals(1057)) {
            return "The account name is invalid or does not exist, or the password is invalid for the account name specified.";
        } else if (code.equals(1058)) {
            return "The service cannot be started, either because it is disabled or because it has no enabled devices associated with it";
        } else if (code.equals(1059)) {
            return "Circular service dependency was specified";
        } else if (code.equals(1060)) {
            return "The specified service does not exist as an installed service";
        } else if (code.equals(1061)) {
            return "The service cannot accept control messages at this time";
        } else if (code.equals(1062)) {
            return "The service has not been started.";
        } else if (code.equals(1063)) {
            return "The service process could not connect to the service controller";
        } else if (code.equals(1064)) {
            return "An exception occurred in the service when handling the control request";
        } else if (code.equals(1069)) {
            return "The service did not start due to a logon failure";
        } else if (code.equals(1070)) {
            return "After starting, the service hung in a start-pending state";
        } else if (code.equals(1071)) {
            return "The specified service database lock is invalid";
        } else if (code.equals(1072)) {
            return "The specified service has been marked for deletion";
        } else if (code.equals(1073)) {
            return "The specified service already exists";
        } else if (code.equals(1075)) {
            return "The dependency service does not exist or has been marked for deletion";
        } else if (code.equals(1078)) {
            return "The name is already in use as either a service name or a service display name";
        }
        return "Failed with error code-" + code;
    }

    /**
     * Sends syncInfo as a JSON string to the agent's RPC endpoint and returns notifyAgent's result
     * directly. The credential rules match agentServiceAction.
     */
    public static boolean syncDataToAgent(JSONObject userCredientials, JSONObject syncInfo, Integer agentSyncID) throws Exception {
        // AGENT_ID is required and must be numeric; getLong throws JSONException otherwise.
        Long agentID = userCredientials.getLong("AGENT_ID");
        String userName = null;
        String password = null;
        String domainName = null;
        String serverName = null;
        if (userCredientials.has("IS_AUTHENTICATION_REQUIRED") && userCredientials.get("IS_AUTHENTICATION_REQUIRED").toString().equalsIgnoreCase("true")) {
            userName = null;
            password = null;
            if (userCredientials.has("USER_NAME")) {
                userName = userCredientials.get("USER_NAME").toString();
            }
            if (userCredientials.has("PASSWORD")) {
                password = userCredientials.get("PASSWORD").toString();
            }
        }
        if (userCredientials.has("USER_DOMAIN_NAME")) {
            domainName = userCredientials.get("USER_DOMAIN_NAME").toString();
        }
        serverName = userCredientials.get("SERVER_NAME").toString();
        // agentSyncID must map to a defined FsRpcMsgType through valueOf.
        boolean success = FsRpcHandler.notifyAgent(agentID, serverName, userName, password, domainName, FsRpcMsgType.valueOf(agentSyncID), syncInfo.toString(), false);
        return success;
    }


    /**
     * Holds the install inputs. Only server_comm_url is read in this file, by installCommand. As a
     * non-static inner class, it needs an enclosing CasbAgentInstallerUtil instance to be created.
     */
    public class InstallAgentJson {

        public Long server_id;
        public String server_comm_url;
        public String userName;
        public String password;
        public String splitDomainName;
        public String splitUserName;


         public void parseDomainName() throws Exception {
            // A null user name also clears the password and both split fields, so the object is
            // left with no partial credentials.
            if (userName == null) {
                password = null;
                splitDomainName = null;
                splitUserName = null;
            } else {

                if (userName.contains("\\")) {
                    splitDomainName = userName.substring(0, userName.indexOf("\\"));
                    splitUserName = userName.substring(userName.indexOf("\\") + 1);

                } else if (userName.contains("@")) {
                    splitUserName = userName.substring(0, userName.indexOf("@"));
                    splitDomainName = userName.substring(userName.indexOf("@") + 1);

                } else {
                    throw new Exception();
                }

            }

        }
    }
}
