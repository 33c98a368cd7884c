/*
 * Base for SDK messages. It holds an integer type and a millisecond timestamp, both fixed at
 * construction and exposed only through getters.
 */
package cn.uc.dp.sdk.events;

/**
 * 基础消息类
 */
public abstract class Message {

    private long ts;
    /**
     * The shown subclasses pass enum ordinals here, so reordering Constants.MessageType changes
     * these numbers.
     */
    private int messageType;

    public Message(final int messageType) {
        ts = System.currentTimeMillis(); // 时间戳,单位:毫秒
        this.messageType = messageType; // 消息类型
    }

    public Message(final int messageType, final long ts) {
        this.messageType = messageType;
        this.ts = ts;
    }

    public int getMessageType() {
        return messageType;
    }

    public long getTs() {
        return ts;
    }
}
