/*
 * Named user event with a parameter map. toString renders it as backquote-separated key=value
 * fields: ts, appId, event, params as JSON, then the device info. appId and the device info are
 * read from the SDK and DeviceInfo singletons each time toString runs, so the text shows their
 * state at that moment, not at construction.
 */
package cn.uc.dp.sdk.events;

import cn.uc.dp.sdk.Constants;
import cn.uc.dp.sdk.DeviceInfo;
import cn.uc.dp.sdk.SDK;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 用户事件
 */
public class UserEvent extends Message {

    private String event;
    private Map<String, Object> params = new HashMap<String, Object>();

    public UserEvent(String event) {
        super(Constants.MessageType.USEREVENT.ordinal());
        this.event = event;
    }

    public UserEvent(String event, Map<String, Object> params) {
        super(Constants.MessageType.USEREVENT.ordinal());
        this.event = event;
        // Keeps the caller's map itself, so later addParam calls also change that map.
        this.params = params;
    }

    public void addParam(String name, Object value) {
        this.params.put(name, value);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("ts=").append(this.getTs()).append("`")
                .append("appId=").append(SDK.getInstance().getAppId()).append("`")
                .append("event=").append(event).append("`")
                .append("params=").append(new JSONObject(this.params).toString()).append("`")
                .append("deviceInfo=").append(DeviceInfo.getInstance().toString());
        return sb.toString();
    }
}
