// 代替商户支付网关（此处无法接入）的本地服务器：验签、按 trans_id 应答，状态来自种子文件及此后的请求
package com.melvitix.payment.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * 支付网关替身。POST /pay 收签名后的 JSON；GET /qr/{订单号} 代替顾客钱包支付二维码订单；
 * GET /download/app.apk 提供更新包。
 * 用法：PayServer [端口=8080] [最新版本号=1] [更新方式 1提示/2强制] [种子文件=stubs/server/seed.json]
 */
public class PayServer {
	public static final String DEFAULT_SEED = "stubs/server/seed.json";
	// 登录前使用的固定密钥及可用它的交易
	static final String PRE_LOGIN_KEY = "13344565";
	static final List<String> PRE_LOGIN = Arrays.asList("UserLogin", "SMSSend", "ForgetPasswd", "APPDownLoad");
	static final String[] USER_FIELDS = {"userId", "userName", "userPhone", "userLevel", "createUserId", "userStatus",
			"refundAuthority", "seqAuthority", "statisticsAuthority", "cashierManage"};
	static final String[] CHANNELS = {"weixin", "mybank", "qq"};
	static final Map<String, String> CHANNEL = new HashMap<>();
	// 订单状态 -> 流水列表 Trans_Status
	static final Map<String, String> LIST_STATUS = new HashMap<>();
	static {
		for (String id : new String[] {"TPCP", "MPCP", "SQTK"}) CHANNEL.put(id, "weixin");
		for (String id : new String[] {"ALDM", "ALBS", "ALTK"}) CHANNEL.put(id, "mybank");
		for (String id : new String[] {"QQ02", "QQ01", "QQ05"}) CHANNEL.put(id, "qq");
		String[] states = {"SUCCESS", "PAYERROR", "NOTPAY", "SUBREFUND", "ALLREFUND", "REFUND"};
		for (int i = 0; i < states.length; i++) LIST_STATUS.put(states[i], "0" + i);
	}
	static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyyMMdd");
	static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
	// 更新包内容：64 KB 的固定字节
	static final byte[] PACKAGE = new byte[64 * 1024];
	static {
		for (int i = 0; i < PACKAGE.length; i++) PACKAGE[i] = (byte) i;
	}

	static class Trade {
		String no, channel, type, state, cashierId, cashierName, transactionId = "";
		long fee, refunded;
		LocalDateTime time;
		int seq;
	}

	static class Refund {
		String no, cashierId, cashierName;
		Trade trade;
		long fee;
		LocalDateTime time;
		int seq;
	}

	/** 拒绝请求：ReturnCode 与 ReturnMsg */
	static class Refusal extends RuntimeException {
		final String code;

		Refusal(String code, String msg) {
			super(msg);
			this.code = code;
		}
	}

	private final HttpServer server;
	private final String latestVersion;
	private final String updateMode;
	private final JsonObject merchant;
	private final JsonObject service;
	private final Map<String, JsonObject> users = new LinkedHashMap<>();
	private final Map<String, Trade> trades = new LinkedHashMap<>();
	private final Map<String, Refund> refunds = new LinkedHashMap<>();
	private final Map<String, String> smsCodes = new HashMap<>();
	private final List<Long> voiceQueue = new ArrayList<>();
	private final SecureRandom random = new SecureRandom();
	private int seq;

	public PayServer(int port) throws IOException {
		this(port, "1", "1", DEFAULT_SEED);
	}

	public PayServer(int port, String latestVersion, String updateMode) throws IOException {
		this(port, latestVersion, updateMode, DEFAULT_SEED);
	}

	/** port 为 0 时取空闲端口；latestVersion 与 APPDownLoad 的 versionId 比较；updateMode "1" 提示、"2" 强制 */
	public PayServer(int port, String latestVersion, String updateMode, String seedPath) throws IOException {
		this.latestVersion = latestVersion;
		this.updateMode = updateMode;
		JsonObject seed = JsonParser.parseString(
				new String(Files.readAllBytes(Paths.get(seedPath)), StandardCharsets.UTF_8)).getAsJsonObject();
		merchant = seed.getAsJsonObject("merchant");
		service = seed.getAsJsonObject("service");
		for (JsonElement user : seed.getAsJsonArray("users")) {
			users.put(str(user.getAsJsonObject(), "userId"), user.getAsJsonObject());
		}
		// It binds to the loopback address only, so unlike the merchant gateway it stands in for,
		// only clients on this machine can reach it.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/pay", this::handlePay);
		server.createContext("/qr/", this::handleQr);
		server.createContext("/download/app.apk", exchange -> send(exchange, 200, "application/vnd.android.package-archive", PACKAGE));
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/** 应设为 PayConfig.payUrl 的地址 */
	public String url() {
		return base() + "/pay";
	}

	/** 最近一次发往该手机、尚未用掉的短信验证码，没有则为 null */
	public synchronized String smsCode(String phone) {
		return smsCodes.get(phone);
	}

	private String base() {
		return "http://localhost:" + getPort();
	}

	public static void main(String[] args) throws IOException {
		PayServer payServer = new PayServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
				args.length > 1 ? args[1] : "1", args.length > 2 ? args[2] : "1",
				args.length > 3 ? args[3] : DEFAULT_SEED);
		payServer.start();
		System.out.println("支付网关替身已启动：" + payServer.url());
	}

	private synchronized void handlePay(HttpExchange exchange) throws IOException {
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		JsonObject answer;
		try {
			answer = answer(body);
		} catch (Refusal r) {
			answer = new JsonObject();
			answer.addProperty("ReturnCode", r.code);
			answer.addProperty("ReturnMsg", r.getMessage());
		}
		send(exchange, 200, "application/json; charset=UTF-8", answer.toString().getBytes(StandardCharsets.UTF_8));
	}

	/** 顾客钱包扫码付款：未支付的订单变为支付成功 */
	private synchronized void handleQr(HttpExchange exchange) throws IOException {
		Trade trade = trades.get(exchange.getRequestURI().getPath().substring("/qr/".length()));
		int status = 200;
		String text = "支付成功";
		if (trade == null) {
			status = 404;
			text = "订单不存在";
		} else if (!"NOTPAY".equals(trade.state)) {
			status = 409;
			text = "订单状态为 " + trade.state + "，不能支付";
		} else {
			pay(trade);
		}
		send(exchange, status, "text/plain; charset=UTF-8", text.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** 验签、验密钥后按 trans_id 处理 */
	private JsonObject answer(String body) {
		// sign 是最后一个字段，摘要覆盖去掉它之后的报文文本
		int cut = body.lastIndexOf(",\"sign\":\"");
		if (cut < 0 || !body.endsWith("\"}")
				|| !sha256Hex(body.substring(0, cut) + "}").equalsIgnoreCase(body.substring(cut + 9, body.length() - 2))) {
			throw new Refusal("000001", "验签失败");
		}
		JsonObject req;
		try {
			req = JsonParser.parseString(body).getAsJsonObject();
		} catch (RuntimeException e) {
			throw new Refusal("000004", "报文格式错误");
		}
		String transId = str(req, "trans_id");
		String key = PRE_LOGIN.contains(transId) ? PRE_LOGIN_KEY : str(merchant, "key_id");
		if (!key.equals(str(req, "key_id"))) {
			throw new Refusal("000002", "密钥错误");
		}
		String merId = req.has("sub_mch_id") ? str(req, "sub_mch_id") : str(req, "merId");
		check(merId.isEmpty() || merId.equals(str(merchant, "merId")), "商户不存在");
		JsonObject out = new JsonObject();
		out.addProperty("ReturnCode", "000000");
		out.addProperty("ReturnMsg", "成功");
		switch (transId) {
		case "APPDownLoad":
			out.addProperty("flag", version(str(req, "versionId")) < version(latestVersion) ? updateMode : "0");
			out.addProperty("downUrl", base() + "/download/app.apk");
			break;
		case "UserLogin": {
			JsonObject user = user(str(req, "userId"));
			check(!str(user, "password").isEmpty() && str(user, "password").equals(str(req, "password")), "密码错误");
			check("0".equals(str(user, "userStatus")), "该用户已停用");
			copy(merchant, out, "merId", "merName", "merQrUrl", "voice_flag", "key_id");
			copy(user, out, USER_FIELDS);
			break;
		}
		case "SMSSend": {
			String phone = str(req, "userPhone");
			byPhone(phone);
			String code = String.format("%06d", random.nextInt(1000000));
			smsCodes.put(phone, code);
			// 验证码只随短信发往该手机（替身打印在输出上），不在应答中；ForgetPasswd 核对 inputMsg
			System.out.println("短信验证码 " + phone + "：" + code);
			break;
		}
		case "ForgetPasswd": {
			String phone = str(req, "userPhone");
			JsonObject user = byPhone(phone);
			check(str(req, "inputMsg").equals(smsCodes.get(phone)), "验证码错误");
			setPassword(user, str(req, "SetPasswd"), str(req, "ConfirmPasswd"));
			smsCodes.remove(phone);
			break;
		}
		case "ModifyUserPassword": {
			JsonObject user = user(str(req, "userId"));
			check(str(req, "orgPassword").equals(str(user, "password")), "原密码错误");
			setPassword(user, str(req, "password"), str(req, "confirmPassword"));
			break;
		}
		case "UserInfoQry":
			copy(user(str(req, "userId")), out, USER_FIELDS);
			out.addProperty("userCode", str(req, "userId"));
			break;
		case "UserListInfoQry":
		case "UserNameOrPhoneNumberQry": {
			String condition = str(req, "condition");
			JsonArray list = new JsonArray();
			for (JsonObject user : users.values()) {
				// 收银员列表不含管理员
				if (!"0".equals(str(user, "userLevel")) && (condition.isEmpty()
						|| str(user, "userName").contains(condition) || str(user, "userPhone").contains(condition))) {
					JsonObject item = new JsonObject();
					copy(user, item, USER_FIELDS);
					item.addProperty("merId", str(merchant, "merId"));
					list.add(item);
				}
			}
			out.add("userInfo", list);
			break;
		}
		case "CreateUser": {
			String userId = str(req, "userId");
			check(!userId.isEmpty() && !str(req, "userName").isEmpty(), "用户信息不完整");
			check(!users.containsKey(userId), "用户已存在");
			for (JsonObject other : users.values()) {
				check(!str(other, "userPhone").equals(str(req, "userPhone")), "该手机号已被使用");
			}
			// 新收银员没有密码，用“忘记密码”的短信流程设置
			JsonObject user = new JsonObject();
			copy(req, user, USER_FIELDS);
			users.put(userId, user);
			break;
		}
		case "ModifyUser":
			copy(req, user(str(req, "userId")), "userName", "userStatus", "refundAuthority", "seqAuthority",
					"statisticsAuthority", "cashierManage");
			break;
		case "DeleteUser":
			user(str(req, "userId"));
			users.remove(str(req, "userId"));
			break;
		case "MerInfoQry":
			for (Map.Entry<String, JsonElement> entry : merchant.entrySet()) {
				if (!"key_id".equals(entry.getKey())) {
					out.add(entry.getKey(), entry.getValue());
				}
			}
			out.addProperty("id", str(merchant, "merId"));
			break;
		case "QryCustomerService":
			for (Map.Entry<String, JsonElement> entry : service.entrySet()) {
				out.add(entry.getKey(), entry.getValue());
			}
			break;
		case "TPCP":
		case "ALDM":
		case "QQ02": {
			Trade trade = newTrade(req, CHANNEL.get(transId), "NATIVE");
			trade.state = "NOTPAY";
			out.addProperty("out_trade_no", trade.no);
			out.addProperty("total_fee", String.valueOf(trade.fee));
			out.addProperty("code_url", base() + "/qr/" + trade.no);
			break;
		}
		case "MPCP":
		case "ALBS":
		case "QQ01": {
			Trade trade = newTrade(req, CHANNEL.get(transId), "MICROPAY");
			if (!str(req, "auth_code").matches("\\d+")) {
				// 不是付款码：订单记为支付失败
				trade.state = "PAYERROR";
				throw new Refusal("999999", "付款码无效");
			}
			pay(trade);
			tradeFields(trade, out);
			break;
		}
		case "TPCX": {
			Trade trade = trades.get(str(req, "out_trade_no"));
			if (trade == null) {
				throw new Refusal("ORDERNOTEXIST", "订单不存在");
			}
			tradeFields(trade, out);
			JsonObject asker = users.get(str(req, "userId"));
			out.addProperty("refundAuthority", asker == null ? "" : str(asker, "refundAuthority"));
			break;
		}
		case "TRCX": {
			Refund refund = refunds.get(str(req, "out_refund_no"));
			check(refund != null, "退款单不存在");
			tradeFields(refund.trade, out);
			refundFields(refund, out);
			break;
		}
		case "SQTK":
		case "ALTK":
		case "QQ05":
			refundFields(refund(req, transId), out);
			break;
		case "LSCX":
			tradeList(req, out);
			break;
		case "ZFTJ": {
			JsonArray list = new JsonArray();
			for (final String channel : CHANNELS) {
				list.add(stat("DepartmentId", channel, t -> t.channel.equals(channel)
						&& inRange(t.time, str(req, "beginDate"), str(req, "endDate"))));
			}
			out.add("SendList", list);
			break;
		}
		case "thirtyDaysTJ": {
			JsonArray list = new JsonArray();
			for (int i = 29; i >= 0; i--) {
				final LocalDate day = LocalDate.now().minusDays(i);
				list.add(stat("TransDate", day.toString(), t -> t.time.toLocalDate().equals(day)));
			}
			out.add("SendList", list);
			break;
		}
		case "sixMonthsTJ": {
			JsonArray list = new JsonArray();
			for (int i = 5; i >= 0; i--) {
				final YearMonth month = YearMonth.now().minusMonths(i);
				list.add(stat("TransDate", month.format(DateTimeFormatter.ofPattern("yyyyMM")),
						t -> YearMonth.from(t.time).equals(month)));
			}
			out.add("SendList", list);
			break;
		}
		case "VOICE01": {
			JsonArray amounts = new JsonArray();
			for (Long fee : voiceQueue) {
				amounts.add(fee);
			}
			voiceQueue.clear();
			out.add("total_fee", amounts);
			break;
		}
		case "VOICE02": {
			String flag = str(req, "voice_flag");
			check("0".equals(flag) || "1".equals(flag), "语音标志错误");
			merchant.addProperty("voice_flag", flag);
			break;
		}
		default:
			throw new Refusal("000003", "不支持的交易类型");
		}
		return out;
	}

	private Trade newTrade(JsonObject req, String channel, String type) {
		Trade trade = new Trade();
		trade.fee = fen(str(req, "total_fee"));
		JsonObject cashier = user(str(req, "cashierId"));
		trade.cashierId = str(cashier, "userId");
		trade.cashierName = str(cashier, "userName");
		trade.channel = channel;
		trade.type = type;
		trade.time = LocalDateTime.now().withNano(0);
		trade.seq = ++seq;
		trade.no = str(merchant, "merId") + trade.time.format(STAMP) + String.format("%04d", trade.seq);
		trades.put(trade.no, trade);
		return trade;
	}

	private void pay(Trade trade) {
		trade.state = "SUCCESS";
		trade.transactionId = "9" + LocalDateTime.now().format(STAMP) + String.format("%06d", ++seq);
		voiceQueue.add(trade.fee);
	}

	/** 退款：验收银员密码与退款权限，金额不超过剩余可退 */
	private Refund refund(JsonObject req, String transId) {
		Trade trade = trades.get(str(req, "out_trade_no"));
		check(trade != null, "订单不存在");
		check(trade.channel.equals(CHANNEL.get(transId)), "退款渠道与订单不符");
		JsonObject cashier = user(str(req, "cashierId"));
		check(!str(cashier, "password").isEmpty() && str(cashier, "password").equals(str(req, "password")), "密码错误");
		check("0".equals(str(cashier, "refundAuthority")), "无退款权限");
		check("SUCCESS".equals(trade.state) || "SUBREFUND".equals(trade.state), "订单当前状态不能退款");
		long fee = fen(str(req, "refund_fee"));
		check(fee <= trade.fee - trade.refunded, "退款金额超过可退金额");
		trade.refunded += fee;
		trade.state = trade.refunded == trade.fee ? "ALLREFUND" : "SUBREFUND";
		Refund refund = new Refund();
		refund.trade = trade;
		refund.fee = fee;
		refund.cashierId = str(cashier, "userId");
		refund.cashierName = str(cashier, "userName");
		refund.time = LocalDateTime.now().withNano(0);
		refund.seq = ++seq;
		refund.no = "R" + str(merchant, "merId") + refund.time.format(STAMP) + String.format("%04d", refund.seq);
		refunds.put(refund.no, refund);
		return refund;
	}

	private void tradeFields(Trade trade, JsonObject out) {
		out.addProperty("trade_state", trade.state);
		out.addProperty("total_fee", String.valueOf(trade.fee));
		out.addProperty("cash_fee", String.valueOf(trade.fee));
		out.addProperty("already_refund_amt", String.valueOf(trade.refunded));
		out.addProperty("mer_id", str(merchant, "merId"));
		out.addProperty("mer_name", str(merchant, "merName"));
		out.addProperty("out_trade_no", trade.no);
		out.addProperty("transaction_id", trade.transactionId);
		out.addProperty("DepartmentId", trade.channel);
		out.addProperty("trade_type", trade.type);
		out.addProperty("cashier_name", trade.cashierName);
		out.addProperty("trans_datetime", trade.time.format(TIME));
	}

	/** 退款应答：SQTK 等的 trans_datetime 是退款时间，TRCX 的是原交易时间 */
	private void refundFields(Refund refund, JsonObject out) {
		if (!out.has("trans_datetime")) {
			out.addProperty("trans_datetime", refund.time.format(TIME));
			out.addProperty("out_trade_no", refund.trade.no);
		}
		out.addProperty("out_refund_no", refund.no);
		out.addProperty("refund_fee", String.valueOf(refund.fee));
		out.addProperty("refund_status", "SUCCESS");
		out.addProperty("refund_datetime", refund.time.format(TIME));
		out.addProperty("cashier_name", refund.cashierName);
		out.addProperty("trans_returnmsg", "退款成功");
	}

	/** 流水列表的一行：收款或退款 */
	static class Row {
		final JsonObject json = new JsonObject();
		final Trade trade;
		final long fee;
		final LocalDateTime time;
		final int seq;
		final String cashierId;

		Row(String no, Trade trade, long fee, LocalDateTime time, int seq, String cashierId, String transType,
				String status) {
			this.trade = trade;
			this.fee = fee;
			this.time = time;
			this.seq = seq;
			this.cashierId = cashierId;
			json.addProperty("TransSeqNo", no);
			json.addProperty("DepartmentId", trade.channel);
			json.addProperty("Amt3", yuan(fee));
			json.addProperty("TransDateTime", time.format(TIME));
			json.addProperty("trans_type", transType);
			json.addProperty("Trans_Status", status);
		}
	}

	/** LSCX：收款与退款按条件筛选，新的在前，按页截取后按日分组 */
	private void tradeList(JsonObject req, JsonObject out) {
		List<Row> rows = new ArrayList<>();
		for (Trade t : trades.values()) {
			rows.add(new Row(t.no, t, t.fee, t.time, t.seq, t.cashierId, "00", LIST_STATUS.get(t.state)));
		}
		for (Refund r : refunds.values()) {
			rows.add(new Row(r.no, r.trade, r.fee, r.time, r.seq, r.cashierId, "01", "00"));
		}
		String seqNo = str(req, "transSeqNo");
		rows.removeIf(row -> !inRange(row.time, str(req, "beginDate"), str(req, "endDate"))
				|| !matches(req, "departmentId", row.trade.channel)
				|| !matches(req, "payType", row.trade.type)
				|| !matches(req, "cashierId", row.cashierId)
				|| !matches(req, "transType", str(row.json, "trans_type"))
				|| !matches(req, "transStatus", str(row.json, "Trans_Status"))
				|| !(seqNo.isEmpty() || seqNo.equals(str(row.json, "TransSeqNo")) || seqNo.equals(row.trade.no)));
		rows.sort(Comparator.comparing((Row row) -> row.seq).reversed());

		long total = 0;
		// 每日收款（已付款的收款）与退款合计，按全部筛选结果计算
		Map<LocalDate, long[]> daySums = new HashMap<>();
		for (Row row : rows) {
			total += row.fee;
			long[] sums = daySums.computeIfAbsent(row.time.toLocalDate(), d -> new long[2]);
			if ("01".equals(str(row.json, "trans_type"))) {
				sums[1] += row.fee;
			} else if (Arrays.asList("00", "03", "04", "05").contains(str(row.json, "Trans_Status"))) {
				sums[0] += row.fee;
			}
		}
		out.addProperty("TotalAmt", yuan(total));
		out.addProperty("TotalCount", String.valueOf(rows.size()));

		int size = Math.max(1, number(str(req, "pageNum"), 10));
		int from = (Math.max(1, number(str(req, "pageNo"), 1)) - 1) * size;
		Map<LocalDate, JsonObject> groups = new LinkedHashMap<>();
		for (Row row : rows.subList(Math.min(from, rows.size()), Math.min(from + size, rows.size()))) {
			LocalDate date = row.time.toLocalDate();
			JsonObject group = groups.get(date);
			if (group == null) {
				group = new JsonObject();
				group.addProperty("date", date.toString());
				group.addProperty("transAmt", yuan(daySums.get(date)[0]));
				group.addProperty("refundAmt", yuan(daySums.get(date)[1]));
				group.add("orderList", new JsonArray());
				groups.put(date, group);
			}
			group.getAsJsonArray("orderList").add(row.json);
		}
		JsonArray list = new JsonArray();
		for (JsonObject group : groups.values()) {
			list.add(group);
		}
		out.add("SendList", list);
	}

	/** 统计一组已付款（含退款后）的收款：笔数与金额（元） */
	private JsonObject stat(String labelKey, String label, Predicate<Trade> filter) {
		long amount = 0;
		int count = 0;
		for (Trade trade : trades.values()) {
			if (!"NOTPAY".equals(trade.state) && !"PAYERROR".equals(trade.state) && filter.test(trade)) {
				amount += trade.fee;
				count++;
			}
		}
		JsonObject item = new JsonObject();
		item.addProperty(labelKey, label);
		item.addProperty("TotalAmount", yuan(amount));
		item.addProperty("TotalCount", count);
		return item;
	}

	private JsonObject user(String userId) {
		JsonObject user = users.get(userId);
		check(user != null, "用户不存在");
		return user;
	}

	private JsonObject byPhone(String phone) {
		for (JsonObject user : users.values()) {
			if (!phone.isEmpty() && phone.equals(str(user, "userPhone"))) {
				return user;
			}
		}
		throw new Refusal("999999", "该手机号未注册");
	}

	private static void setPassword(JsonObject user, String password, String confirm) {
		check(password.equals(confirm), "两次输入的密码不一致");
		check(password.length() >= 8, "密码不能少于8位");
		user.addProperty("password", password);
	}

	/** 业务检查：不满足时以 999999 拒绝 */
	private static void check(boolean ok, String msg) {
		if (!ok) {
			throw new Refusal("999999", msg);
		}
	}

	/** 请求里的分：正整数 */
	private static long fen(String value) {
		try {
			long fee = Long.parseLong(value);
			if (fee > 0) {
				return fee;
			}
		} catch (NumberFormatException e) {
			// 下面统一拒绝
		}
		throw new Refusal("999999", "金额错误");
	}

	private static String yuan(long fen) {
		return String.format("%d.%02d", fen / 100, fen % 100);
	}

	private static long version(String value) {
		try {
			return Long.parseLong(value.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static int number(String value, int fallback) {
		try {
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			return fallback;
		}
	}

	/** 日期条件 yyyyMMdd（更长的只看前 8 位），空为不限 */
	private static boolean inRange(LocalDateTime time, String begin, String end) {
		String day = time.format(DAY);
		return (begin.isEmpty() || day.compareTo(begin.substring(0, Math.min(8, begin.length()))) >= 0)
				&& (end.isEmpty() || day.compareTo(end.substring(0, Math.min(8, end.length()))) <= 0);
	}

	/** 缺省或空的条件不筛选 */
	private static boolean matches(JsonObject req, String key, String value) {
		String wanted = str(req, key);
		return wanted.isEmpty() || wanted.equals(value);
	}

	private static void copy(JsonObject from, JsonObject to, String... keys) {
		for (String key : keys) {
			to.addProperty(key, str(from, key));
		}
	}

	static String str(JsonObject object, String key) {
		JsonElement value = object.get(key);
		if (value == null || value.isJsonNull()) {
			return "";
		}
		return value.isJsonPrimitive() ? value.getAsString() : value.toString();
	}

	static String sha256Hex(String text) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
				hex.append(String.format("%02X", b));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
