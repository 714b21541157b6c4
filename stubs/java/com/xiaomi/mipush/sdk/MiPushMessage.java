// Stand-in for the Xiaomi push SDK's message: a plain value; not the real SDK.
package com.xiaomi.mipush.sdk;

import java.io.Serializable;

/**
 * Keeps only these six fields, whereas the Xiaomi SDK's MiPushMessage also carries a message id, a
 * pass-through flag, a notify id and extras.
 */
public class MiPushMessage implements Serializable {
    private static final long serialVersionUID = 1L;

    private String topic;
    private String alias;
    private String content;
    private String title;
    private String description;
    private boolean notified;

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /** True for a message shown as a notification, false for a pass-through message. */
    public boolean isNotified() {
        return notified;
    }

    public void setNotified(boolean notified) {
        this.notified = notified;
    }

    @Override
    public String toString() {
        return "MiPushMessage{topic=" + topic + ", alias=" + alias + ", title=" + title
                + ", description=" + description + ", content=" + content + ", notified=" + notified + "}";
    }
}
