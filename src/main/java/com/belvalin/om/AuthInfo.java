/*
 * Holds one process-wide record of the device's identity and client profile. getInstance() creates
 * it lazily, and JZAuth and RegisterCallback share it. The constructor derives the credential pair
 * from DeviceInfo. When the registered flag is set, it also reloads the profile fields from
 * PrefsStore, using the keys RegisterCallback writes after a successful registration. Setters fill
 * in the profile before registerDevice() turns the object's map into the request body. toString()
 * gives the same data as JSON without the secret values.
 */
package com.belvalin.om;

import com.belvalin.om.util.DataUtils;
import com.belvalin.om.util.DeviceInfo;
import com.belvalin.om.util.PrefsStore;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;
import org.json.JSONStringer;

public class AuthInfo implements Serializable {
    private String clientId;//设备ID
    /**
     * MD5 of the device serial, sent together with clientId as the Basic credentials for token
     * requests.
     */
    private String clientSecret;
    /**
     * Raw device serial. It is kept out of toString() just like clientSecret.
     */
    private String secret;

    private String clientName;//客户机构名称
    private String contact;//联系人
    private String contactInformation;//联系方式
    private String loc;
    private String dishiId;//地市
    private String dishiName;//地市名称
    private String quxianId;//区县
    private String quxianName;//区县名称
    private String jiedaoId;//街道
    private String jiedaoName;//街道名称
    private String time;
    private String currentVersion;//当前应用版本号

    private String serialNumber;//sn
    /**
     * Input to DeviceInfo.buildDeviceId. Changing it through setVendor regenerates clientId.
     */
    private String vendor;//公司
    private String deviceType;//设备类型
    private String activationCode;//激活码

    private static AuthInfo mInstance;

    public AuthInfo() {
        if (vendor != null && !"".equals(vendor)) {
            this.clientId = DeviceInfo.buildDeviceId(this.vendor);
        }
        // secret and clientSecret come from the same serial. clientSecret is derived only when a
        // serial is available, so without one both stay null here.
        secret = DeviceInfo.getSerial();
        if (secret != null) {
            this.clientSecret = DataUtils.md5(DeviceInfo.getSerial());
        }
        // Profile fields are restored only once registration has been recorded. An unregistered
        // device keeps them null until the setters run, and any key missing from storage comes
        // back as an empty string.
        if (JZAuth.getInstance().checkAuth()) {
            clientName = PrefsStore.getInstance().getString("client_name", "");
            contact = PrefsStore.getInstance().getString("contact", "");
            contactInformation = PrefsStore.getInstance().getString("contact_information", "");
            loc = PrefsStore.getInstance().getString("loc", "");
            dishiId = PrefsStore.getInstance().getString("dishi_id", "");
            dishiName = PrefsStore.getInstance().getString("dishi_name", "");
            quxianId = PrefsStore.getInstance().getString("quxian_id", "");
            // This key is upper-case here and in RegisterCallback, so both places must change
            // together.
            quxianName = PrefsStore.getInstance().getString("QUXIAN_NAME", "");
            jiedaoId = PrefsStore.getInstance().getString("jiedao_id", "");
            jiedaoName = PrefsStore.getInstance().getString("jiedao_name", "");
            time = PrefsStore.getInstance().getString("time", "");
        }
    }

    /**
     * Double-checked locking builds only one AuthInfo even when the first calls are concurrent.
     * The first construction reads PrefsStore and DeviceInfo, which JZAuth.initialize() sets up
     * before it first calls this method.
     */
    public static AuthInfo getInstance() {
        if (mInstance == null) {
            synchronized (AuthInfo.class) {
                if (mInstance == null) {
                    mInstance = new AuthInfo();
                }
            }
        }
        return mInstance;
    }

    public String getClientId() {
        return clientId;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public String getClientName() {
        return clientName;
    }

    public void setClientName(String clientName) {
        this.clientName = clientName;
    }

    public String getContact() {
        return contact;
    }

    public void setContact(String contact) {
        this.contact = contact;
    }

    public String getContactInformation() {
        return contactInformation;
    }

    public void setContactInformation(String contactInformation) {
        this.contactInformation = contactInformation;
    }

    public String getLoc() {
        return loc;
    }

    public void setLoc(String loc) {
        this.loc = loc;
    }

    public String getDishiId() {
        return dishiId;
    }

    public void setDishiId(String dishiId) {
        this.dishiId = dishiId;
    }

    public String getDishiName() {
        return dishiName;
    }

    public void setDishiName(String dishiName) {
        this.dishiName = dishiName;
    }

    public String getQuxianId() {
        return quxianId;
    }

    public void setQuxianId(String quxianId) {
        this.quxianId = quxianId;
    }

    public String getQuxianName() {
        return quxianName;
    }

    public void setQuxianName(String quxianName) {
        this.quxianName = quxianName;
    }

    public String getJiedaoId() {
        return jiedaoId;
    }

    public void setJiedaoId(String jiedaoId) {
        this.jiedaoId = jiedaoId;
    }

    public String getJiedaoName() {
        return jiedaoName;
    }

    public void setJiedaoName(String jiedaoName) {
        this.jiedaoName = jiedaoName;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getCurrentVersion() {
        return currentVersion;
    }

    /**
     * Package-private. JZAuth.initialize() fills it from the host app's versionName, or with an
     * empty string if that lookup failed.
     */
    void setCurrentVersion(String currentVersion) {
        this.currentVersion = currentVersion;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getVendor() {
        return vendor;
    }

    public void setVendor(String vendor) {
        this.vendor = vendor;
        // Only a non-empty vendor rebuilds clientId. A null or empty value leaves the previous
        // clientId in place.
        if (vendor != null && !"".equals(vendor)) {
            this.clientId = DeviceInfo.buildDeviceId(this.vendor);
        }
    }

    /**
     * Returns true when vendor is missing (null or empty). JZAuth treats true as the error case
     * and reports code 102.
     */
    boolean checkVendor() {
        return this.vendor == null || "".equals(this.vendor);
    }

    /**
     * Recomputes all three credential values without the null checks used elsewhere.
     * registerDevice calls it while clientId is still null and reports error 103 if it stays null.
     */
    void generateID() {
        clientId = DeviceInfo.buildDeviceId(this.vendor);
        secret = DeviceInfo.getSerial();
        clientSecret = DataUtils.md5(DeviceInfo.getSerial());
    }

    public String getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public String getActivationCode() {
        return activationCode;
    }

    public void setActivationCode(String activationCode) {
        this.activationCode = activationCode;
    }

    @Override
    public String toString() {
        // Starts from DataUtils.toMap(this), the same map registerDevice posts. It then copies
        // every key except the three excluded ones.
        JSONObject jsonObject = new JSONObject(DataUtils.toMap(this));
        List<String> exclude = Arrays.asList("clientSecret", "mInstance", "secret");
        try {
            JSONStringer jsonStringer = new JSONStringer();
            jsonStringer.object();
            Iterator<String> iterator = jsonObject.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                if (!exclude.contains(key)) {
                    jsonStringer.key(key).value(jsonObject.opt(key));
                }
            }
            return jsonStringer.endObject().toString();
        } catch (Exception e) {
            return "";
        }
    }
}
