/*
 * A mutable bean for one displayed chat entry, filled through setters by the connection code.
 * Every field starts at Java's default, so a new instance is a user message (sourceType 0) with
 * status 0, which matches none of the documented states.
 */
package com.miraro.chatbot.model;

/**
 * One line of the bot list or of the agent conversation. sourceType is 0 for the user's own
 * messages and 1 for the bot's or an agent's; status is 1 while sending, 2 when delivered and 3
 * when sending failed; type 10 is the transfer placeholder.
 */
public class ChatMessage {

    private String id;
    private int type;
    /**
     * Starts at 0. The sending, delivered and failed values 1 to 3 must be set explicitly.
     */
    private int status;
    /**
     * SocketClient fills this from a history entry's type and uses 0 when the entry has none.
     */
    private int sourceType;
    private String senderName;
    private String senderIcon;
    /**
     * History entries set this, and senderName, through optString, so a missing field gives an
     * empty string rather than null.
     */
    private String message;
    private boolean imgFlag;
    private long timeStamp;
    private int extraFlag;
    private String extraText;
    private String extraId;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getSourceType() {
        return sourceType;
    }

    public void setSourceType(int sourceType) {
        this.sourceType = sourceType;
    }

    public String getSenderName() {
        return senderName;
    }

    public void setSenderName(String senderName) {
        this.senderName = senderName;
    }

    public String getSenderIcon() {
        return senderIcon;
    }

    public void setSenderIcon(String senderIcon) {
        this.senderIcon = senderIcon;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public boolean isImgFlag() {
        return imgFlag;
    }

    public void setImgFlag(boolean imgFlag) {
        this.imgFlag = imgFlag;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    public int getExtraFlag() {
        return extraFlag;
    }

    public void setExtraFlag(int extraFlag) {
        this.extraFlag = extraFlag;
    }

    public String getExtraText() {
        return extraText;
    }

    public void setExtraText(String extraText) {
        this.extraText = extraText;
    }

    public void setExtraId(String extraId) {
        this.extraId = extraId;
    }
}
