/*
 * Stores, reads back and checks the credentials a web gateway source uses. updateCred turns
 * incoming creds into a source-detail JSON keyed by SOURCE_ID and hands it to
 * CasbSourceManager.addORUpdateSource. credInfoAsJson reads that stored record back, whose keys
 * are lowercase, and when a domain ID is present it takes the user name and password from the
 * domain source instead. validateCredentials resolves user, password and domain the same way, or
 * derives the domain from the user name, and passes them to CasbAgentInstallerUtil.checkRemcom.
 */
package com.me.dsp.casb.op.zcp.impl.op;

import com.manageengine.dsp.casb.component.config.src.CasbSourceManager;
import com.manageengine.dsp.casb.component.config.src.WebGateway;
import com.manageengine.dsp.casb.zcp.impl.base.AdapterCpServerCredentialBase;
import com.manageengine.dsp.framework.component.source.DspSourceManager;
import com.manageengine.dsp.framework.objects.source.DomainSource;
import com.me.dsp.casb.op.component.agent.CasbAgentInstallerUtil;

import org.json.JSONObject;

public class AdapterCpServerCredentialOp implements AdapterCpServerCredentialBase {

    /**
     * creds must hold IS_AUTHENTICATION_REQUIRED, since getBoolean throws when it is absent; when
     * it is false only SOURCE_ID and SOURCE_NAME are sent, with neither the flag nor any
     * credential keys.
     */
    public void updateCred(JSONObject creds,WebGateway webGateway) throws Exception
    {
        JSONObject sourceDetail = new JSONObject();
        sourceDetail.put("SOURCE_ID", webGateway.config().sourceID());
        sourceDetail.put("SOURCE_NAME",webGateway.config().sourceName());
        Boolean isAuthReq = creds.getBoolean("IS_AUTHENTICATION_REQUIRED");
        if(isAuthReq)
        {
            // AUTH_TYPE must be present once authentication is required; a value other than 1 or 2
            // adds the flag but no credential fields.
            Integer authType = creds.getInt("AUTH_TYPE");
            sourceDetail.put("IS_AUTHENTICATION_REQUIRED" , isAuthReq);
            if(authType == 1)
            {
                // Type 1 is domain based: user name and password are set to JSONObject.NULL so the
                // stored values are cleared rather than left as they were.
                Long domainID = creds.has("DOMAIN_ID") ? creds.getLong("DOMAIN_ID") : null;
                String domainName = creds.has("DOMAIN_NAME") ? creds.get("DOMAIN_NAME").toString() : null;
                JSONObject domainJson = new JSONObject();
                // In org.json, putting a null value removes or omits the key, so a missing
                // DOMAIN_ID or DOMAIN_NAME leaves OTHER_INFO without that key.
                domainJson.put("DOMAIN_ID",domainID);
                domainJson.put("DOMAIN_NAME",domainName);
                sourceDetail.put("OTHER_INFO",domainJson);
                sourceDetail.put("USER_NAME",JSONObject.NULL);
                sourceDetail.put("PASSWORD",JSONObject.NULL);
            }
            else if(authType == 2)
            {
                // Type 2 carries direct credentials; an absent key yields null, which put omits,
                // unlike the explicit NULL used for type 1, and OTHER_INFO is not set.
                String userName = creds.has("USER_NAME") ? creds.get("USER_NAME").toString() : null;
                String passWord = creds.has("PASSWORD") ? creds.get("PASSWORD").toString() : null;
                sourceDetail.put("USER_NAME",userName);
                sourceDetail.put("PASSWORD",passWord);
            }
        }
        CasbSourceManager.addORUpdateSource(sourceDetail);
    }

    public boolean isAuthReq(WebGateway webGateway) throws Exception
    {
        JSONObject sourceDetails = CasbSourceManager.getSourceDetails(webGateway.config().sourceID());
        // The stored record nests the source row under DspCasbSource_JSON with lowercase column
        // names, hence toLowerCase on the key.
        return sourceDetails.getJSONObject("DspCasbSource_JSON").getBoolean("IS_AUTHENTICATION_REQUIRED".toLowerCase());
    }

    @Override
    public JSONObject credInfoAsJson(WebGateway webGateway) throws Exception
    {
        JSONObject credDetails = new JSONObject();
        credDetails.put("SOURCE_ID",webGateway.config().sourceID());
        JSONObject sourceDetails = CasbSourceManager.getSourceDetails(webGateway.config().sourceID());
        JSONObject casbSourceJson = sourceDetails.getJSONObject("DspCasbSource_JSON");
        Boolean isAuthReq = casbSourceJson.getBoolean("IS_AUTHENTICATION_REQUIRED".toLowerCase());
        credDetails.put("IS_AUTHENTICATION_REQUIRED",isAuthReq);
        if(isAuthReq)
        {
            // The credentials row sits under DspCredentials_JSON; OTHER_INFO is stored as a string
            // and is parsed into a JSONObject, and get throws if it is missing.
            JSONObject credJson = sourceDetails.getJSONObject("DspCredentials_JSON");
            JSONObject credOtherInfoJson = new JSONObject(credJson.get("OTHER_INFO".toLowerCase()).toString());
            String userName = credJson.get("USER_NAME".toLowerCase()).toString();
            String passWord = credJson.get("PASSWORD".toLowerCase()).toString();
            Long domainID = credOtherInfoJson.has("DOMAIN_ID") ? credOtherInfoJson.getLong("DOMAIN_ID") : null;
            String domainName = credOtherInfoJson.has("DOMAIN_NAME") ? credOtherInfoJson.get("DOMAIN_NAME").toString() : null;
            Boolean isDomainAuthReq = null;
            // With a domain ID, the domain source overrides the stored name, user and password; if
            // that domain needs no authentication both are nulled, and put then leaves USER_NAME
            // and PASSWORD out. Without a domain ID, IS_DOMAIN_AUTH_REQ stays null and is omitted.
            if(domainID != null)
            {
                DomainSource domainSource = (DomainSource) DspSourceManager.getInstance().getSource(domainID);
                domainName = domainSource.getDomainName();
                isDomainAuthReq = domainSource.getIsAuthenticationRequired();
                if(isDomainAuthReq){
                    userName = domainSource.getUserName();
                    passWord = domainSource.getPassword();
                }
                else{
                    userName = passWord = null;
                }
            }
            credDetails.put("USER_NAME",userName);
            credDetails.put("PASSWORD",passWord);
            credDetails.put("IS_DOMAIN_AUTH_REQ",isDomainAuthReq);
            credDetails.put("DOMAIN_ID",domainID);
            credDetails.put("DOMAIN_NAME",domainName);
            credDetails.put("OTHER_INFO",credOtherInfoJson);
            credDetails.put("DOMAIN_ID",domainID);
        }
        return credDetails;
    }

    public boolean validateCredentials(String userName,String passWord,String machineName,JSONObject otherInfo) throws Exception
    {
        String domainName = null;
        if(otherInfo.has("DOMAIN_ID"))
        {
            Long domainID = otherInfo.getLong("DOMAIN_ID");
            DomainSource domainSource = (DomainSource) DspSourceManager.getInstance().getSource(domainID);
            boolean isDomainAuthReq = domainSource.getIsAuthenticationRequired();
            if(isDomainAuthReq){
                domainName = domainSource.getDomainName();
                userName = domainSource.getUserName();
                passWord = domainSource.getPassword();
            }
            else{
                // A domain that needs no authentication sends nulls for user, password and domain
                // to the check.
                userName = passWord = domainName = null;
            }
        }
        else
        {
            domainName = machineName;
            if(userName != null)
            {
                if (userName.contains("\\"))
                {
                    domainName = userName.substring(0, userName.indexOf("\\"));
                }
                else if (userName.contains("@"))
                {
                    domainName = userName.substring(userName.indexOf("@") + 1);
                }
            }
        }
        CasbAgentInstallerUtil.checkRemcom(userName, passWord, machineName, domainName);
        // Success is returned whenever checkRemcom returns; a failed check reaches the caller as
        // an exception.
        return Boolean.TRUE;
    }
}
