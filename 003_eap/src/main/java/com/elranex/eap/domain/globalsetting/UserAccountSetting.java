/*
 * Stores one account's user name and password in the shared "setting" collection and keeps both
 * encrypted inside the object. The setters encrypt with AesUtil under the key from
 * decodeSeedString and store the ciphertext as a hex string. The getters reverse those steps, so
 * callers see plain text while the fields hold hex.
 */
package com.elranex.eap.domain.globalsetting;

import com.elranex.eap.util.AesUtil;

import org.springframework.data.annotation.Id;
import org.springframework.data.annotation.Transient;
import org.springframework.data.mongodb.core.index.Indexed;
import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "setting")
public class UserAccountSetting {
    
    @Id
    private String id;
    
    private String userName;
    
    private String password;
    
    /**
     * oldName and oldPassword are not saved, and unlike userName and password they are kept
     * exactly as given, without encryption.
     */
    @Transient
    private String oldName;
    
    @Transient
    private String oldPassword;

    @Indexed
    private String site;

    /**
     * Starts at "userAccount", whereas TimeSetting leaves its own key null in the same collection.
     */
    private String key = "userAccount";

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getSite() {
        return site;
    }

    public void setSite(String site) {
        this.site = site;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUserName() {
        // Decodes the hex, decrypts it with the same seed key the setter used, and builds the
        // String with the platform default charset. Spring Data reads and writes the field
        // directly, not through this getter, so the stored value stays hex.
        byte[] decryptUserFrom = AesUtil.fromHexString(this.userName);
        byte[] decryptUserResult = AesUtil.decryptBytes(decryptUserFrom, AesUtil.decodeSeedString());
        String userResult = new String(decryptUserResult);
        return userResult;
    }

    public void setUserName(String userName) {
        // Encrypts before storing, then converts the ciphertext bytes to hex so it fits a String
        // field.
        byte[] userEncrypt = AesUtil.encryptBytes(userName, AesUtil.decodeSeedString());
        String userEncryptString = AesUtil.toHexString(userEncrypt);
        this.userName = userEncryptString;
    }

    public String getPassword() {
        byte[] decryptPassFrom = AesUtil.fromHexString(this.password);
        byte[] decryptPassResult = AesUtil.decryptBytes(decryptPassFrom, AesUtil.decodeSeedString());
        String passResult = new String(decryptPassResult);
        return passResult;
    }

    public void setPassword(String password) {
        byte[] passEncrypt = AesUtil.encryptBytes(password, AesUtil.decodeSeedString());
        String passEncryptString = AesUtil.toHexString(passEncrypt);
        this.password = passEncryptString;
    }



    /**
     * Returns the stored hex form as it is, without the decryption getUserName applies;
     * compPassword does the same for the password.
     */
    public String compUserName(){
        return this.userName;
    }
    public String compPassword(){
        return this.password;
    }
    
    public String getOldName() {
        return oldName;
    }

    public void setOldName(String oldName) {
        this.oldName = oldName;
    }

    public String getOldPassword() {
        return oldPassword;
    }

    public void setOldPassword(String oldPassword) {
        this.oldPassword = oldPassword;
    }

    @Override
    public String toString() {
        // Prints the hex forms of userName and password, read straight from the fields instead of
        // through the decrypting getters.
        return "UserAccountSetting [id=" + id + ", userName=" + userName + ", password=" + password + "]";
    }

    
}
