/*
 * Holds the accounts, sign-in sessions, stores, offers, ad buckets and analytics events in memory,
 * and computes each reply from them. gateway() answers the calls that need no session itself and
 * sends the rest through session() to signedIn(). admin() handles the other side: the back office,
 * the till of the store a user is checked in at, and the message sender. A refused request throws
 * Fail, which carries an error code and an HTTP status (200 unless one is given). Ids share one
 * counter starting at 1000, and now() returns strictly increasing times.
 */
package com.welvotra.dairyqueen.mydq.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import com.welvotra.dairyqueen.mydq.standin.Account.CheckIn;
import com.welvotra.dairyqueen.mydq.standin.Account.Message;
import com.welvotra.dairyqueen.mydq.standin.Account.StoreTransaction;
import com.welvotra.dairyqueen.mydq.standin.Account.Wallet;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Backend stand-in (not shipped in the app): the in-memory state of the gateway, the messaging
 * platform, the ad server and the analytics service, and the rules that every reply is computed by.
 * A refused request throws {@link Fail}.
 */
final class StandInState {

	static final int API_LEVEL = 3;
	static final int MAX_LOGIN_FAILURES = 5;
	static final int MAX_PIN_FAILURES = 3;
	static final int MAX_CARD_FAILURES = 5;
	/** Cents: the highest SVA balance, and what may be loaded (or spent) in one day. */
	static final int MAX_BALANCE = 50000;
	static final int DAILY_LIMIT = 50000;
	static final long SESSION_TTL = 12 * 3600 * 1000L;
	/** The app's own rule (PasswordVisitor): 8 to 20 characters, a digit and a special character, no blank. */
	private static final String PASSWORD_RULE = "^(?=.*[0-9])(?=.*[^A-Za-z0-9])\\S{8,20}$";
	private static final Set<String> INTEGER_PREFERENCES = Set.of("favoriteStoreId", "autoTopUpWalletId", "autoTopUpFloor", "autoTopUpAmount");
	private static final Set<String> STRING_PREFERENCES = Set.of("deviceNotificationToken", "facebookId");
	private static final List<String> BOOLEAN_PREFERENCES = List.of("autoCheckIn", "vibrateOnCheckIn", "receiveSms", "keepMeSignedIn",
			"autoTopUpEnabled", "useFacebookProfileImage", "autoConfirmPayments");
	/** Card request arguments and the WalletAttributes key each one sets. */
	private static final String[][] CARD_ATTRIBUTES = {{"accountName", "cardName"}, {"name", "cardName"}, {"firstName", "firstName"},
			{"lastName", "lastName"}, {"accountExpMonth", "expMonth"}, {"accountExpYear", "expYear"}, {"autoReload", "autoReload"},
			{"address1", "address1"}, {"address2", "address2"}, {"city", "city"}, {"state", "state"}, {"zip", "zip"}, {"country", "country"}};

	/** A refused request: the error code and message of a Failure envelope, sent with the given HTTP status. */
	static final class Fail extends RuntimeException {
		final int httpStatus;
		final String code;

		Fail(String code, String message) {
			this(200, code, message);
		}

		Fail(int httpStatus, String code, String message) {
			super(message);
			this.httpStatus = httpStatus;
			this.code = code;
		}
	}

	/** A signed-in device: its gateway token maps to this, with the messaging token given at the same login. */
	private static final class Session {
		Account account;
		String messagingToken;
		long lastUse;
	}

	private final String base;
	private final Map<String, Account> accounts = new LinkedHashMap<>();
	private final Map<String, Session> sessions = new HashMap<>();
	private final Map<Integer, JsonObject> stores = new TreeMap<>();
	private final Map<String, JsonObject> offers = new LinkedHashMap<>();
	private final Map<String, JsonObject> adBuckets = new TreeMap<>();
	final List<JsonElement> analytics = new ArrayList<>();
	private int nextId = 1000;
	private long lastTime;

	/** Loads the seed: stores, offers (image paths made absolute) and ad buckets (image names). */
	StandInState(String base, JsonObject seed) {
		this.base = base;
		for (JsonElement s : seed.getAsJsonArray("stores")) {
			stores.put(s.getAsJsonObject().get("id").getAsInt(), s.getAsJsonObject());
		}
		for (JsonElement e : seed.getAsJsonArray("offers")) {
			JsonObject o = e.getAsJsonObject();
			for (String key : new String[] {"imageURL", "bigImageURL", "thumbnailURL"}) {
				o.addProperty(key, base + o.get(key).getAsString());
			}
			offers.put(o.get("offerId").getAsString(), o);
		}
		for (Map.Entry<String, JsonElement> b : seed.getAsJsonObject("adBuckets").entrySet()) {
			setAdBucket(b.getKey(), b.getValue().getAsString());
		}
	}

	/** Milliseconds, strictly increasing, so every change shows as a newer lastUpdated. */
	private long now() {
		lastTime = Math.max(System.currentTimeMillis(), lastTime + 1);
		return lastTime;
	}

	// ---------------------------------------------------------------- gateway

	/** Answers a gateway path (e.g. "user/login") with the envelope's data. */
	Object gateway(String path, Map<String, String> a) {
		switch (path) {
		case "v2/subscriber/checkApiLevel":
			return checkApiLevel(a);
		case "v2/subscriber/register":
			return register(a);
		case "v2/subscriber/login":
			return login(a);
		case "user/checkEmailAvailability":
			return value(!accounts.containsKey(required(a, "email").toLowerCase()));
		case "user/forgotPassword":
			String temporary = "Temp" + nextId++ + "!";
			resetPassword(account(a.get("login")), temporary);
			System.out.println("[gateway stand-in] mail to " + a.get("login") + ": your temporary password is " + temporary);
			return null;
		case "store/list":
			return storeList(a);
		case "store/get":
			return store(a.get("id"));
		case "adImage/list":
			return new ArrayList<>(adBuckets.values());
		case "retailMessaging/subscriber/logout":
			messagingAccount(a.get("token"), false).deviceTokens.clear();
			return null;
		case "retailMessaging/subscriber/registerDeviceToken":
			Account m = messagingAccount(a.get("token"), false);
			m.deviceTokens.remove(a.get("oldDeviceToken"));
			if (a.get("newDeviceToken") != null) {
				m.deviceTokens.add(a.get("newDeviceToken"));
			}
			return null;
		default:
			return signedIn(path, a, session(a.get("token")));
		}
	}

	private Account session(String token) {
		Session s = sessions.get(token);
		long now = System.currentTimeMillis();
		if (s == null || now - s.lastUse > SESSION_TTL) {
			sessions.remove(token);
			throw new Fail(401, "UNAUTHORIZED", "Your session has expired. Please sign in again.");
		}
		s.lastUse = now;
		return s.account;
	}

	private Object signedIn(String path, Map<String, String> a, Account u) {
		switch (path) {
		case "v2/subscriber/hasPin":
			return value(u.pin != null);
		case "user/get":
			return u.user;
		case "user/logout":
			sessions.remove(a.get("token"));
			return null;
		case "user/update":
			return updateUser(u, a);
		case "user/updatePIN":
			if (!required(a, "pin").matches("\\d{4}")) {
				throw new Fail("INVALID_PIN", "The PIN must be 4 digits.");
			}
			u.pin = a.get("pin");
			u.pinFailures = 0;
			return null;
		case "user/updatePassword":
			u.password = validPassword(a.get("password"));
			u.passwordRequiresReset = false;
			return null;
		case "preferences/get":
			return preferences(u);
		case "preferences/update":
			return updatePreferences(u, a);
		case "retailMessaging/subscriber/getOldUserId":
			if (!u.email.equalsIgnoreCase(a.get("credential"))) {
				throw new Fail("CREDENTIAL_NOT_FOUND", "Credential not found");
			}
			// Accounts here never had a user on the former messaging platform.
			return value(null);
		case "store/checkIn":
			return checkInAt(u, a);
		case "store/checkOut":
			checkOut(u);
			return null;
		case "store/getCheckInLastUpdated":
			CheckIn c = checkIn(u, required(a, "id"));
			return Collections.singletonMap("time", c.isOpen() ? c.lastUpdated : -1L);
		case "storeTransaction/initialize":
			return initialize(u, a);
		case "storeTransaction/getPending":
			return pending(u, checkIn(u, required(a, "checkInId")));
		case "storeTransaction/get":
			return storeTransaction(u, a.get("id"));
		case "storeTransaction/execute":
			return execute(u, a);
		case "storeTransaction/cancel":
			return cancel(u, storeTransaction(u, a.get("id")));
		case "storeTransaction/acknowledge":
			StoreTransaction t = storeTransaction(u, a.get("id"));
			if (!"PENDING_ACK".equals(t.status)) {
				throw new Fail("INVALID_STATUS", "This transaction is " + t.status + ".");
			}
			t.status = "COMPLETE";
			touch(u, t);
			return pending(u, checkIn(u, String.valueOf(t.checkInId)));
		case "wallet/listWithBalance":
			return u.wallets;
		case "wallet/getBalance":
			return wallet(u, a.get("id"), null).balance;
		case "wallet/createCreditCard":
			return createCard(u, a);
		case "wallet/updateCreditCard":
			return updateCard(u, wallet(u, a.get("id"), "CC"), a);
		case "wallet/delete":
			return deleteCard(u, wallet(u, a.get("id"), "CC"));
		case "v2/transaction/executeReload":
			return executeReload(u, a);
		case "transaction/list":
			List<Account.Transaction> list = new ArrayList<>(u.transactions);
			list.sort(Comparator.comparing((Account.Transaction x) -> x.transactionDateTime).reversed());
			Integer count = integer(a.get("count"));
			return new ArrayList<>(list.subList(0, count == null ? list.size() : Math.min(count, list.size())));
		case "reward/list":
			return offers.values().stream().filter(o -> !u.usedCoupons.contains(o.get("offerId").getAsString())).collect(Collectors.toList());
		case "reward/get":
			if (!u.user.id.equals(a.get("personId"))) {
				throw new Fail("NOT_FOUND", "Unknown person " + a.get("personId") + ".");
			}
			return offer(a.get("offerId"));
		case "reward/redeem":
			return redeem(u, required(a, "rewardId"));
		case "reward/updateStates":
			String state = required(a, "offerState");
			if (!List.of("access", "viewed", "presented").contains(state)) {
				throw new Fail("INVALID_PARAMETER", "Unknown offer state " + state + ".");
			}
			for (String id : required(a, "offerIds").split(",")) {
				u.offerStates.put(offer(id).get("offerId").getAsString(), state);
			}
			return null;
		default:
			throw new Fail(404, "NOT_FOUND", "No such endpoint: " + path);
		}
	}

	// ---------------------------------------------------------------- accounts

	private Map<String, Object> checkApiLevel(Map<String, String> a) {
		Integer level = integer(a.get("apiLevel"));
		if (level == null || level < API_LEVEL) {
			throw new Fail("MIN_API_LEVEL_FAILED", "This version of the app is no longer supported. Please update it.");
		}
		Map<String, Object> data = new LinkedHashMap<>();
		data.put("minApiLevel", API_LEVEL);
		data.put("warningApiLevel", API_LEVEL);
		data.put("warningMessage", null);
		return data;
	}

	private Map<String, Object> register(Map<String, String> a) {
		checkApiLevel(a);
		validPassword(a.get("password"));
		Account u = createAccount(a);
		u.timezone = a.get("timezone");
		u.preferences.addProperty("receiveSms", Boolean.parseBoolean(a.get("optInSms")));
		if (a.get("favoriteStoreId") != null) {
			store(a.get("favoriteStoreId"));
			u.preferences.addProperty("favoriteStoreId", integer(a.get("favoriteStoreId")));
		}
		return signIn(u);
	}

	/** A new account with its SVA and LOYALTY wallets and default preferences; the password rule is the caller's. */
	private Account createAccount(Map<String, String> a) {
		String email = required(a, "email");
		if (accounts.containsKey(email.toLowerCase())) {
			throw new Fail("ACCOUNT_ALREADY_EXISTS", "Email address taken: " + email);
		}
		Account u = new Account();
		u.password = required(a, "password");
		u.user.id = String.valueOf(nextId++);
		u.user.firstName = required(a, "firstName");
		u.user.lastName = required(a, "lastName");
		u.setEmail(email);
		if (a.get("phone") != null) {
			u.setPhone(a.get("phone"));
		}
		u.birthdate = a.get("birthdate");
		for (String type : new String[] {"SVA", "LOYALTY"}) {
			Wallet w = new Wallet();
			w.id = nextId++;
			w.type = type;
			w.balance = new Account.Balance();
			u.wallets.add(w);
		}
		for (String key : BOOLEAN_PREFERENCES) {
			u.preferences.addProperty(key, key.equals("autoCheckIn") || key.equals("vibrateOnCheckIn"));
		}
		for (String key : new String[] {"favoriteStoreId", "autoTopUpWalletId", "deviceNotificationToken", "facebookId"}) {
			u.preferences.add(key, JsonNull.INSTANCE);
		}
		u.preferences.addProperty("autoTopUpFloor", 0);
		u.preferences.addProperty("autoTopUpAmount", 0);
		accounts.put(email.toLowerCase(), u);
		return u;
	}

	private Map<String, Object> login(Map<String, String> a) {
		checkApiLevel(a);
		Account u = account(a.get("email"));
		if (u.locked) {
			throw new Fail("ACCOUNT_LOCKED", "Your account is locked. Please reset your password.");
		}
		if (!u.password.equals(a.get("password"))) {
			if (++u.loginFailures >= MAX_LOGIN_FAILURES) {
				u.locked = true;
				throw new Fail("MAX_ATTEMPTS_REACHED", "Too many failed attempts: your account is locked.");
			}
			throw new Fail("UNAUTHORIZED", "Wrong email or password.");
		}
		u.loginFailures = 0;
		if (a.get("timezoneId") != null) {
			u.timezone = a.get("timezoneId");
		}
		return signIn(u);
	}

	/** LoginData with a new session token and messaging token. */
	private Map<String, Object> signIn(Account u) {
		Session s = new Session();
		s.account = u;
		s.messagingToken = "mz-" + java.util.UUID.randomUUID();
		s.lastUse = System.currentTimeMillis();
		String token = java.util.UUID.randomUUID().toString();
		sessions.put(token, s);
		Map<String, Object> data = new LinkedHashMap<>();
		data.put("token", token);
		data.put("messagingToken", s.messagingToken);
		data.put("user", u.user);
		data.put("warningMessage", null);
		data.put("passwordRequiresReset", u.passwordRequiresReset);
		data.put("WORKAROUND_IS_PIN_MISSING", u.pin == null);
		return data;
	}

	private Account account(String email) {
		Account u = email == null ? null : accounts.get(email.toLowerCase());
		if (u == null) {
			throw new Fail("CREDENTIAL_NOT_FOUND", "Credential not found");
		}
		return u;
	}

	/** The account whose current messaging token this is; failing, a 401 on the messaging platform or a refusal on the gateway. */
	private Account messagingAccount(String messagingToken, boolean platform) {
		for (Session s : sessions.values()) {
			if (s.messagingToken.equals(messagingToken)) {
				return s.account;
			}
		}
		throw new Fail(platform ? 401 : 200, "UNAUTHORIZED", "Unknown messaging token.");
	}

	/** Sets a temporary password that must be changed at the next sign-in; this also unlocks the account. */
	private void resetPassword(Account u, String password) {
		u.password = password;
		u.passwordRequiresReset = true;
		u.locked = false;
		u.loginFailures = 0;
		u.pinFailures = 0;
	}

	private static String validPassword(String password) {
		if (password == null || !password.matches(PASSWORD_RULE)) {
			throw new Fail("INVALID_PASSWORD", "The password needs 8 to 20 characters with a number and a special character.");
		}
		return password;
	}

	private Account.User updateUser(Account u, Map<String, String> a) {
		String email = a.get("email");
		if (email != null && !email.equalsIgnoreCase(u.email)) {
			if (accounts.containsKey(email.toLowerCase())) {
				throw new Fail("ACCOUNT_ALREADY_EXISTS", "Email address taken: " + email);
			}
			accounts.remove(u.email.toLowerCase());
			accounts.put(email.toLowerCase(), u);
			u.setEmail(email);
		}
		if (a.get("favoriteStoreId") != null) {
			store(a.get("favoriteStoreId"));
			u.preferences.addProperty("favoriteStoreId", integer(a.get("favoriteStoreId")));
		}
		u.user.firstName = a.getOrDefault("firstName", u.user.firstName);
		u.user.lastName = a.getOrDefault("lastName", u.user.lastName);
		u.birthdate = a.getOrDefault("birthdate", u.birthdate);
		if (a.get("phone") != null) {
			u.setPhone(a.get("phone"));
		}
		return u.user;
	}

	private JsonObject preferences(Account u) {
		JsonObject p = u.preferences.deepCopy();
		boolean facebook = p.get("useFacebookProfileImage").getAsBoolean() && !p.get("facebookId").isJsonNull();
		p.addProperty("profileImageUrl", facebook ? base + "/images/profile.png" : null);
		return p;
	}

	/** Changes only the keys sent; auto top-up, once enabled, needs one of the user's cards and an amount. */
	private JsonObject updatePreferences(Account u, Map<String, String> a) {
		JsonObject p = u.preferences.deepCopy();
		for (String key : p.keySet()) {
			String v = a.get(key);
			if (v != null) {
				boolean empty = v.isEmpty();
				p.add(key, INTEGER_PREFERENCES.contains(key) ? (empty ? JsonNull.INSTANCE : new JsonPrimitive(Integer.parseInt(v)))
						: STRING_PREFERENCES.contains(key) ? new JsonPrimitive(v) : new JsonPrimitive(Boolean.parseBoolean(v)));
			}
		}
		if (a.get("favoriteStoreId") != null && !p.get("favoriteStoreId").isJsonNull()) {
			store(a.get("favoriteStoreId"));
		}
		if (p.get("autoTopUpEnabled").getAsBoolean()) {
			wallet(u, p.get("autoTopUpWalletId").isJsonNull() ? null : p.get("autoTopUpWalletId").getAsString(), "CC");
			if (p.get("autoTopUpAmount").getAsInt() <= 0) {
				throw new Fail("INVALID_PARAMETER", "Choose an amount for the automatic reload.");
			}
		}
		for (String key : p.keySet()) {
			u.preferences.add(key, p.get(key));
		}
		return preferences(u);
	}

	// ---------------------------------------------------------------- stores

	/** Stores changed after lastUpdated, oldest change first, at most limit. */
	private List<JsonObject> storeList(Map<String, String> a) {
		Long since = a.get("lastUpdated") == null ? null : Long.parseLong(a.get("lastUpdated"));
		Integer limit = integer(a.get("limit"));
		return stores.values().stream()
				.filter(s -> since == null || s.get("lastUpdated").getAsLong() > since)
				.sorted(Comparator.comparingLong(s -> s.get("lastUpdated").getAsLong()))
				.limit(limit == null ? Long.MAX_VALUE : limit)
				.collect(Collectors.toList());
	}

	private JsonObject store(String id) {
		JsonObject s = id == null ? null : stores.get(Integer.valueOf(id));
		if (s == null) {
			throw new Fail("STORE_NOT_FOUND", "Unknown store " + id + ".");
		}
		return s;
	}

	/** Adds a store or changes the given keys of one; either way it becomes the newest change for delta syncs. */
	JsonObject putStore(JsonObject changes) {
		Integer id = changes.has("id") ? changes.get("id").getAsInt() : stores.isEmpty() ? 1 : Collections.max(stores.keySet()) + 1;
		JsonObject s = stores.getOrDefault(id, new JsonObject());
		changes.entrySet().forEach(e -> s.add(e.getKey(), e.getValue()));
		s.addProperty("id", id);
		s.addProperty("lastUpdated", now());
		stores.put(id, s);
		return s;
	}

	/** One open check-in per user: the same store gives the same check-in, another store closes the old one. */
	private CheckIn checkInAt(Account u, Map<String, String> a) {
		JsonObject s = store(a.get("id"));
		CheckIn c = u.openCheckIn();
		if (c != null && c.storeId == s.get("id").getAsInt()) {
			return c;
		}
		checkOut(u);
		c = new CheckIn();
		c.id = (long) nextId++;
		c.storeId = s.get("id").getAsInt();
		c.lastUpdated = now();
		u.checkIns.add(c);
		return c;
	}

	/** Closes the open check-in; its unpaid payments are canceled. */
	private void checkOut(Account u) {
		CheckIn c = u.openCheckIn();
		if (c != null) {
			for (StoreTransaction t : u.storeTransactions) {
				if (t.checkInId == c.id && t.isOpenPayment()) {
					t.status = "CANCELED";
					touch(u, t);
				}
			}
			c.status = "CHECKED_OUT";
		}
	}

	private CheckIn checkIn(Account u, String id) {
		return find(u.checkIns, c -> c.id, id, "CHECK_IN_NOT_FOUND", "check-in");
	}

	// ---------------------------------------------------------------- store transactions

	private StoreTransaction initialize(Account u, Map<String, String> a) {
		CheckIn c = u.openCheckIn();
		if (c == null || (a.get("checkInId") != null && !a.get("checkInId").equals(String.valueOf(c.id)))) {
			throw new Fail("NOT_CHECKED_IN", "Check in at a store first.");
		}
		Integer couponId = integer(a.get("couponId"));
		if (couponId != null) {
			usableOffer(u, couponId.toString());
		}
		return newStoreTransaction(u, c, "PAYMENT", "INIT", integer(a.get("amount")), couponId);
	}

	private StoreTransaction newStoreTransaction(Account u, CheckIn c, String type, String status, Integer amount, Integer couponId) {
		StoreTransaction t = new StoreTransaction();
		t.id = nextId++;
		t.type = type;
		t.status = status;
		t.amount = amount;
		t.couponId = couponId;
		t.checkInId = c.id;
		u.storeTransactions.add(t);
		touch(u, t);
		return t;
	}

	/** A change of a store transaction also moves its check-in's lastUpdated, which the app polls. */
	private void touch(Account u, StoreTransaction t) {
		t.lastUpdated = now();
		checkIn(u, String.valueOf(t.checkInId)).lastUpdated = t.lastUpdated;
	}

	/** The check-in's unfinished payments, and its refunds and spoon grants not yet acknowledged. */
	private List<StoreTransaction> pending(Account u, CheckIn c) {
		return u.storeTransactions.stream()
				.filter(t -> t.checkInId == c.id && (t.isOpenPayment() || "PENDING_ACK".equals(t.status)))
				.collect(Collectors.toList());
	}

	private StoreTransaction storeTransaction(Account u, String id) {
		return find(u.storeTransactions, t -> t.id, id, "TRANSACTION_NOT_FOUND", "transaction");
	}

	/**
	 * Pays a PENDING payment from the SVA balance (at most the balance: the rest is paid at the till),
	 * uses its coupon, earns a spoon per whole dollar paid, then reloads automatically if the
	 * preferences say so and the balance fell below the floor.
	 */
	private StoreTransaction execute(Account u, Map<String, String> a) {
		StoreTransaction t = storeTransaction(u, a.get("id"));
		if (!"PENDING".equals(t.status)) {
			throw new Fail("INVALID_STATUS", "This payment is " + t.status + ".");
		}
		Wallet sva = u.wallet("SVA");
		int due = t.amount == null ? 0 : t.amount;
		Integer asked = integer(a.get("amount"));
		int paid = Math.max(0, Math.min(Math.min(asked == null ? due : asked, due), sva.balance.balance));
		if (u.today("PURCHASE") + paid > DAILY_LIMIT) {
			throw new Fail("DAILY_LIMIT_MAX_AMOUNT_EXCEEDED", "You can pay at most $500.00 a day from your wallet.");
		}
		long time = now();
		if (paid > 0) {
			sva.add(-paid);
			u.record(time, "PURCHASE", paid, "TYPE", "SVA", "AUTO_CONFIRM", String.valueOf("true".equals(a.get("autoConfirm"))));
		}
		if (t.couponId != null) {
			String offerId = t.couponId.toString();
			if (!u.redeemedRewards.remove(offerId)) {
				u.usedCoupons.add(offerId);
				u.record(time, "REDEEM_OFFER", 0, "TYPE", "SVA", "OFFER_ID", offerId);
			}
		}
		int spoons = paid / 100;
		if (spoons > 0) {
			u.wallet("LOYALTY").add(spoons);
			u.record(time, "ADD_BALANCE_PIPELINE", spoons, "TYPE", "LOYALTY");
		}
		t.paidAmount = paid;
		t.autoTopUpAmount = autoTopUp(u);
		t.transactionId = String.format("%08d", t.id);
		t.status = "COMPLETE";
		touch(u, t);
		return t;
	}

	private int autoTopUp(Account u) {
		JsonObject p = u.preferences;
		Wallet sva = u.wallet("SVA");
		int amount = p.get("autoTopUpAmount").getAsInt();
		if (!p.get("autoTopUpEnabled").getAsBoolean() || sva.balance.balance >= p.get("autoTopUpFloor").getAsInt()
				|| sva.balance.balance + amount > MAX_BALANCE) {
			return 0;
		}
		sva.add(amount);
		u.record(now(), "TRANSFER_CC_TO_SVA", amount, "AUTO_RELOAD", "true", "SOURCE_WALLET_ID", p.get("autoTopUpWalletId").getAsString());
		return amount;
	}

	private StoreTransaction cancel(Account u, StoreTransaction t) {
		if (!t.isOpenPayment()) {
			throw new Fail("INVALID_STATUS", "This payment is " + t.status + ".");
		}
		t.status = "CANCELED";
		touch(u, t);
		return t;
	}

	// ---------------------------------------------------------------- wallets

	/** One of the user's wallets, of the given type unless type is null. */
	private Wallet wallet(Account u, String id, String type) {
		List<Wallet> wallets = u.wallets.stream().filter(w -> type == null || type.equals(w.type)).collect(Collectors.toList());
		return find(wallets, w -> w.id, id, "WALLET_NOT_FOUND", type == null ? "wallet" : type + " wallet");
	}

	private Wallet createCard(Account u, Map<String, String> a) {
		String number = required(a, "accountNumber").replaceAll("[ -]", "");
		if (u.cardFailures >= MAX_CARD_FAILURES) {
			throw new Fail("MAX_ATTEMPTS_REACHED", "Too many failed attempts. Please try again later.");
		}
		if (!number.matches("\\d{13,19}") || !luhn(number)) {
			cardFailure(u, "INVALID_CREDIT_CARD_NUMBER", "The card number is not valid.");
		}
		String type = a.getOrDefault("type", number.startsWith("4") ? "VISA" : number.matches("3[47].*") ? "AMERICANEXPRESS"
				: number.startsWith("6") ? "DISCOVER" : "MASTERCARD");
		if (!required(a, "accountCvv").matches(type.equals("AMERICANEXPRESS") ? "\\d{4}" : "\\d{3}")) {
			cardFailure(u, "INVALID_CVV", "The security code is not valid.");
		}
		YearMonth expiry = null;
		try {
			expiry = YearMonth.of(2000 + Integer.parseInt(a.get("accountExpYear")), Integer.parseInt(a.get("accountExpMonth")));
		} catch (RuntimeException e) {
			cardFailure(u, "INVALID_EXPIRATION_DATE", "The expiration date is not valid.");
		}
		if (expiry.isBefore(YearMonth.now())) {
			cardFailure(u, "CARD_EXPIRED", "This card has expired.");
		}
		u.cardFailures = 0;
		Wallet w = new Wallet();
		w.id = nextId++;
		w.type = "CC";
		w.subType = type;
		w.number = number;
		w.lastDigits = number.substring(number.length() - 4);
		u.wallets.add(w);
		boolean first = u.wallets.stream().noneMatch(x -> x != w && "CC".equals(x.type));
		updateCard(u, w, a);
		w.isDefault |= first;
		return w;
	}

	private void cardFailure(Account u, String code, String message) {
		if (++u.cardFailures >= MAX_CARD_FAILURES) {
			throw new Fail("MAX_ATTEMPTS_REACHED", "Too many failed attempts. Please try again later.");
		}
		throw new Fail(code, message);
	}

	/** Sets the attributes sent; a card made default takes that from the others. */
	private Wallet updateCard(Account u, Wallet w, Map<String, String> a) {
		if (a.get("accountCvv") != null && !a.get("accountCvv").matches("\\d{3,4}")) {
			throw new Fail("INVALID_CVV", "The security code is not valid.");
		}
		for (String[] arg : CARD_ATTRIBUTES) {
			if (a.get(arg[0]) != null && !a.get(arg[0]).isEmpty()) {
				w.attributes.put(arg[1], a.get(arg[0]));
			}
		}
		if ("true".equals(a.get("isDefault"))) {
			u.wallets.forEach(x -> x.isDefault = false);
		}
		w.isDefault = "true".equals(a.getOrDefault("isDefault", String.valueOf(w.isDefault)));
		return w;
	}

	/** Removes a card; automatic reload from it stops, and the default passes to another card. */
	private Object deleteCard(Account u, Wallet w) {
		u.wallets.remove(w);
		JsonElement topUpWallet = u.preferences.get("autoTopUpWalletId");
		if (!topUpWallet.isJsonNull() && topUpWallet.getAsInt() == w.id) {
			u.preferences.addProperty("autoTopUpEnabled", false);
			u.preferences.add("autoTopUpWalletId", JsonNull.INSTANCE);
		}
		if (w.isDefault) {
			u.wallets.stream().filter(x -> "CC".equals(x.type)).findFirst().ifPresent(x -> x.isDefault = true);
		}
		return null;
	}

	private static boolean luhn(String number) {
		int sum = 0;
		for (int i = 0; i < number.length(); i++) {
			int d = number.charAt(number.length() - 1 - i) - '0';
			sum += i % 2 == 1 ? (d * 2 > 9 ? d * 2 - 9 : d * 2) : d;
		}
		return sum % 10 == 0;
	}

	/** Top-up with the PIN: moves cents from one of the user's cards to the SVA wallet. */
	private Account.Transaction executeReload(Account u, Map<String, String> a) {
		if (u.locked) {
			throw new Fail("ACCOUNT_LOCKED", "Your account is locked. Please reset your password.");
		}
		if (u.pin == null || !u.pin.equals(a.get("pin"))) {
			if (++u.pinFailures >= MAX_PIN_FAILURES) {
				u.locked = true;
				throw new Fail("ACCOUNT_LOCKED", "Too many wrong PINs: your account is locked.");
			}
			throw new Fail("UNAUTHORIZED", "Wrong PIN.");
		}
		u.pinFailures = 0;
		Wallet card = wallet(u, a.get("srcWalletId"), "CC");
		Wallet sva = a.get("dstWalletId") == null ? u.wallet("SVA") : wallet(u, a.get("dstWalletId"), "SVA");
		int amount = Integer.parseInt(required(a, "amount"));
		if (amount <= 0) {
			throw new Fail("INVALID_PARAMETER", "The amount must be positive.");
		}
		if (sva.balance.balance + amount > MAX_BALANCE) {
			throw new Fail("MAX_BALANCE_EXCEEDED", "Your wallet balance can't exceed $500.00.");
		}
		if (u.today("LOAD_SVA_FROM_CREDIT_CARD") + amount > DAILY_LIMIT) {
			throw new Fail("DAILY_LIMIT_MAX_AMOUNT_EXCEEDED", "You can add at most $500.00 a day.");
		}
		sva.add(amount);
		return u.record(now(), "LOAD_SVA_FROM_CREDIT_CARD", amount, "AUTO_RELOAD", "false", "SOURCE_WALLET_ID", String.valueOf(card.id));
	}

	// ---------------------------------------------------------------- offers

	private JsonObject offer(String offerId) {
		JsonObject o = offerId == null ? null : offers.get(offerId.trim());
		if (o == null) {
			throw new Fail("OFFER_NOT_FOUND", "Unknown offer " + offerId + ".");
		}
		return o;
	}

	/** A coupon not used yet, or a reward already paid for with spoons and not used yet. */
	private void usableOffer(Account u, String offerId) {
		boolean reward = !offer(offerId).get("reward").isJsonNull();
		if (reward ? !u.redeemedRewards.contains(offerId) : u.usedCoupons.contains(offerId)) {
			throw new Fail("OFFER_NOT_AVAILABLE", reward ? "Redeem this reward first." : "This coupon was already used.");
		}
	}

	/** Pays a reward with spoons: the LOYALTY balance drops by its level. */
	private Object redeem(Account u, String rewardId) {
		for (JsonObject o : offers.values()) {
			JsonElement r = o.get("reward");
			if (!r.isJsonNull() && r.getAsJsonObject().get("rewardId").getAsString().equals(rewardId)) {
				int level = r.getAsJsonObject().get("level").getAsInt();
				Wallet loyalty = u.wallet("LOYALTY");
				if (loyalty.balance.balance < level) {
					throw new Fail("INSUFFICIENT_BALANCE", "You need " + level + " spoons for this reward.");
				}
				loyalty.add(-level);
				u.redeemedRewards.add(o.get("offerId").getAsString());
				u.record(now(), "REDEEM_REWARD", level, "TYPE", "LOYALTY", "REWARD_ID", rewardId);
				return null;
			}
		}
		throw new Fail("REWARD_NOT_FOUND", "Unknown reward " + rewardId + ".");
	}

	// ---------------------------------------------------------------- messaging platform and ads

	/** The messages of the messaging token's user dated at or after since (UTC, to the second). */
	List<Message> history(String messagingToken, String since) throws ParseException {
		Account u = messagingAccount(messagingToken, true);
		long from = since == null ? 0 : dateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'").parse(since).getTime();
		return u.messages.stream().filter(m -> m.time / 1000 * 1000 >= from).collect(Collectors.toList());
	}

	void removeDeviceToken(String messagingToken, String deviceToken) {
		messagingAccount(messagingToken, true).deviceTokens.remove(deviceToken);
	}

	private Message sendMessage(Account u, String body, String attachment, String pushMessage) {
		Message m = new Message();
		m.time = now();
		m.messageId = String.valueOf(nextId++);
		m.date = dateFormat("yyyy-MM-dd'T'HH:mm:ssZ").format(m.time);
		m.body = body;
		if (attachment != null) {
			m.attachmentLinks.add(Map.of("link", attachment));
		}
		m.pushMessage = pushMessage;
		u.messages.add(m);
		return m;
	}

	private static SimpleDateFormat dateFormat(String pattern) {
		SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f;
	}

	/** A new bucket (new id, so the app downloads it) of images served here; no names removes the type. */
	private JsonObject setAdBucket(String imageType, String imageNames) {
		if (imageNames == null || imageNames.isBlank()) {
			adBuckets.remove(imageType);
			return null;
		}
		JsonObject bucket = new JsonObject();
		bucket.addProperty("id", nextId++);
		bucket.addProperty("imageType", imageType);
		JsonArray images = new JsonArray();
		for (String name : imageNames.split(",")) {
			JsonObject image = new JsonObject();
			image.addProperty("url", base + "/images/" + name.trim());
			images.add(image);
		}
		bucket.add("images", images);
		adBuckets.put(imageType, bucket);
		return bucket;
	}

	// ---------------------------------------------------------------- admin requests (not app calls)

	/** The other side of the app: the back office, the till of the store a user is checked in at, and the message sender. */
	Object admin(String op, Map<String, String> a) {
		switch (op) {
		case "account":
			Account created = createAccount(a);
			created.pin = a.get("pin");
			created.wallet("SVA").add(Integer.parseInt(a.getOrDefault("balance", "0")));
			created.wallet("LOYALTY").add(Integer.parseInt(a.getOrDefault("spoons", "0")));
			return created.user;
		case "adBucket":
			return setAdBucket(required(a, "imageType"), a.get("images"));
		case "analytics":
			return analytics;
		default:
			return adminForUser(op, a, account(required(a, "email")));
		}
	}

	private Object adminForUser(String op, Map<String, String> a, Account u) {
		CheckIn c = u.openCheckIn();
		switch (op) {
		case "resetPassword":
			resetPassword(u, required(a, "password"));
			return u.user;
		case "message":
			return sendMessage(u, required(a, "body"), a.get("attachment"), a.get("pushMessage"));
		case "cancel":
			return cancel(u, a.get("id") != null ? storeTransaction(u, a.get("id")) : lastOpenPayment(u, c, false));
		case "refund":
			StoreTransaction paid = storeTransaction(u, required(a, "id"));
			if (!"COMPLETE".equals(paid.status) || !"PAYMENT".equals(paid.type) || paid.refunded || paid.paidAmount == 0) {
				throw new Fail("NOT_REFUNDABLE", "Transaction " + paid.id + " has nothing to refund.");
			}
			paid.refunded = true;
			u.wallet("SVA").add(paid.paidAmount);
			u.record(now(), "POSITIVE_ADJUSTMENT_TRANSFER", paid.paidAmount, "TYPE", "SVA");
			return newStoreTransaction(u, c != null ? c : checkIn(u, String.valueOf(paid.checkInId)), "REFUND", "PENDING_ACK", paid.paidAmount, null);
		case "ringUp":
		case "grantSpoons":
			break;
		default:
			throw new Fail(404, "NOT_FOUND", "No such admin request: " + op);
		}
		if (c == null) {
			throw new Fail("NOT_CHECKED_IN", u.email + " is not checked in.");
		}
		if (op.equals("grantSpoons")) {
			int spoons = Integer.parseInt(required(a, "spoons"));
			u.wallet("LOYALTY").add(spoons);
			u.record(now(), "ADD_BALANCE", spoons, "TYPE", "LOYALTY");
			return newStoreTransaction(u, c, "LOYALTY", "PENDING_ACK", spoons, null);
		}
		int amount = Integer.parseInt(required(a, "amount"));
		Integer couponId = integer(a.get("offerId"));
		if (couponId != null) {
			usableOffer(u, couponId.toString());
		}
		StoreTransaction t = lastOpenPayment(u, c, true);
		if (t == null) {
			return newStoreTransaction(u, c, "PAYMENT", "PENDING", amount, couponId);
		}
		t.amount = amount;
		t.couponId = couponId != null ? couponId : t.couponId;
		t.status = "PENDING";
		touch(u, t);
		return t;
	}

	/** The newest unfinished payment of the check-in (only one the app opened and the till has not priced, if initOnly). */
	private StoreTransaction lastOpenPayment(Account u, CheckIn c, boolean initOnly) {
		StoreTransaction last = null;
		for (StoreTransaction t : u.storeTransactions) {
			if (c != null && t.checkInId == c.id && t.isOpenPayment() && (!initOnly || "INIT".equals(t.status))) {
				last = t;
			}
		}
		if (last == null && !initOnly) {
			throw new Fail("TRANSACTION_NOT_FOUND", u.email + " has no open payment.");
		}
		return last;
	}

	// ---------------------------------------------------------------- arguments

	/** The item whose id (as text) is the given one. */
	private static <T> T find(List<T> items, Function<T, Object> idOf, String id, String code, String what) {
		for (T item : items) {
			if (String.valueOf(idOf.apply(item)).equals(id)) {
				return item;
			}
		}
		throw new Fail(code, "Unknown " + what + " " + id + ".");
	}

	private static Map<String, Object> value(Object value) {
		return Collections.singletonMap("value", value);
	}

	private static String required(Map<String, String> a, String key) {
		String v = a.get(key);
		if (v == null || v.isEmpty()) {
			throw new Fail("MISSING_PARAMETER", key + " is required.");
		}
		return v;
	}

	private static Integer integer(String v) {
		return v == null || v.isEmpty() ? null : Integer.valueOf(v);
	}
}
