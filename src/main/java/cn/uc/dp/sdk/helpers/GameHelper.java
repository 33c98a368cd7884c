/*
 * Records game events for a role on a server. Each method fills a fresh map whose common keys are
 * serverName, roleName and usually roleLevel, wraps it in a UserEvent with a fixed dotted name and
 * passes it to recordEvent. Two methods are composite: consumeForItems records three events and
 * payForCoins records two, by calling the single-event methods after recording their own. Ints and
 * doubles are boxed into the map.
 */
package cn.uc.dp.sdk.helpers;

import cn.uc.dp.sdk.SDK;
import cn.uc.dp.sdk.events.UserEvent;

import java.util.HashMap;
import java.util.Map;

public class GameHelper extends BaseHelper {
	public GameHelper(final SDK sdk) {
		super(sdk);
	}

	/**
	 * Uses the same keys as chargeOk, plus "reason".
	 */
	public void chargeFailed(String serverName, String roleName,
			int roleLevel, String paymentType, String coinType, double value,
			String reason) {
		Map<String, Object> props = new HashMap<String, Object>();
		props.put("serverName", serverName);// 服务器名字及编号
		props.put("roleName", roleName);// 角色名字
		props.put("roleLevel", roleLevel);// 用户等级
		props.put("payment", paymentType);// 付款类型
		props.put("currency", coinType);// 币种
		// Here amount is money as a double; in consumeForItems the same key holds an integer item
		// count, so consumers must tell the two apart by event name.
		props.put("amount", value);// 金额
		props.put("reason", reason);// 失败原因

		UserEvent event = new UserEvent("account.charge.failed", props);
		sdk.recordEvent(event);
	}

	public void chargeOk(String serverName, String roleName, int roleLevel,
			String paymentType, String coinType, double value) {
		Map<String, Object> props = new HashMap<String, Object>();
		props.put("serverName", serverName);// 服务器名字及编号
		props.put("roleName", roleName);// 角色名字
		props.put("roleLevel", roleLevel);// 用户等级
		props.put("payment", paymentType);// 付款类型
		props.put("currency", coinType);// 币种
		props.put("amount", value);// 金额
		UserEvent event = new UserEvent("account.charge.success", props);
		sdk.recordEvent(event);

	}

	/**
	 * Argument order is detail then coinType, the reverse of gainCoins; detail is sent under the
	 * destination key.
	 */
	public void consumeCoins(String serverName, String roleName,
			int roleLevel, String detail, String coinType, int value) {
		Map<String, Object> props = new HashMap<String, Object>();
		props.put("serverName", serverName);// 服务器名字及编号
		props.put("roleName", roleName);// 角色名字
		props.put("roleLevel", roleLevel);// 用户等级
		props.put("destination", detail);// 消费点
		props.put("coinType", coinType);// 消费的虚拟货币类型
		props.put("number", value);// 消费的虚拟货币数量

		// coins.consume is also recorded from consumeForItems, with destination "item".
		UserEvent event = new UserEvent("coins.consume", props);
		sdk.recordEvent(event);

	}

	public void consumeForItems(String serverName, String roleName,
			int roleLevel, String place, String coinType, int cost,
			String item, int itemValue) {
		Map<String, Object> props = new HashMap<String, Object>();
		props.put("serverName", serverName);// 服务器名字及编号
		props.put("roleName", roleName);// 角色名字
		props.put("roleLevel", roleLevel);// 用户等级
		// The spending point goes under place here, not under destination as in consumeCoins.
		props.put("place", place);// 消费点
		props.put("coinType", coinType);// 消费的虚拟货币类型
		props.put("number", cost);// 消费的虚拟货币数量
		props.put("item", item);// 道具的名称
		props.put("amount", itemValue);// 获得道具数量

		// items.pay is recorded first, then a coins.consume with destination "item" and an
		// items.gain with source "consume". One purchase therefore yields three events, and the
		// coin cost appears in both items.pay and coins.consume.
		UserEvent event = new UserEvent("items.pay", props);
		sdk.recordEvent(event);

		consumeCoins(serverName, roleName, roleLevel, "item", coinType, cost);
		gainItems(serverName, roleName, roleLevel, "consume", item, itemValue);

	}

	/**
	 * Sends only serverName and roleName; there is no roleLevel key.
	 */
	public void createRole(String serverName, String roleName) {
		Map<String, Object> props = new HashMap<String, Object>();
		props.put("serverName", serverName);// 服务器名字及编号
		props.put("roleName", roleName);// 角色名字

		UserEvent event = new UserEvent("role.create", props);
		sdk.recordEvent(event);

	}

	/**
	 * Includes roleLevel, unlike createRole.
	 */
	public void deleteRole(String serverName, String roleName, int roleLevel) {
		Map<String, Object> props = new HashMap<String, Object>();
		props.put("serverName", serverName);// 服务器名字及编号
		props.put("roleName", roleName);// 角色名字
		props.put("roleLevel", roleLevel);// 角色等级

		UserEvent event = new UserEvent("role.delete", props);
		sdk.recordEvent(event);

	}

	/**
	 * The result argument is sent under the "passed" key.
	 */
	public void finishActivity(String serverName, String roleName,
			int roleLevel, String missionName, boolean result, int duration) {
		Map<String, Object> props = new HashMap<String, Object>();
		props.put("serverName", serverName);// 服务器名字及编号
		props.put("roleName", roleName);// 角色名字
		props.put("roleLevel", roleLevel);// 用户等级
		props.put("mission", missionName);// 活动名称
		props.put("passed", result);// 是否成功
		// duration is sent exactly as passed in, with no unit conversion.
		props.put("duration", duration);// 消耗的时间

		UserEvent event = new UserEvent("activity.finish", props);
		sdk.recordEvent(event);
	}

	/**
	 * detail is sent under source; payForCoins calls this with "buy".
	 */
	public void gainCoins(String serverName, String roleName, int roleLevel,
			String coinType, String detail, int value) {
		Map<String, Object> props = new HashMap<String, Object>();
		props.put("serverName", serverName);// 服务器名字及编号
		props.put("roleName", roleName);// 角色名字
		props.put("roleLevel", roleLevel);// 用户等级
		props.put("coinType", coinType);// 获得的虚拟货币类型
		props.put("source", detail);
		props.put("number", value);// 获得的虚拟货币数量

		UserEvent event = new UserEvent("coins.gain", props);
		sdk.recordEvent(event);
	}

	/**
	 * place is sent under source and the count under number; consumeForItems calls this with
	 * "consume".
	 */
	public void gainItems(String serverName, String roleName, int roleLevel,
			String place, String item, int value) {
		Map<String, Object> props = new HashMap<String, Object>();
		props.put("serverName", serverName);// 服务器名字及编号
		props.put("roleName", roleName);// 角色名字
		props.put("roleLevel", roleLevel);// 用户等级
		props.put("source", place);// 道具获得渠道
		props.put("item", item);// 获得道具名称
		props.put("number", value);// 获得道具数量

		UserEvent event = new UserEvent("items.gain", props);
		sdk.recordEvent(event);
	}

	/**
	 * roleLevel is sent as given, so the event carries only the level the caller passes and no
	 * previous level.
	 */
	public void levelUpTo(String serverName, String roleName, int roleLevel) {
		Map<String, Object> props = new HashMap<String, Object>();
		props.put("serverName", serverName);// 服务器名字及编号
		props.put("roleName", roleName);// 角色名字
		props.put("roleLevel", roleLevel);// 用户等级

		UserEvent event = new UserEvent("role.levelup", props);
		sdk.recordEvent(event);

	}

	/**
	 * Sends the same three keys as levelUpTo, under a different event name.
	 */
	public void offlineRole(String serverName, String roleName, int roleLevel) {
		Map<String, Object> props = new HashMap<String, Object>();
		props.put("serverName", serverName);// 服务器名字及编号
		props.put("roleName", roleName);// 角色名字
		props.put("roleLevel", roleLevel);// 用户等级

		UserEvent event = new UserEvent("role.offline", props);
		sdk.recordEvent(event);
	}

	/**
	 * Sends the same three keys as offlineRole, under the role.online name.
	 */
	public void onlineRole(String serverName, String roleName, int roleLevel) {
		Map<String, Object> props = new HashMap<String, Object>();
		props.put("serverName", serverName);// 服务器名字及编号
		props.put("roleName", roleName);// 角色名字
		props.put("roleLevel", roleLevel);// 用户等级

		UserEvent event = new UserEvent("role.online", props);
		sdk.recordEvent(event);
	}

	/**
	 * account.pay carries only the money amount; coinType and number go into the following
	 * coins.gain event, with source "buy".
	 */
	public void payForCoins(String serverName, String roleName,
			int roleLevel, double value, String coinType, int number) {
		Map<String, Object> props = new HashMap<String, Object>();
		props.put("serverName", serverName);// 服务器名字及编号
		props.put("roleName", roleName);// 角色名字
		props.put("roleLevel", roleLevel);// 用户等级
		props.put("amount", value);// 花费的金额

		// Recorded before the coins.gain event, so the payment comes first in recording order.
		UserEvent event = new UserEvent("account.pay", props);
		sdk.recordEvent(event);

		gainCoins(serverName, roleName, roleLevel, coinType, "buy", number);

	}

	/**
	 * Pairs with finishActivity through the shared mission key, which carries missionName.
	 */
	public void startActivity(String serverName, String roleName,
			int roleLevel, String missionName) {
		Map<String, Object> props = new HashMap<String, Object>();
		props.put("serverName", serverName);// 服务器名字及编号
		props.put("roleName", roleName);// 角色名字
		props.put("roleLevel", roleLevel);// 用户等级
		props.put("mission", missionName);// 活动名称

		UserEvent event = new UserEvent("activity.start", props);
		sdk.recordEvent(event);
	}

	/**
	 * Unlike gainItems, the channel goes under destination; the count is still under number.
	 */
	public void useItems(String serverName, String roleName, int roleLevel,
			String detail, String item, int itemValue) {
		Map<String, Object> props = new HashMap<String, Object>();
		props.put("serverName", serverName);// 服务器名字及编号
		props.put("roleName", roleName);// 角色名字
		props.put("roleLevel", roleLevel);// 用户等级
		props.put("destination", detail);// 消耗道具渠道
		props.put("item", item);// 使用道具名称
		props.put("number", itemValue);// 使用道具数量

		UserEvent event = new UserEvent("items.consume", props);
		sdk.recordEvent(event);

	}
}
