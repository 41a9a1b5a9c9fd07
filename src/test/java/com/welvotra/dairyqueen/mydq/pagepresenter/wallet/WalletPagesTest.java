/*
 * Exercises the wallet pages on a signed-in account: adding a card and money, the checks on the
 * card form, the wallet limit and a wrong PIN, and saving auto-confirm, a card edit and
 * auto-reload before deleting the card. Screens are reached by tapping text from string resources,
 * and the expected messages are built with string() the same way. Card entry goes through
 * fillCard, and each save that needs the password goes through confirmPassword, which waits for
 * WalletActivity again. Expiry dates are computed from the current date.
 */
package com.welvotra.dairyqueen.mydq.pagepresenter.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonParser;
import com.welvotra.dairyqueen.mydq.AppSettings;
import com.welvotra.dairyqueen.mydq.Device;
import com.welvotra.dairyqueen.mydq.R;
import com.welvotra.dairyqueen.mydq.activities.VerifyPasswordActivity;
import com.welvotra.dairyqueen.mydq.activities.VerifyPinActivity;
import com.welvotra.dairyqueen.mydq.activities.WalletActivity;
import com.welvotra.dairyqueen.mydq.network.RequestFactory;
import com.welvotra.dairyqueen.mydq.network.SimpleNetworkOperation;
import com.welvotra.dairyqueen.mydq.serverfacade.RequestFacade;
import com.welvotra.dairyqueen.mydq.user.UserSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class WalletPagesTest {

	/**
	 * A two-digit year two years ahead. In a year ending in 26 it is 26 % 100 + 2 = 28.
	 */
	private static final String YEAR = String.valueOf(Calendar.getInstance().get(Calendar.YEAR) % 100 + 2);
	/** A card is valid through its expiry month. */
	private static final String THIS_MONTH = new SimpleDateFormat("MM/yy").format(new Date());

	private final Device device = new Device();

	@Test
	public void addsACardThenMoneyAndTheHistoryShowsIt() {
		device.signIn("wallet-add@mail.example");
		((ViewGroup) device.view("frmPay")).getChildAt(0).performClick();
		device.waitFor(WalletActivity.class);
		device.waitFor("the balance", () -> "$0.00".equals(text("txtBalance")));
		// The refresh line shows today's date in MM/dd/yyyy.
		assertEquals(string(R.string.wallet_asOf, new SimpleDateFormat("MM/dd/yyyy").format(new Date())), text("txtRefreshDate"));

		tap(R.string.wallet_addMoneyItem);
		enterPin("24682468"); // a new PIN and its confirmation
		device.waitFor(WalletActivity.class);
		tap(R.string.wallet_addNewCard);
		fillCard("4111111111111111", "123");
		// The number field groups the digits in fours as they are typed key by key.
		assertEquals("4111 1111 1111 1111", text("edtNumber"));
		assertEquals(string(R.string.wallet_successMsg), submitCard());

		// btnAmount2 is $25, as the balance and the toast then show.
		device.click("btnAmount2");
		device.click("btnAddMoney");
		device.waitFor("the top-up", () -> "$25.00".equals(text("txtBalance")));
		assertEquals(string(R.string.wallet_topUpToast, "25"), toast());
		assertEquals(string(R.string.wallet_btnPayNow), text("btnPayOrAddMoney"));
		tap(R.string.wallet_transactionHistoryItem);
		// The history holds only the reload row, + $25.00.
		assertEquals(List.of(string(R.string.wallet_reload) + " + $25.00"), history());
	}

	@Test
	public void cardFormRefusesEachWrongFieldAndWhatTheServerRefuses() {
		device.signIn("wallet-card@mail.example");
		device.launch(WalletActivity.class);
		tap(R.string.wallet_manageCardsItem);
		tap(R.string.wallet_addNewCard);
		// Each row holds a field tag, a value the field must refuse, and a valid value that is
		// restored before the next row. messages[i] is the dialog shown for row i.
		String[][] wrong = {{"edtFirstName", "", "Ann"}, {"edtNumber", "3611111111111111", "4111111111111111"},
				{"edtDate", "1/3", "01/" + YEAR}, {"edtCVC", "12", "123"}, {"edtZip", "7870", "78701"}};
		int[] messages = {R.string.wallet_wrongName, R.string.wallet_wrongNumber, R.string.wallet_wrongExpDate,
				R.string.wallet_wrongCVC, R.string.wallet_wrongZip};
		fillCard("4111111111111111", "123");
		for (int i = 0; i < wrong.length; i++) {
			device.type(wrong[i][0], wrong[i][1]);
			// Submit shows as disabled but is still clicked, and the click explains which field is
			// wrong.
			assertFalse(wrong[i][0], device.view("btnSubmit").isEnabled());
			device.click("btnSubmit");
			assertEquals(string(messages[i]), device.closeDialog("btnOk"));
			device.type(wrong[i][0], wrong[i][2]);
		}
		// Putting this month in the expiry must keep Submit enabled.
		device.type("edtDate", THIS_MONTH);
		assertTrue(device.view("btnSubmit").isEnabled());

		// Backing out of the password page without confirming cancels the add and shows its own
		// message.
		device.click("btnSubmit");
		device.waitFor(VerifyPasswordActivity.class);
		device.pressBack();
		assertEquals(string(R.string.wallet_passwordNeededAddCard), device.closeDialog("btnOk"));

		// A number the server refuses. Attempts one to four get the invalid-number message, and
		// the fifth gets the daily limit.
		device.type("edtNumber", "4111111111111112");
		for (int attempt = 1; attempt <= 5; attempt++) {
			device.click("btnSubmit");
			confirmPassword();
			int refusal = attempt < 5 ? R.string.wallet_errorInvalidCreditCardNumber : R.string.payment_dailyLimitMaxExceededMessage;
			assertEquals(string(refusal), device.closeDialog("btnOk"));
		}
		// The form stays open with its number field visible.
		assertEquals(View.VISIBLE, device.view("lytCardNumber").getVisibility());
	}

	@Test
	public void addMoneyRefusesOverTheWalletLimitAndAWrongPin() {
		// A balance of 49000 cents is $490.00. Adding $25 with btnAmount2 is refused as over the
		// limit, while btnAmount0 later brings the balance to $495.00, so it is $5.
		device.signIn("wallet-limit@mail.example", "pin", "1357", "balance", "49000");
		device.launch(WalletActivity.class);
		tap(R.string.wallet_addMoneyItem);
		tap(R.string.wallet_addNewCard);
		addCard();

		device.click("btnAmount2");
		device.click("btnAddMoney");
		enterPin("1357");
		assertEquals(string(R.string.wallet_errorLimit), device.closeDialog("btnOk"));
		// Back leaves the PIN page so that another amount can be chosen.
		device.pressBack();

		device.click("btnAmount0");
		device.click("btnAddMoney");
		enterPin("9999");
		assertEquals(string(R.string.wallet_errorInvalidPin), device.closeDialog("btnOk"));
		// A wrong PIN clears the PIN field.
		assertEquals("", text("edtPin"));
		enterPin("1357");
		device.waitFor(WalletActivity.class);
		device.waitFor("the top-up", () -> "$495.00".equals(text("txtBalance")));
	}

	@Test
	public void savesAutoConfirmACardEditAndAutoReloadThenDeletesTheCard() {
		String email = "wallet-manage@mail.example";
		device.signIn(email, "balance", "1000");
		device.launch(WalletActivity.class);
		toggle("chkAutoConfirm");
		device.waitFor("auto-confirm saved", () -> AppSettings.getAutoConfirmPayments());

		tap(R.string.wallet_manageCardsItem);
		tap(R.string.wallet_addNewCard);
		addCard();
		// imgAction opens the first listed card for editing.
		device.click("imgAction");
		// The field is cleared so that the key-by-key entry starts from empty.
		device.type("edtDate", "");
		keys("edtDate", THIS_MONTH);
		device.type("edtCVC", "321");
		// btnImageAction asks whether to delete the card. Closing the dialog with btnLeft keeps
		// the card, and the edit stays open with Save enabled.
		device.click("btnImageAction");
		assertEquals(string(R.string.wallet_deleteConfirmation), device.closeDialog("btnLeft"));
		assertTrue(device.view("btnSave").isEnabled());
		device.click("btnSave");
		confirmPassword();
		device.waitFor("the cards", () -> screen().findViewWithTag("chkAutoReload") != null);

		toggle("chkAutoReload");
		ShadowDialog.getLatestDialog().dismiss(); // the guide shown the first time
		// Reload $25 (btnAmount2) when the balance falls below the threshold chosen with
		// btnBalance1, which the later payment shows is $10.
		device.click("btnAmount2");
		device.click("btnBalance1");
		// The button reads Save while changes are pending and goes back to Done once they are
		// saved, which the wait below watches for.
		assertEquals(string(R.string.btn_save), text("btnDone"));
		device.click("btnDone");
		confirmPassword();
		device.waitFor("auto reload saved", () -> string(R.string.btn_done).equals(text("btnDone")));
		assertEquals(string(R.string.wallet_toastAutoReloadSetup), toast());
		device.pressBack();
		assertTrue(device.<CheckBox>view("chkAutoConfirm").isChecked());
		tap(R.string.wallet_manageCardsItem);
		assertTrue(device.<CheckBox>view("chkAutoReload").isChecked());
		assertTrue(device.view("btnAmount2").isSelected() && device.view("btnBalance1").isSelected());

		// an $8 payment at a store leaves $2, under the $10 floor: $25 reload
		gateway("store/checkIn", "id", "1");
		String payment = Device.admin("ringUp", "email", email, "amount", "800");
		gateway("storeTransaction/execute", "id", JsonParser.parseString(payment).getAsJsonObject().getAsJsonObject("data").get("id").getAsString());
		device.pressBack();
		tap(R.string.wallet_transactionHistoryItem);
		// Newest first: the reload, a row with no amount, then the $8.00 purchase. history() drops
		// the amount when it is empty.
		assertEquals(List.of(string(R.string.wallet_transactionAutoReload) + " + $25.00", string(R.string.wallet_spoonForPurchase),
				string(R.string.wallet_inStorePurchase) + " $8.00"), history());

		device.pressBack();
		tap(R.string.wallet_manageCardsItem);
		device.click("imgAction");
		// The edited expiry was saved.
		assertEquals(THIS_MONTH, text("edtDate"));
		device.click("btnImageAction");
		// With auto-reload on, the delete warning differs, and btnRight confirms it.
		assertEquals(string(R.string.wallet_deleteConfirmationWithAutoReload), device.closeDialog("btnRight"));
		// Waits until the card list comes back without the card, then checks that auto-reload is
		// off.
		device.waitFor("the cards without it", () -> screen().findViewWithTag("chkAutoReload") != null
				&& !device.shows("**** 1111"));
		assertFalse(device.<CheckBox>view("chkAutoReload").isChecked());
	}

	/** Types a card number and an expiry key by key, the given CVC and a valid name and address. */
	private void fillCard(String number, String cvc) {
		keys("edtNumber", number);
		// The expiry is typed as 01 followed by YEAR, so January two years ahead.
		keys("edtDate", "01" + YEAR);
		device.type("edtCVC", cvc);
		device.type("edtFirstName", "Ann");
		device.type("edtLastName", "Lee");
		device.type("edtAddress1", "1 Main St");
		device.type("edtCity", "Austin");
		device.type("edtZip", "78701");
	}

	/** Adds a valid Visa card on the add-card page and returns to the page below it. */
	private void addCard() {
		fillCard("4111111111111111", "123");
		submitCard();
	}

	/** Submits the card form with the password and returns the message; the page below lists the card. */
	private String submitCard() {
		device.click("btnSubmit");
		confirmPassword();
		String message = device.closeDialog("btnOk");
		// Waits for the masked last four digits on the page below, which shows that the card was
		// saved.
		device.waitFor("the card listed", () -> device.shows("**** 1111"));
		return message;
	}

	/** Types into a field key by key, as the keyboard does. */
	private void keys(String tag, String text) {
		// Focus comes first, then each character is appended and settled on its own, so every
		// change is handled before the next one.
		device.view(tag).requestFocus();
		for (char key : text.toCharArray()) {
			device.<TextView>view(tag).append(String.valueOf(key));
			device.settle();
		}
	}

	private void toggle(String tag) {
		device.view(tag).performClick();
		device.settle();
	}

	private void enterPin(String pin) {
		device.waitFor(VerifyPinActivity.class);
		device.type("edtPin", pin);
		device.click("btnSubmit");
	}

	private void confirmPassword() {
		// Waits for the password page, confirms with Device.PASSWORD, then waits until
		// WalletActivity is back on top.
		device.waitFor(VerifyPasswordActivity.class);
		device.type("edtPassword", Device.PASSWORD);
		device.click("btnContinue");
		device.waitFor(WalletActivity.class);
	}

	private String toast() {
		// Reads the text of the latest toast from its custom view's txtMessage. Fails if no toast
		// has been shown.
		return ((TextView) ShadowToast.getLatestToast().getView().findViewWithTag("txtMessage")).getText().toString();
	}

	/** The history rows shown, each as its label and amount. */
	private List<String> history() {
		// Waits for rows because the history loads in the background. Only the rows laid out at
		// that moment are read, and a row with an empty amount gives its label alone.
		ListView list = device.top().findViewById(android.R.id.list);
		device.waitFor("the history", () -> list.getChildCount() > 0);
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			String amount = ((TextView) list.getChildAt(i).findViewWithTag("txtAmount")).getText().toString();
			rows.add(((TextView) list.getChildAt(i).findViewWithTag("txtLabel")).getText() + (amount.isEmpty() ? "" : " " + amount));
		}
		return rows;
	}

	/** Sends a gateway request for the signed-in user from outside the wallet's screens (a visit to a store). */
	private static void gateway(String path, String... fields) {
		// Starts from RequestFacade's common arguments and adds the token and the name-value pairs
		// in order, so fields must come in pairs. The POST runs on the calling thread and finishes
		// before the next line.
		Map<String, String> args = RequestFacade.getArgs();
		args.put("token", UserSettings.getToken());
		for (int i = 0; i < fields.length; i += 2) {
			args.put(fields[i], fields[i + 1]);
		}
		RequestFactory.createRequest(path).executeOnTheSameThread(SimpleNetworkOperation.post(args));
	}

	private void tap(int text) {
		device.clickText(string(text));
	}

	private View screen() {
		return device.top().getWindow().getDecorView();
	}

	private String text(String tag) {
		return device.<TextView>view(tag).getText().toString();
	}

	/**
	 * Formats a string resource with its arguments. For example, wallet_topUpToast with "25" gives
	 * the expected toast text.
	 */
	private static String string(int id, Object... args) {
		return RuntimeEnvironment.getApplication().getString(id, args);
	}
}
