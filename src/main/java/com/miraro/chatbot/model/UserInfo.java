/*
 * A mutable holder for the user's identity and options. AppData creates one empty instance, and
 * ConnectTask copies every field except userPic into the login object. Every field starts null,
 * and org.json's put drops a key whose value is null, so unset fields are left out of the login.
 */
package com.miraro.chatbot.model;

public class UserInfo {

    /**
     * ConnectTask's MQTT step builds the client id and topics from it: for user 42, the client id
     * is "chat-42".
     */
    private String userId;
    private String serverId;
    private String userName;
    private String userPic;
    private String customData;
    private String parseId;
    private String showConversationFlag;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getServerId() {
        return serverId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserPic() {
        return userPic;
    }

    public void setUserPic(String userPic) {
        this.userPic = userPic;
    }

    public String getCustomData() {
        return customData;
    }

    public void setCustomData(String customData) {
        this.customData = customData;
    }

    public String getParseId() {
        return parseId;
    }

    public void setParseId(String parseId) {
        this.parseId = parseId;
    }

    public String getShowConversationFlag() {
        return showConversationFlag;
    }

    public void setShowConversationFlag(String showConversationFlag) {
        this.showConversationFlag = showConversationFlag;
    }
}
