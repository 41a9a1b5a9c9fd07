package com.welvotra.dairyqueen.mydq.standin;

import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Backend stand-in (not shipped in the app): one customer account and the records it owns. The
 * nested classes are shaped as the app's JSON (key = the app model's field name); transient fields
 * stay on the server.
 */
final class Account {

	final User user = new User();
	String email;
	String password;
	String pin;
	String birthdate;
	String timezone;
	int loginFailures;
	int pinFailures;
	int cardFailures;
	boolean locked;
	boolean passwordRequiresReset;
	final JsonObject preferences = new JsonObject();
	final List<Wallet> wallets = new ArrayList<>();
	final List<Transaction> transactions = new ArrayList<>();
	final List<CheckIn> checkIns = new ArrayList<>();
	final List<StoreTransaction> storeTransactions = new ArrayList<>();
	final List<Message> messages = new ArrayList<>();
	/** Coupons used in a payment, and rewards paid for with spoons but not yet used in a payment. */
	final Set<String> usedCoupons = new HashSet<>();
	final Set<String> redeemedRewards = new HashSet<>();
	final Map<String, String> offerStates = new HashMap<>();
	final Set<String> deviceTokens = new HashSet<>();

	/** The app's model.gateway.User. */
	static final class User {
		String id;
		String firstName;
		String lastName;
		List<String> emails = new ArrayList<>();
		List<Phone> phones = new ArrayList<>();
	}

	/** An element of User.phones, in E.164. */
	static final class Phone {
		String phoneNumber;
	}

	/** The app's model.gateway.Wallet with its WalletAttributes (a map) and WalletBalanceData. */
	static final class Wallet {
		Integer id;
		String type;
		String subType;
		String lastDigits;
		Boolean isDefault = false;
		Map<String, String> attributes = new LinkedHashMap<>();
		Balance balance;
		transient String number;

		void add(int amount) {
			balance.balance += amount;
			balance.availableBalance = balance.balance;
		}
	}

	/** The app's model.gateway.WalletBalanceData: cents for SVA, spoons for LOYALTY. */
	static final class Balance {
		Integer balance = 0;
		Integer availableBalance = 0;
	}

	/** The app's model.gateway.Transaction: a line of the wallet history. */
	static final class Transaction {
		Long transactionDateTime;
		String transactionTypeName;
		String transactionStatus = "COMPLETE";
		Map<String, String> attributes = new LinkedHashMap<>();
		Integer transactionAmount;
	}

	/** The app's model.gateway.CheckIn; lastUpdated moves with every change of its store transactions. */
	static final class CheckIn {
		Long id;
		Integer storeId;
		String status = "CHECKED_IN";
		transient long lastUpdated;

		boolean isOpen() {
			return "CHECKED_IN".equals(status);
		}
	}

	/** The app's model.gateway.StoreTransaction. */
	static final class StoreTransaction {
		Integer id;
		String type;
		String status;
		Integer amount;
		Integer paidAmount;
		Integer autoTopUpAmount;
		Integer couponId;
		Long lastUpdated;
		String transactionId;
		transient long checkInId;
		transient boolean refunded;

		boolean isOpenPayment() {
			return "PAYMENT".equals(type) && ("INIT".equals(status) || "PENDING".equals(status) || "EXECUTING".equals(status));
		}
	}

	/** The messaging platform's MessageV2 (model.messageV2.MessageV2 with its Attachment links). */
	static final class Message {
		String messageId;
		String date;
		String body;
		List<Map<String, String>> attachmentLinks = new ArrayList<>();
		String pushMessage;
		transient long time;
	}

	void setEmail(String email) {
		this.email = email;
		user.emails = new ArrayList<>(List.of(email));
	}

	/** Keeps the digits of a typed or dashed US number and stores it as +1XXXXXXXXXX. */
	void setPhone(String phone) {
		String digits = phone.replaceAll("\\D", "");
		Phone p = new Phone();
		p.phoneNumber = "+" + (digits.length() == 10 ? "1" : "") + digits;
		user.phones = digits.isEmpty() ? new ArrayList<>() : new ArrayList<>(List.of(p));
	}

	Wallet wallet(String type) {
		for (Wallet w : wallets) {
			if (w.type.equals(type)) {
				return w;
			}
		}
		return null;
	}

	CheckIn openCheckIn() {
		for (CheckIn c : checkIns) {
			if (c.isOpen()) {
				return c;
			}
		}
		return null;
	}

	Transaction record(long time, String typeName, int amount, String... attributes) {
		Transaction t = new Transaction();
		t.transactionDateTime = time;
		t.transactionTypeName = typeName;
		t.transactionAmount = amount;
		for (int i = 0; i < attributes.length; i += 2) {
			t.attributes.put(attributes[i], attributes[i + 1]);
		}
		transactions.add(t);
		return t;
	}

	/** Sum of today's history lines of the given type (server time zone). */
	int today(String typeName) {
		long midnight = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
		int sum = 0;
		for (Transaction t : transactions) {
			if (t.transactionTypeName.equals(typeName) && t.transactionDateTime >= midnight) {
				sum += t.transactionAmount;
			}
		}
		return sum;
	}
}
