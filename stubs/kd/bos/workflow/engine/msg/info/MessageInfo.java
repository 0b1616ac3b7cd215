// Stand-in for the Kingdee Cosmic platform: a message for the message center: receivers, channel, title, content, tag.
package kd.bos.workflow.engine.msg.info;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;

public class MessageInfo {
    private List<Long> userIds = new ArrayList<>();
    private String notifyType;
    private LocaleString messageTitle;
    private LocaleString messageContent;
    private LocaleString messageTag;

    public List<Long> getUserIds() {
        return userIds;
    }

    public void setUserIds(List<Long> userIds) {
        this.userIds = userIds;
    }

    public String getNotifyType() {
        return notifyType;
    }

    public void setNotifyType(String notifyType) {
        this.notifyType = notifyType;
    }

    public LocaleString getMessageTitle() {
        return messageTitle;
    }

    public void setMessageTitle(LocaleString messageTitle) {
        this.messageTitle = messageTitle;
    }

    public void setTitle(String title) {
        this.messageTitle = new LocaleString(title);
    }

    public LocaleString getMessageContent() {
        return messageContent;
    }

    public void setMessageContent(LocaleString messageContent) {
        this.messageContent = messageContent;
    }

    public String getContent() {
        return messageContent == null ? null : messageContent.getLocaleValue();
    }

    public void setContent(String content) {
        this.messageContent = new LocaleString(content);
    }

    public LocaleString getMessageTag() {
        return messageTag;
    }

    public void setMessageTag(LocaleString messageTag) {
        this.messageTag = messageTag;
    }
}
