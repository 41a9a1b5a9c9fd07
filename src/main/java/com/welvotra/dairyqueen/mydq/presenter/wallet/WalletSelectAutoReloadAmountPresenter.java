/*
 * Collects two settings in hundredths of a dollar: an amount from four preset buttons or a seek
 * bar covering 500 to 5000 in steps of 100, and a floor chosen only from four buttons sharing the
 * same preset values. The amount side uses seekBarEnabled to decide whether the buttons or the bar
 * own amount, exactly as a single amount picker would. Each user change, and any setter call that
 * falls back to a default, is reported through the optional Delegate. setAmount and setFloor load
 * values from the caller and redraw the selection; getAmount and getFloor read them.
 */
package com.welvotra.dairyqueen.mydq.presenter.wallet;

import android.content.Context;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.welvotra.dairyqueen.mydq.R;
import com.dradelio.libdroid.presenter.Presenter;
import com.dradelio.libdroid.presenter.UiField;

import java.util.HashMap;
import java.util.Map;

public class WalletSelectAutoReloadAmountPresenter extends Presenter implements View.OnClickListener {

    /**
     * Called with no arguments, so a receiver must read the new values through getAmount and
     * getFloor.
     */
    public interface Delegate {
        public void onAmountsChanged();
    }

    private static final String TAG = WalletSelectAutoReloadAmountPresenter.class.getSimpleName();

    private static final int STEP_AMOUNT = 100;
    private static final int MIN_AMOUNT = 500;
    private static final int DEFAULT_RELOAD_AMOUNT = 1000;
    private static final int DEFAULT_MIN_BALANCE = 500;
    private static final int MAX_AMOUNT = 5000;
    private static final int MAX_SEEK_BAR_VALUE = (MAX_AMOUNT - MIN_AMOUNT) / STEP_AMOUNT;
    private static final int BUTTON_AMOUNT_0 = 500;
    private static final int BUTTON_AMOUNT_1 = 1000;
    private static final int BUTTON_AMOUNT_2 = 2500;
    private static final int BUTTON_AMOUNT_3 = 5000;

    @UiField
    private TextView btnBalance0;
    @UiField
    private TextView btnBalance1;
    @UiField
    private TextView btnBalance2;
    @UiField
    private TextView btnBalance3;
    @UiField
    private TextView btnAmount0;
    @UiField
    private TextView btnAmount1;
    @UiField
    private TextView btnAmount2;
    @UiField
    private TextView btnAmount3;
    @UiField
    private SeekBar seekAmount;
    @UiField
    private TextView txtAmount;

    private final Map<TextView, Integer> buttonToAmount = new HashMap<TextView, Integer>();
    private final Map<TextView, Integer> balanceButtonToAmount = new HashMap<TextView, Integer>();
    private final Delegate delegate;

    private int amount = DEFAULT_RELOAD_AMOUNT;
    private int floor = DEFAULT_MIN_BALANCE;
    /**
     * Starts true so the disableSeekBar call in setupUi passes its guard and resets the bar.
     */
    private boolean seekBarEnabled = true;

    public WalletSelectAutoReloadAmountPresenter(Context context, Delegate delegate) {
        super(context, R.layout.presenter_wallet_auto_reload_select_amount);
        this.delegate = delegate;
        setupUi();
    }

    private void setupUi() {
        seekAmount.setMax(MAX_SEEK_BAR_VALUE);
        disableSeekBar();
        setupButtons();
        seekAmount.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // do nothing
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Progress is 0 while inactive, so a first touch sets amount to 500 and notifies
                // the delegate before any drag.
                if (!seekBarEnabled) {
                    enableSeekBar();
                    amount = progressToAmount(seekBar.getProgress());
                    refreshTextAmount();
                    onChanged();
                }
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Ignores the setProgress calls in disableSeekBar and setAmount, which would
                // otherwise replace amount with a step value and fire the delegate.
                if (fromUser) {
                    if (!seekBarEnabled) {
                        enableSeekBar();
                    }
                    amount = progressToAmount(progress);
                    refreshTextAmount();
                    refreshAmountButtons();
                    onChanged();
                }
            }
        });

    }

    private void onChanged() {
        // With no delegate, changes are only kept in the fields.
        if (delegate != null) {
            delegate.onAmountsChanged();
        }
    }

    /**
     * Guarded so repeated calls do nothing; progress 0 and grey text mark the bar inactive.
     */
    private void disableSeekBar() {
        if (seekBarEnabled) {
            seekBarEnabled = false;
            seekAmount.setSelected(false);
            seekAmount.setProgress(0);
            txtAmount.setTextColor(getResources().getColor(R.color.extra_light_grey));
            refreshTextAmount();
        }
    }

    private void enableSeekBar() {
        if (!seekBarEnabled) {
            seekBarEnabled = true;
            seekAmount.setSelected(true);
            refreshAmountButtons();
            txtAmount.setTextColor(getResources().getColor(R.color.dq_spoon_button_stroke));
        }
    }

    private void setupButtons() {
        setupButtonToAmount();
        for (TextView button : buttonToAmount.keySet()) {
            button.setOnClickListener(this);
            button.setText(formatAmount(buttonToAmount.get(button)));
        }
        for (TextView button : balanceButtonToAmount.keySet()) {
            button.setOnClickListener(this);
            button.setText(formatAmount(balanceButtonToAmount.get(button)));
        }
        refreshAmountButtons();
        refreshBalanceButtons();
    }

    private void setupButtonToAmount() {
        buttonToAmount.put(btnAmount0, BUTTON_AMOUNT_0);
        buttonToAmount.put(btnAmount1, BUTTON_AMOUNT_1);
        buttonToAmount.put(btnAmount2, BUTTON_AMOUNT_2);
        buttonToAmount.put(btnAmount3, BUTTON_AMOUNT_3);

        balanceButtonToAmount.put(btnBalance0, BUTTON_AMOUNT_0);
        balanceButtonToAmount.put(btnBalance1, BUTTON_AMOUNT_1);
        balanceButtonToAmount.put(btnBalance2, BUTTON_AMOUNT_2);
        balanceButtonToAmount.put(btnBalance3, BUTTON_AMOUNT_3);
    }

    private void refreshAmountButtons() {
        for (TextView button : buttonToAmount.keySet()) {
            // A button reads as selected only while the bar is inactive and its preset equals
            // amount by value.
            button.setSelected(!seekBarEnabled && (Integer.valueOf(amount).equals(buttonToAmount.get(button))));
        }
    }

    private void refreshBalanceButtons() {
        for (TextView button : balanceButtonToAmount.keySet()) {
            // Floor buttons have no seek bar, so only floor decides; a floor outside the presets,
            // such as 700, leaves all four deselected.
            button.setSelected((Integer.valueOf(floor).equals(balanceButtonToAmount.get(button))));
        }
    }

    private void refreshTextAmount() {
        if (seekBarEnabled) {
            txtAmount.setText(formatAmount(amount));
        } else {
            // While inactive the label shows the bar minimum, 500, as "$5".
            txtAmount.setText(formatAmount(progressToAmount(0)));
        }
    }

    private String formatAmount(int amount) {
        // Rounds to whole dollars: 1250 gives 12.5, shown as "$13".
        return String.format("$%d", Math.round(amount / 100.0f));
    }

    private int progressToAmount(int progress) {
        return progress * STEP_AMOUNT + MIN_AMOUNT;
    }

    private int amountToProgress(int amount) {
        // Integer division truncates and the result is clamped to 0..45: 1250 gives 7 (the 1200
        // step), 6000 gives 55 clamped to 45, and 300 gives -2 raised to 0.
        int progress = (amount - MIN_AMOUNT) / STEP_AMOUNT;
        if (progress < 0) {
            progress = 0;
        } else if (progress > MAX_SEEK_BAR_VALUE) {
            progress = MAX_SEEK_BAR_VALUE;
        }
        return progress;
    }

    private void onAmountButtonClicked(View button, int amount) {
        // Clicking the selected button is ignored; disabling the bar first lets
        // refreshAmountButtons select the clicked one.
        if (!button.isSelected()) {
            if (seekBarEnabled) {
                disableSeekBar();
            }
            this.amount = amount;
            refreshAmountButtons();
            onChanged();
        }
    }

    private void onBalanceAmountButtonClicked(View button, int floor) {
        // No seek-bar state is involved, so only floor and its buttons change.
        if (!button.isSelected()) {
            this.floor = floor;
            refreshBalanceButtons();
            onChanged();
        }
    }

    @Override
    public void onClick(View v) {
        if (v instanceof TextView) {
            TextView button = (TextView) v;
            if (buttonToAmount.containsKey(button)) {
                onAmountButtonClicked(v, buttonToAmount.get(button));
            } else if (balanceButtonToAmount.containsKey(button)) {
                onBalanceAmountButtonClicked(v, balanceButtonToAmount.get(button));
            }
        }
    }

    public void setAmount(Integer amount) {
        boolean changed = false;
        // Values of at least 500 are kept as given, with no upper bound or step check; null or
        // smaller values become 1000, and only that fallback notifies the delegate, so loading a
        // valid value stays silent.
        if ((amount != null) && (amount >= MIN_AMOUNT)) {
            this.amount = amount;
        } else {
            this.amount = DEFAULT_RELOAD_AMOUNT;
            changed = true;
        }

        // A preset is shown by its button with the bar reset; any other value, such as 1250,
        // enables the bar at progress 7 while amount and the label keep the exact 1250 as "$13".
        if (hasAmountButton(this.amount)) {
            disableSeekBar();
        } else {
            enableSeekBar();
            seekAmount.setProgress(amountToProgress(this.amount));
            refreshTextAmount();
        }
        // disableSeekBar never refreshes the buttons and returns early when already inactive, so
        // this call is what selects the matching preset.
        refreshAmountButtons();
        if (changed) {
            onChanged();
        }
    }

    private boolean hasAmountButton(Integer amount) {
        // Null matches no button and returns false.
        if (amount != null) {
            for (Integer buttonAmount : buttonToAmount.values()) {
                if (amount.equals(buttonAmount)) {
                    return true;
                }
            }
        }
        return false;
    }

    public int getAmount() {
        return amount;
    }

    public void setFloor(Integer floor) {
        boolean changed = false;
        // Same rule as setAmount with 500 as the fallback; values not among the presets are kept
        // but select no button.
        if ((floor != null) && (floor >= MIN_AMOUNT)) {
            this.floor = floor;
        } else {
            this.floor = DEFAULT_MIN_BALANCE;
            changed = true;
        }
        refreshBalanceButtons();
        if (changed) {
            onChanged();
        }
    }

    public int getFloor() {
        return floor;
    }

}
