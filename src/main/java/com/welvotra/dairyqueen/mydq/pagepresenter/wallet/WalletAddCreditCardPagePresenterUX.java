/*
 * Drives a screen where the user types a payment card number, expiry date, CVC, name and billing
 * address, then adds the card to their wallet on the server. Text watchers and an input filter put
 * spaces into the number and a slash into the expiry. They also keep the detected card type in
 * currentCCType and move focus along the focusables list once a field is complete, sliding between
 * a card-number panel and a CVC/date panel. Submit runs validate and then the password screen;
 * only its RESULT_OK reply builds WalletAttributes and calls WalletFacade.createCreditCard. Server
 * errors go to an ErrorHandler whose actions can reopen the panel that holds the rejected field.
 */
package com.welvotra.dairyqueen.mydq.pagepresenter.wallet;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Selection;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.welvotra.dairyqueen.mydq.R;
import com.welvotra.dairyqueen.mydq.ServicesHolder;
import com.welvotra.dairyqueen.mydq.activities.VerifyPasswordActivity;
import com.welvotra.dairyqueen.mydq.analytics.AnalyticsTypes;
import com.welvotra.dairyqueen.mydq.analytics.AnalyticsUtils;
import com.welvotra.dairyqueen.mydq.dialog.Dialogs;
import com.welvotra.dairyqueen.mydq.errorhandling.ErrorHandler;
import com.welvotra.dairyqueen.mydq.errorhandling.KnownErrors;
import com.welvotra.dairyqueen.mydq.model.gateway.CreditCardType;
import com.welvotra.dairyqueen.mydq.model.gateway.WalletAttributes;
import com.welvotra.dairyqueen.mydq.monitor.WalletMonitor;
import com.welvotra.dairyqueen.mydq.network.DqOperationCallback;
import com.welvotra.dairyqueen.mydq.response.GetWalletResponse;
import com.welvotra.dairyqueen.mydq.response.ListWalletWithBalanceResponse;
import com.welvotra.dairyqueen.mydq.serverfacade.WalletFacade;
import com.welvotra.dairyqueen.mydq.tools.ArrayAdapterHelper;
import com.welvotra.dairyqueen.mydq.tools.UserTools;
import com.welvotra.dairyqueen.mydq.user.UserSettings;
import com.welvotra.dairyqueen.mydq.visitor.CreditCardTypeVisitor;
import com.welvotra.dairyqueen.mydq.widget.DqEditText;
import com.welvotra.dairyqueen.mydq.widget.DqTextView;
import com.dradelio.libdroid.event.EventBus;
import com.dradelio.libdroid.presenter.PagePresenter;
import com.dradelio.libdroid.presenter.UiField;
import com.dradelio.libdroid.tools.StringUtils;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The presenter listens for its own clicks, IME actions and focus changes, and each callback
 * branches on which view fired it.
 */
public class WalletAddCreditCardPagePresenterUX extends PagePresenter implements View.OnClickListener, TextView.OnEditorActionListener, View.OnFocusChangeListener {

	private static final String TAG = WalletAddCreditCardPagePresenterUX.class.getSimpleName();

	/**
	 * This counts formatted characters, not digits: 16 digits plus 3 spaces give 19.
	 */
	private static final int NON_AMEX_MAX_LENGTH = 19;

	/**
	 * This is 15 digits plus the 2 spaces at the amex delimiter positions.
	 */
	private static final int AMEX_MAX_LENGTH = 17;

	private static final int AMEX_CVC_LENGTH = 4;

	private static final int NON_AMEX_CVC_LENGTH = 3;

	/**
	 * onActivityResult acts only on results carrying this code, so it must match the code passed
	 * to startActivityForResult in onSubmitClicked.
	 */
	private static final int VERIFY_PASSWORD_REQUEST_CODE = 8887;

	@UiField
	private Spinner spnStates;

	@UiField
	private DqEditText edtZip;

	@UiField
	private DqTextView txtZip;

	@UiField
	private DqEditText edtCity;

	@UiField
	private DqTextView txtCity;

	@UiField
	private DqEditText edtAddress1;

	@UiField
	private DqTextView txtAddress1;

	@UiField
	private DqEditText edtAddress2;

	@UiField
	private DqTextView txtAddress2;

	@UiField
	private DqEditText edtLastName;

	@UiField
	private DqTextView txtLastName;

	@UiField
	private DqEditText edtFirstName;

	@UiField
	private DqTextView txtFirstName;

	@UiField
	private DqEditText edtCVC;

	@UiField
	private DqTextView txtCVC;

	@UiField
	private Button btnSubmit;

	@UiField
	private DqEditText edtDate;

	@UiField
	private DqTextView txtDate;

	@UiField
	private DqEditText edtNumber;

	@UiField
	private DqTextView txtNumber;

	@UiField
	private LinearLayout lytContainer;

	@UiField
	private LinearLayout lytCVCDate;

	@UiField
	private LinearLayout lytCardNumber;

	@UiField
	private TextView txtFourDigit;

	@UiField
	private Button btnBack;

	@UiField
	private Button btnNext;

	@UiField
	private ImageView imgCard;

	/**
	 * These are lengths of the current text at which the filter puts a space before the next
	 * digit. Typing at "1234" gives "1234 5", and typing at "1234 5678" gives "1234 5678 9".
	 */
	private final Set<Integer> nonAmexCardDelimiterPositions = new HashSet<Integer>(Arrays.asList(4, 9, 14));

	/**
	 * With spaces after lengths 4 and 11, a full amex number is grouped 4-6-5, and 4+1+6+1+5 is
	 * 17.
	 */
	private final Set<Integer> amexCardDelimiterPositions = new HashSet<Integer>(Arrays.asList(4, 11));

	private ErrorHandler errorHandler;

	private TextWatcher submitButtonWatcher;

	/**
	 * This is bound to the looper of the thread that builds the presenter. It runs the deferred
	 * create-card call and the 300 ms reset of openSpinnerOnChangeFocus.
	 */
	private final Handler handler = new Handler();

	/**
	 * When false, the next focus gain on spnStates does not pop its dropdown. onFocusChange sets
	 * it back to true after use, and the delayed runnable in onEditorAction also restores it.
	 */
	private boolean openSpinnerOnChangeFocus = true;

	private TextWatcher CVCInputWatcher;

	private TextWatcher CCNumberInputWatcher;

	/**
	 * This holds the last type passed to refreshCreditCardImage, or null when the number matches
	 * no known type. The CVC length checks, the completeness checks and the edtCVC editor action
	 * all read it.
	 */
	private CreditCardType currentCCType = null;

	private TextWatcher ExpDateInputWatcher;

	/**
	 * The list order is the Next/Back navigation order. getNextFocus and getPreviousFocus step one
	 * index forward or back from the focused view.
	 */
	private final List<View> focusables = Arrays.asList(edtNumber, edtDate, edtCVC, edtFirstName, edtLastName, edtAddress1, edtAddress2, edtCity,
			spnStates, edtZip);

	/**
	 * When true, a successful add finishes the parent activity after a wallet refresh, instead of
	 * showing a message and going back a page.
	 */
	private final boolean addCardOnly;

	public WalletAddCreditCardPagePresenterUX(Context context) {
		this(context, false);
	}

	public WalletAddCreditCardPagePresenterUX(Context context, boolean addCardOnly) {
		super(context, R.layout.page_wallet_add_card_ux);

		// Both setups must run before the listeners are attached below, because
		// addTextChangedListener needs the watcher objects they create.
		setupErrorHandler();
		setupTextWatchers();

		this.addCardOnly = addCardOnly;

		btnSubmit.setOnClickListener(this);

		edtDate.setLabel(txtDate);

		// This replaces any filters edtNumber had, so the credit card filter alone decides which
		// characters get into the number field.
		edtNumber.setFilters(new InputFilter[] { createCreditCardInputFilter() });
		edtNumber.setLabel(txtNumber);

		// A spinner is not focusable by default. Making it focusable lets focus move onto
		// spnStates and fire onFocusChange, which opens its dropdown.
		spnStates.setFocusable(true);
		spnStates.setFocusableInTouchMode(true);

		edtZip.setOnEditorActionListener(this);
		edtZip.setLabel(txtZip);
		edtCity.setOnEditorActionListener(this);
		edtCity.setLabel(txtCity);

		edtDate.setOnFocusChangeListener(this);
		spnStates.setOnFocusChangeListener(this);
		edtAddress1.setOnFocusChangeListener(this);
		edtAddress2.setOnFocusChangeListener(this);
		edtZip.setOnFocusChangeListener(this);
		edtCity.setOnFocusChangeListener(this);
		edtFirstName.setOnFocusChangeListener(this);
		edtLastName.setOnFocusChangeListener(this);
		edtCVC.setOnFocusChangeListener(this);
		edtNumber.setOnFocusChangeListener(this);

		edtCVC.setLabel(txtCVC);
		edtAddress1.setLabel(txtAddress1);
		edtAddress2.setLabel(txtAddress2);
		edtFirstName.setLabel(txtFirstName);
		edtNumber.setOnEditorActionListener(this);
		edtDate.setOnEditorActionListener(this);
		edtCVC.setOnEditorActionListener(this);

		edtLastName.setLabel(txtLastName);

		btnBack.setOnClickListener(this);
		btnNext.setOnClickListener(this);

		lytContainer.setOnClickListener(this);

		txtFourDigit.setOnClickListener(this);

		// On edtDate the submit check is added before the formatter, so it runs first and sees the
		// text before any slash appended in afterTextChanged.
		edtDate.addTextChangedListener(submitButtonWatcher);
		edtDate.addTextChangedListener(ExpDateInputWatcher);
		edtNumber.addTextChangedListener(CCNumberInputWatcher);
		edtNumber.addTextChangedListener(submitButtonWatcher);
		edtAddress1.addTextChangedListener(submitButtonWatcher);
		edtLastName.addTextChangedListener(submitButtonWatcher);
		edtAddress2.addTextChangedListener(submitButtonWatcher);
		edtCity.addTextChangedListener(submitButtonWatcher);
		edtCVC.addTextChangedListener(submitButtonWatcher);
		edtCVC.addTextChangedListener(CVCInputWatcher);
		edtFirstName.addTextChangedListener(submitButtonWatcher);
		edtZip.addTextChangedListener(submitButtonWatcher);

		// This adds a third watcher to edtNumber after CCNumberInputWatcher and
		// submitButtonWatcher. It sets the CVC length limit and the last-four label on every
		// change.
		setUpCvcCardType();

		setupSelectSpinners();
	}

	private void setupTextWatchers() {
		submitButtonWatcher = new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// isInputValid is evaluated again on each keystroke in any watched field, so the
				// button stays disabled until every required field passes.
				btnSubmit.setEnabled(isInputValid());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		};

		// The watchers on edtNumber run in the order they were added. This one runs before
		// submitButtonWatcher and the setUpCvcCardType watcher, so it refreshes currentCCType from
		// the new text first.
		CCNumberInputWatcher = new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// This sets currentCCType (and the card image) from the new text before the
				// completeness checks below read it.
				refreshCreditCardImage(CreditCardTypeVisitor.getCreditCardType(s.toString()));

				// A number at full formatted length with a known type moves focus on. At full
				// length with no known type, the field is flagged invalid. A shorter number clears
				// the flag.
				if (isCurrentCCEntered()) {
					if (isCurrentCCEnteredAndValid()) {
						getNextFocus();
					} else {
						btnNext.setVisibility(View.GONE);
						btnBack.setVisibility(View.GONE);

						edtNumber.setInvalid(true);
					}
				} else {
					edtNumber.setInvalid(false);
					btnNext.setVisibility(View.GONE);
					btnBack.setVisibility(View.GONE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		};

		CVCInputWatcher = new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

				// This moves focus on automatically once the CVC reaches the length for the
				// current type: 4 digits for amex and 3 for any other known type. Nothing happens
				// while the type is unknown.
				if (currentCCType != null) {
					if ((currentCCType == CreditCardType.AMERICANEXPRESS && edtCVC.getText().toString().length() == AMEX_CVC_LENGTH)
							|| (currentCCType != CreditCardType.AMERICANEXPRESS && edtCVC.getText().toString().length() == NON_AMEX_CVC_LENGTH)) {
						getNextFocus();
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		};

		ExpDateInputWatcher = new TextWatcher() {
			private boolean isFormatting;
			private boolean deletingHyphen;
			private int hyphenStart;
			private boolean deletingBackward;

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				// Edits made by afterTextChanged itself fire this watcher again, and isFormatting
				// keeps those nested calls from overwriting the deletion state.
				if (!isFormatting) {
					int selStart = Selection.getSelectionStart(s);
					int selEnd = Selection.getSelectionEnd(s);

					if (s.length() > 1 // Can delete another character
							&& count == 1 // Deleting only one character
							&& after == 0 // Result of the deletion
							&& s.charAt(start) == '/'
							&& selStart == selEnd) { // Deleting a single character
						deletingHyphen = true;
						hyphenStart = start;
						// Check the direction of the deletion
						if (selStart == start + 1) {
							deletingBackward = true;
						} else {
							deletingBackward = false;
						}
					} else {
						deletingHyphen = false;
					}
				}
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				String expDate = edtDate.getText().toString();

				// Only a complete "MM/YY" is judged. Shorter text clears the invalid flag so the
				// field is not flagged while still being typed.
				if (expDate.length() == 5) {
					if (isExpDateValid(expDate)) {
						edtDate.setInvalid(false);
						getNextFocus();
					} else {
						edtDate.setInvalid(true);
					}
				} else {
					edtDate.setInvalid(false);
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (!isFormatting) {
					isFormatting = true;

					// When backspace removes the slash, the digit before it is removed too.
					// Otherwise "12" would be 2 long and get its slash back at once. Trace: "12/"
					// loses '/' at index 2 to give "12", then delete(1, 2) leaves "1".
					if (deletingHyphen && hyphenStart > 0 && deletingBackward) {
						if (hyphenStart - 1 < s.length()) {
							s.delete(hyphenStart - 1, hyphenStart);
						} else if (hyphenStart < s.length()) {
							s.delete(hyphenStart, hyphenStart + 1);
						}
					}

					// Once two month digits are typed the slash is appended automatically, so "1"
					// then "2" gives "12/".
					if (s.length() == 2) {
						s.append('/');
					}

					isFormatting = false;
				}
			}
		};
	}

	private void setupErrorHandler() {
		// Each registered code maps to a message. The two card errors also run an action that
		// shows the panel holding the rejected field and focuses it. MAX_ATTEMPTS_REACHED only
		// shows its message.
		errorHandler = new ErrorHandler(getContext())
				.registerError(KnownErrors.AddCardErrors.INVALID_CREDIT_CARD_NUMBER.toString(),
						getString(R.string.wallet_errorInvalidCreditCardNumber), getInvalidCCNumberAction())
				.registerError(KnownErrors.AddCardErrors.INVALID_CVV.toString(), getString(R.string.wallet_wrongCVC), getInvalidCVCAction())
				.registerError(KnownErrors.AddCardErrors.MAX_ATTEMPTS_REACHED.toString(),
						getString(R.string.payment_dailyLimitMaxExceededMessage));
	}

	private Runnable getInvalidCCNumberAction() {
		return new Runnable() {

			@Override
			public void run() {

				// The number panel is shown and the CVC/date panel hidden directly, without the
				// slide animation used during normal navigation.
				lytCardNumber.setVisibility(View.VISIBLE);
				lytCVCDate.setVisibility(View.GONE);

				edtNumber.requestFocus();
			}
		};
	}

	private Runnable getInvalidCVCAction() {
		return new Runnable() {

			@Override
			public void run() {
				lytCardNumber.setVisibility(View.GONE);
				lytCVCDate.setVisibility(View.VISIBLE);

				edtCVC.requestFocus();
			}
		};
	}

	private void setUpCvcCardType() {
		edtNumber.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				CreditCardType type = CreditCardTypeVisitor.getCreditCardType(s.toString());
				// Any type other than amex, and also an empty number, limits the CVC to 3
				// characters. A length filter does not trim text that is already there, so a
				// 4-digit CVC left over from an amex number is cut: "1234" becomes "123".
				if (s.length() == 0 || type != CreditCardType.AMERICANEXPRESS) {
					edtCVC.setFilters(new InputFilter[] { new InputFilter.LengthFilter(NON_AMEX_CVC_LENGTH) });
					if (edtCVC.getText() != null && edtCVC.getText().toString().length() > NON_AMEX_CVC_LENGTH) {
						edtCVC.setText(edtCVC.getText().toString().substring(0, NON_AMEX_CVC_LENGTH));
					}
				} else {
					edtCVC.setFilters(new InputFilter[] { new InputFilter.LengthFilter(AMEX_CVC_LENGTH) });
				}

				refreshCreditCardImage(type);
				// This keeps txtFourDigit, which the user taps on the CVC/date panel to slide back
				// to the number, showing the current last four digits.
				refreshLastDigits();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	private void refreshLastDigits() {

		// Spaces are stripped first, so "1234 5678 9" becomes "123456789" and the label shows
		// "6789". Fewer than 4 digits leave the label empty.
		String cardNumber = edtNumber.getText().toString().replace(" ", "");

		if (cardNumber.length() < 4) {
			txtFourDigit.setText("");
		} else {
			txtFourDigit.setText(cardNumber.substring(cardNumber.length() - 4));
		}

	}

	private InputFilter createCreditCardInputFilter() {
		InputFilter ccFilter = new InputFilter() {
			@Override
			public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
				// A non-empty source is a typed or pasted insertion. An empty source is a
				// deletion, and returning "" then accepts it unchanged.
				if (source.length() > 0) {
					int count = source.length();

					StringBuilder result = new StringBuilder();
					StringBuilder currentDest = new StringBuilder(dest.toString());
					int currentDend = dend;

					// Pasted text is checked one character at a time. The running dest and dend
					// advance by each accepted piece, so any spaces it adds count toward the later
					// delimiter positions and the length limit.
					for (int i = 0; i < count; i++) {
						String symbol = filterSymbol(source.charAt(i), currentDest.toString(), currentDend);
						if (StringUtils.isEmpty(symbol)) {
							// Any rejected character drops the whole insertion, not just that
							// character, so pasting text that holds a space or a dash adds
							// nothing.
							return "";
						}

						result.append(symbol);

						currentDend = currentDend + symbol.length();
						currentDest.append(symbol);
					}

					return result.toString();
				} else {
					return "";
				}
			}

			private String filterSymbol(char symbol, String dest, int dend) {
				// Only digits are accepted, and spaces come only from this filter, which keeps the
				// field's length equal to digits plus the delimiters.
				if (!Character.isDigit(symbol)) {
					return "";
				}

				// The type is only checked from the fourth character on, so the first four digits
				// go in unformatted without a lookup.
				if (dend >= 4) {
					int maxLength;
					Set<Integer> cardDelimiterPositions;

					CreditCardType type = CreditCardTypeVisitor.getCreditCardType(dest);
					if (type == CreditCardType.AMERICANEXPRESS) {
						maxLength = AMEX_MAX_LENGTH;
						cardDelimiterPositions = amexCardDelimiterPositions;
					} else {
						maxLength = NON_AMEX_MAX_LENGTH;
						cardDelimiterPositions = nonAmexCardDelimiterPositions;
					}

					// This blocks input once the end of the replaced range reaches the full
					// formatted length for the type, 17 for amex and 19 otherwise.
					if (dend == maxLength) {
						return "";
					}

					if (cardDelimiterPositions.contains(dest.length())) {
						return " " + Character.toString(symbol);
					} else {
						return Character.toString(symbol);
					}
				} else {
					return Character.toString(symbol);
				}
			}
		};

		return ccFilter;
	}

	@Override
	public void onClick(View view) {
		if (view == btnSubmit) {
			onSubmitClicked();
		} else if (view == btnNext) {
			getNextFocus();
		} else if (view == btnBack) {
			getPreviousFocus();
		} else if (view == txtFourDigit) {
			slideRightCVCDate();
		} else if (view == lytContainer) {
			// Tapping the page background hides the soft keyboard.
			hideKeyboard(getView());
		}
	}

	private void getNextFocus() {
		View focusedView = getParentActivity().getCurrentFocus();
		// Next does nothing on the last field, edtZip. A focused view outside the list gives
		// indexOf -1, so the next view is edtNumber at index 0.
		if (focusedView != null && focusedView != edtZip) {
			View nextFocused = focusables.get(focusables.indexOf(focusedView) + 1);

			// Leaving the number field slides its panel out and the CVC/date panel in, since the
			// next field, edtDate, lives there.
			if (focusedView == edtNumber) {
				slideLeftCardNumber();
			}

			nextFocused.requestFocus();

			refreshBackNextButtons(nextFocused);
		}
	}

	private void getPreviousFocus() {
		View focusedView = getParentActivity().getCurrentFocus();

		if (focusedView != null && focusedView != edtNumber) {
			View nextFocused = focusables.get(focusables.indexOf(focusedView) - 1);

			// Going back from edtDate slides the number panel back in, since edtNumber is the
			// previous entry in the list.
			if (focusedView == edtDate) {
				slideRightCVCDate();
			} else if (focusedView == edtFirstName) {
				// From edtFirstName, Back goes to whichever card field is on screen: edtNumber if
				// its panel is visible, otherwise edtCVC.
				if (lytCardNumber.getVisibility() == View.VISIBLE) {
					nextFocused = edtNumber;
				} else {
					nextFocused = edtCVC;
				}
			}

			nextFocused.requestFocus();

			refreshBackNextButtons(nextFocused);
		}
	}

	private void slideLeftCardNumber() {
		Animation animOut = AnimationUtils.loadAnimation(getContext(), R.anim.slide_out_left);
		Animation animIn = AnimationUtils.loadAnimation(getContext(), R.anim.slide_in_right);

		animOut.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				// The incoming panel is made visible as the slide starts, and the outgoing one is
				// set GONE only when its animation ends, so both are on screen while they cross.
				lytCVCDate.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				lytCardNumber.setVisibility(View.GONE);
			}
		});

		lytCardNumber.startAnimation(animOut);
		lytCVCDate.startAnimation(animIn);
	}

	private void slideRightCVCDate() {
		Animation animOut = AnimationUtils.loadAnimation(getContext(), R.anim.slide_out_right);
		Animation animIn = AnimationUtils.loadAnimation(getContext(), R.anim.slide_in_left);

		animOut.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				lytCardNumber.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				lytCVCDate.setVisibility(View.GONE);
			}
		});

		lytCVCDate.startAnimation(animOut);
		lytCardNumber.startAnimation(animIn);
	}

	private void refreshBackNextButtons(View focusedView) {

		// Every branch here sets both buttons to GONE, whatever view has focus.
		if (focusedView == edtNumber) {
			if (isCurrentCCEnteredAndValid()) {
				btnBack.setVisibility(View.GONE);
				btnNext.setVisibility(View.GONE);
			} else {
				btnBack.setVisibility(View.GONE);
				btnNext.setVisibility(View.GONE);
			}
		} else if (focusedView == edtZip) {
			btnBack.setVisibility(View.GONE);
			btnNext.setVisibility(View.GONE);
		} else {
			btnBack.setVisibility(View.GONE);
			btnNext.setVisibility(View.GONE);
		}
	}

	private void refreshCreditCardImage(CreditCardType creditCardType) {
		// The image and currentCCType are updated only when the type changes, so repeated calls
		// with the same type cost nothing.
		if (currentCCType != creditCardType) {
			imgCard.setImageResource(CreditCardTypeVisitor.getCreditCardTypeResourceId(creditCardType));
			currentCCType = creditCardType;
		}
	}

	private void onSubmitClicked() {
		// Passing validate only opens password confirmation. The card is sent from
		// onActivityResult, and only after the user confirms.
		if (validate()) {
			Intent intent = new Intent(getContext(), VerifyPasswordActivity.class);
			intent.putExtra("extra_is_cancelable", true);
			startActivityForResult(intent, VERIFY_PASSWORD_REQUEST_CODE);
		}
	}

	private void logAnalyticsEvent(CreditCardType ccType) {
		AnalyticsUtils.createEvent(AnalyticsTypes.EventType.ADDED_CARD)
				.addProperty(AnalyticsTypes.EventProperty.ADDED_CARD_SELECT_CARD_TYPE, ccType.toString())
				.addProperty(AnalyticsTypes.EventProperty.ADDED_CARD_AUTO_RELOAD_ENABLED, false)
				.addProperty(AnalyticsTypes.EventProperty.ADDED_CARD_NUMBER_OF_CARDS, 1).send();
	}

	private boolean validate() {
		// The checks run in order (name, number, date, CVC, zip) and stop at the first failure,
		// showing a single error dialog for it.
		if (!StringUtils.isEmpty(edtFirstName.getText().toString()) && !StringUtils.isEmpty(edtLastName.getText().toString())) {
			if (!StringUtils.isEmpty(edtNumber.getText().toString())) {
				if (CreditCardTypeVisitor.getCreditCardType(edtNumber.getText().toString()) == null) {
					Dialogs.showError(getContext(), R.string.wallet_wrongNumber);
					return false;
				}
			} else {
				Dialogs.showError(getContext(), R.string.wallet_wrongNumber);
				return false;
			}

			if (!StringUtils.isEmpty(edtDate.getText().toString())) {
				// Only the length of the date is checked here. Whether the month and year are
				// valid and not past is checked in isInputValid.
				if (edtDate.getText().toString().length() != 5) {
					Dialogs.showError(getContext(), R.string.wallet_wrongExpDate);
					return false;
				}
			} else {
				Dialogs.showError(getContext(), R.string.wallet_wrongExpDate);
				return false;
			}

			if (!StringUtils.isEmpty(edtCVC.getText().toString())) {
				if (CreditCardTypeVisitor.getCreditCardType(edtNumber.getText().toString()) == CreditCardType.AMERICANEXPRESS
						&& edtCVC.getText().toString().length() != AMEX_CVC_LENGTH) {
					Dialogs.showError(getContext(), R.string.wallet_wrongCVC);
					return false;
				} else if (CreditCardTypeVisitor.getCreditCardType(edtNumber.getText().toString()) != CreditCardType.AMERICANEXPRESS
						&& edtCVC.getText().toString().length() != NON_AMEX_CVC_LENGTH) {
					Dialogs.showError(getContext(), R.string.wallet_wrongCVC);
					return false;
				}
			} else {
				Dialogs.showError(getContext(), R.string.wallet_wrongCVC);
				return false;
			}

			if (!StringUtils.isEmpty(edtZip.getText().toString())) {
				if (edtZip.getText().toString().length() != 5) {
					Dialogs.showError(getContext(), R.string.wallet_wrongZip);
					return false;
				}
			} else {
				Dialogs.showError(getContext(), R.string.wallet_wrongZip);
				return false;
			}
		} else {
			Dialogs.showError(getContext(), R.string.wallet_wrongName);
			return false;
		}
		return true;
	}

	private boolean isInputValid() {
		// This is stricter than validate: it also needs a full-length number for a known type, an
		// expiry that isExpDateValid accepts, and a non-empty city and first address line.
		if (!StringUtils.isEmpty(edtFirstName.getText().toString()) && !StringUtils.isEmpty(edtLastName.getText().toString())) {
			if (!StringUtils.isEmpty(edtNumber.getText().toString())) {
				if (CreditCardTypeVisitor.getCreditCardType(edtNumber.getText().toString()) == null) {
					return false;
				}
			} else {
				return false;
			}

			if (!StringUtils.isEmpty(edtDate.getText().toString()) && edtDate.getText().toString().length() == 5 && isCurrentCCEnteredAndValid()
					&& isExpDateValid(edtDate.getText().toString())) {
				if (!StringUtils.isEmpty(edtCVC.getText().toString())) {
					// Together these two nested tests need a 4-character CVC for amex and 3
					// characters for any other type. An amex number with CVC "123" fails the first
					// test, and another type with "1234" fails the second.
					if (CreditCardTypeVisitor.getCreditCardType(edtNumber.getText().toString()) != CreditCardType.AMERICANEXPRESS
							|| edtCVC.getText().toString().length() == AMEX_CVC_LENGTH) {
						if (CreditCardTypeVisitor.getCreditCardType(edtNumber.getText().toString()) == CreditCardType.AMERICANEXPRESS
								|| edtCVC.getText().toString().length() == NON_AMEX_CVC_LENGTH) {
							if (StringUtils.isEmpty(edtZip.getText().toString()) || edtZip.getText().toString().length() != 5) {
								return false;
							}
						} else {
							return false;
						}
					} else {
						return false;
					}
				} else {
					return false;
				}
			} else {
				return false;
			}

			if (StringUtils.isEmpty(edtCity.getText().toString()) || StringUtils.isEmpty(edtAddress1.getText().toString())) {
				return false;
			}
		} else {
			return false;
		}
		return true;
	}

	private void setupSelectSpinners() {
		ArrayAdapter<String> statesAdapter = new ArrayAdapter<String>(getContext(), R.layout.spinner_item);
		ArrayAdapterHelper.addAll(statesAdapter, getResources().getStringArray(R.array.statesAbbreviations));
		statesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spnStates.setAdapter(statesAdapter);
		// The first state is preselected, so getSelectedItem in onActivityResult has a value as
		// long as the state array is not empty.
		spnStates.setSelection(0);

		spnStates.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Choosing a state moves the user on to the zip field.
				spnStates.clearFocus();
				edtZip.requestFocusFromTouch();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == VERIFY_PASSWORD_REQUEST_CODE) {
			if (resultCode == Activity.RESULT_OK) {
				// The number is sent without the display spaces. The date is split by position,
				// month from indexes 0–1 and year from 3–4, so "07/29" gives "07" and "29".
				// validate has already required the date to be 5 characters long.
				final String cardNumber = edtNumber.getText().toString().replace(" ", "");
				CreditCardType ccType = CreditCardTypeVisitor.getCreditCardType(cardNumber);
				final String accountExpMonth = edtDate.getText().toString().substring(0, 2);
				final String accountExpYear = edtDate.getText().toString().substring(3, 5);
				final String cvc = edtCVC.getText().toString();

				final WalletAttributes attr = new WalletAttributes();

				hideKeyboard(getView());

				// The optional address fields are set only when non-empty, leaving them unset on
				// the WalletAttributes rather than set to empty strings.
				if (!StringUtils.isEmpty(edtAddress1.getText().toString())) {
					attr.setAddress1(edtAddress1.getText().toString());
				}
				if (!StringUtils.isEmpty(edtAddress2.getText().toString())) {
					attr.setAddress2(edtAddress2.getText().toString());
				}
				if (!StringUtils.isEmpty(edtCity.getText().toString())) {
					attr.setCity(edtCity.getText().toString());
				}
				if (!StringUtils.isEmpty(edtZip.getText().toString())) {
					attr.setZip(edtZip.getText().toString());
				}
				attr.setFirstName(edtFirstName.getText().toString());
				attr.setLastName(edtLastName.getText().toString());
				attr.setState(spnStates.getSelectedItem().toString());

				postAddCreditCard(cardNumber, cvc, ccType, accountExpMonth, accountExpYear, attr);
			} else if (resultCode == VerifyPasswordActivity.RESULT_ACCOUNT_LOCKED) {
				// If the parent activity was started for a result, the locked-account code is
				// passed back to its caller. Otherwise the user is logged out here.
				if (getParentActivity().getCallingActivity() != null) {
					getParentActivity().setResult(resultCode);
					finishParentActivity();
				} else {
					UserTools.logout(getParentActivity());
				}
			} else if (resultCode == Activity.RESULT_CANCELED) {
				Dialogs.showMessage(getContext(), R.string.wallet_passwordNeededAddCard);
			}
		}
	}

	private void postAddCreditCard(final String cardNumber, final String cvc, final CreditCardType ccType, final String accountExpMonth,
			final String accountExpYear, final WalletAttributes attr) {

		// Submit is disabled before the request is queued, and only a failed response in
		// addCreditCard turns it back on.
		btnSubmit.setEnabled(false);
		// The network call is posted to the handler instead of run inline, so it starts on a later
		// turn of the looper, after onActivityResult returns.
		handler.post(new Runnable() {

			@Override
			public void run() {
				addCreditCard(cardNumber, cvc, ccType, accountExpMonth, accountExpYear, attr);
			}
		});
	}

	private void addCreditCard(final String cardNumber, final String cvc, final CreditCardType ccType, final String accountExpMonth,
			final String accountExpYear, final WalletAttributes attr) {
		// The false argument sits where logAnalyticsEvent reports auto-reload as false.
		WalletFacade.createCreditCard(UserSettings.getToken(), cardNumber, ccType, cvc, accountExpMonth, accountExpYear, false, attr,
				new DqOperationCallback<GetWalletResponse>(getContext()) {

					@Override
					protected void onResponse(GetWalletResponse response) {
						if (response.isOk()) {

							// Both success paths log the analytics event. Only the non-addCardOnly
							// path shows a success message, goes back a page and fires the
							// card-changed event itself.
							if (addCardOnly) {
								refreshWalletsAndFinishActivity();
							} else {
								Dialogs.showMessage(WalletAddCreditCardPagePresenterUX.this.getContext(),
										WalletAddCreditCardPagePresenterUX.this.getString(R.string.wallet_successMsg));

								showPreviousPage();

								EventBus.fire("event_card_added_deleted");
							}

							logAnalyticsEvent(ccType);
						} else {
							btnSubmit.setEnabled(true);
							// The error handler compares the response against the registered
							// codes. For an invalid number or CVC, its action also reopens and
							// focuses the matching field.
							errorHandler.handle(WalletAddCreditCardPagePresenterUX.this.getContext(), response);
						}
					}
				});
	}

	private void refreshWalletsAndFinishActivity() {

		WalletMonitor walletMonitor = ServicesHolder.getWalletMonitor();
		if (walletMonitor != null) {
			// The parent activity is finished when the refresh callback arrives, whatever the
			// response says. Without a monitor, the card-changed event is fired directly instead.
			walletMonitor.refresh(new DqOperationCallback<ListWalletWithBalanceResponse>(getContext()) {

				@Override
				protected void onResponse(ListWalletWithBalanceResponse response) {
					finishParentActivity();
				}
			});
		} else {
			EventBus.fire("event_card_added_deleted");
			finishParentActivity();
		}
	}

	@Override
	public boolean onEditorAction(TextView v, final int actionId, KeyEvent event) {
		if (v == edtCity) {
			if (actionId == EditorInfo.IME_ACTION_NEXT) {
				// Focus goes to spnStates with its dropdown kept closed. The flag blocks the
				// auto-open in onFocusChange, and the delayed runnable sets it true again after
				// 300 ms if no focus change used it.
				v.clearFocus();

				openSpinnerOnChangeFocus = false;
				handler.postDelayed(new Runnable() {

					@Override
					public void run() {
						openSpinnerOnChangeFocus = true;
					}
				}, 300);

				spnStates.requestFocus();

				return true;
			} else {
				return false;
			}
		} else if (v == edtNumber) {
			// Returning true consumes the action, so an incomplete number is flagged invalid and
			// focus stays in the field.
			if (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE) {
				if (isCurrentCCEntered() && isCurrentCCEnteredAndValid()) {
					getNextFocus();
				} else {
					edtNumber.setInvalid(true);
				}

				return true;
			} else {
				return false;
			}
		} else if (v == edtDate) {
			if (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE) {
				String expDate = edtDate.getText().toString();
				if (expDate.length() == 5) {
					if (isExpDateValid(expDate)) {
						edtDate.setInvalid(false);
						getNextFocus();
					} else {
						edtDate.setInvalid(true);
					}
				} else {
					edtDate.setInvalid(false);
				}

				return true;
			} else if (actionId == EditorInfo.IME_ACTION_PREVIOUS) {
				getPreviousFocus();

				return true;
			} else {
				return false;
			}
		} else if (v == edtCVC) {
			// Next is consumed only when the CVC length matches the current type. Otherwise false
			// lets the default IME handling go on.
			if (actionId == EditorInfo.IME_ACTION_NEXT) {
				if (currentCCType != null
						&& ((currentCCType == CreditCardType.AMERICANEXPRESS && edtCVC.getText().toString().length() == AMEX_CVC_LENGTH)
						|| (currentCCType != CreditCardType.AMERICANEXPRESS && edtCVC.getText().toString().length() == NON_AMEX_CVC_LENGTH))) {
					getNextFocus();

					return true;
				}

				return false;
			} else {
				return false;
			}
		}

		return false;
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {

		// Focusing the state spinner hides the keyboard and opens the dropdown unless
		// onEditorAction has just blocked that.
		if (v == spnStates && hasFocus) {
			hideKeyboard(v);
			if (openSpinnerOnChangeFocus) {
				spnStates.performClick();
			}

			openSpinnerOnChangeFocus = true;
		}

		if (hasFocus) {
			refreshBackNextButtons(v);
		}
	}

	private boolean isCurrentCCEnteredAndValid() {
		// This requires a known type and the full formatted length for that type: 17 characters
		// for amex and 19 for any other.
		return currentCCType != null && ((currentCCType == CreditCardType.AMERICANEXPRESS && edtNumber.getText().toString().length() == AMEX_MAX_LENGTH)
				|| (currentCCType != CreditCardType.AMERICANEXPRESS && edtNumber.getText().toString().length() == NON_AMEX_MAX_LENGTH));
	}

	private boolean isCurrentCCEntered() {
		// Unlike isCurrentCCEnteredAndValid, this also counts a 19-character number with no known
		// type as entered, so CCNumberInputWatcher can flag a full number that matches no type as
		// invalid.
		return (currentCCType == null && edtNumber.getText().toString().length() == NON_AMEX_MAX_LENGTH) ||
				(currentCCType != null && ((currentCCType == CreditCardType.AMERICANEXPRESS && edtNumber.getText().toString().length() == AMEX_MAX_LENGTH) ||
				(currentCCType != CreditCardType.AMERICANEXPRESS && edtNumber.getText().toString().length() == NON_AMEX_MAX_LENGTH)));
	}

	/**
	 * This accepts "MM/YY" with month 01–12 and year 20YY. In the current year the current or a
	 * later month passes: with the clock in month 6, "05" fails and "06" passes. A parse failure forces month
	 * 0, which fails.
	 */
	private boolean isExpDateValid(String expDate) {
		// lastIndexOf('/') == 2 requires the slash at index 2 and no slash after it.
		if (expDate.length() == 5 && expDate.lastIndexOf('/') == 2) {
			int currentYear = Calendar.getInstance().get(Calendar.YEAR);
			// Calendar.MONTH counts from 0, so 1 is added to compare with the typed month, 01–12.
			int currentMonth = Calendar.getInstance().get(Calendar.MONTH) + 1;

			int parsedYear = 0;
			int parsedMonth = 0;

			try {
				parsedMonth = Integer.parseInt(expDate.substring(0, 2));
				// A two-digit year is read as 2000 + YY, so "29" means 2029.
				parsedYear = Integer.parseInt(expDate.substring(3, 5)) + 2000;
			} catch (Exception e) {
				parsedMonth = 0;
			}

			if (parsedYear != 0 && parsedMonth != 0) {
				if (parsedMonth <= 12 && parsedYear >= currentYear) {
					if (parsedYear > currentYear) {
						return true;
					} else if (parsedMonth < currentMonth) {
						return false;
					} else {
						return true;
					}
				}
			}

			return false;
		}

		return false;
	}

}
