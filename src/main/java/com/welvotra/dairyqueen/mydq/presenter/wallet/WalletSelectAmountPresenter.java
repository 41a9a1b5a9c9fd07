/*
 * Lets the user pick an amount in hundredths of a dollar, from 500 to 5000 in steps of 100, either
 * with one of four preset buttons or with a seek bar. The two inputs exclude each other:
 * seekBarEnabled marks which one owns selectedAmount. A button click disables and resets the bar,
 * while touching or dragging the bar re-enables it and deselects every button; getSelectedAmount
 * reads the result.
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

public class WalletSelectAmountPresenter extends Presenter implements View.OnClickListener {

    private static final String TAG = WalletSelectAmountPresenter.class.getSimpleName();

    private static final int STEP_AMOUNT = 100;
    private static final int MIN_AMOUNT = 500;
    private static final int DEFAULT_AMOUNT = 1000;
    private static final int MAX_AMOUNT = 5000;
    /**
     * Progress 0..45 maps to 500..5000, since (5000 - 500) / 100 = 45.
     */
    private static final int MAX_SEEK_BAR_VALUE = (MAX_AMOUNT - MIN_AMOUNT) / STEP_AMOUNT;
    private static final int BUTTON_AMOUNT_0 = 500;
    private static final int BUTTON_AMOUNT_1 = 1000;
    private static final int BUTTON_AMOUNT_2 = 2500;
    private static final int BUTTON_AMOUNT_3 = 5000;

    private final Map<TextView, Integer> buttonToAmount = new HashMap<TextView, Integer>();

    private int selectedAmount = DEFAULT_AMOUNT;
    /**
     * Starts true so the disableSeekBar call in setupUi passes its guard and really resets the
     * bar; with false it would return early.
     */
    private boolean seekBarEnabled = true;

    @UiField
    private TextView txtAmount;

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

    public WalletSelectAmountPresenter(Context context) {
        super(context, R.layout.presenter_wallet_select_amount);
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
                // Since disabling reset progress to 0, a first touch selects 0 * 100 + 500 = 500
                // before any drag.
                if (!seekBarEnabled) {
                    enableSeekBar();
                    selectedAmount = progressToAmount(seekBar.getProgress());
                    refreshTextAmount();
                }
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags count, so the programmatic setProgress(0) in disableSeekBar
                // cannot overwrite an amount chosen by button.
                if (fromUser) {
                    if (!seekBarEnabled) {
                        enableSeekBar();
                    }
                    selectedAmount = progressToAmount(progress);
                    refreshTextAmount();
                    refreshButtons();
                }
            }
        });

    }

    /**
     * Guarded so repeated calls do nothing; the reset bar and grey text mark it inactive while a
     * button holds the amount.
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
            // Runs after the flag flips, so every preset button reads as deselected.
            refreshButtons();
            txtAmount.setTextColor(getResources().getColor(R.color.dq_spoon_button_stroke));
        }
    }

    private void setupButtons() {
        setupButtonToAmount();
        for (TextView button : buttonToAmount.keySet()) {
            button.setOnClickListener(this);
            button.setText(formatAmount(buttonToAmount.get(button)));
        }
        refreshButtons();
    }

    private void setupButtonToAmount() {
        buttonToAmount.put(btnAmount0, BUTTON_AMOUNT_0);
        buttonToAmount.put(btnAmount1, BUTTON_AMOUNT_1);
        buttonToAmount.put(btnAmount2, BUTTON_AMOUNT_2);
        buttonToAmount.put(btnAmount3, BUTTON_AMOUNT_3);
    }

    private void refreshButtons() {
        for (TextView button : buttonToAmount.keySet()) {
            // equals compares values, which matters because boxed amounts such as 2500 need not be
            // the same object.
            button.setSelected(!seekBarEnabled && (Integer.valueOf(selectedAmount).equals(buttonToAmount.get(button))));
        }
    }

    private void refreshTextAmount() {
        if (seekBarEnabled) {
            txtAmount.setText(formatAmount(selectedAmount));
        } else {
            // While inactive the label shows the bar minimum, progressToAmount(0) = 500, as "$5".
            txtAmount.setText(formatAmount(progressToAmount(0)));
        }
    }

    private String formatAmount(int amount) {
        // Divides by 100 and rounds to whole dollars, so 2500 gives "$25".
        return String.format("$%d", Math.round(amount / 100.0f));
    }

    private int progressToAmount(int progress) {
        return progress * STEP_AMOUNT + MIN_AMOUNT;
    }

    private void onAmountButtonClicked(View button, int amount) {
        // Clicking the selected button is ignored; the bar is disabled before refreshButtons so
        // the clicked button can read as selected.
        if (!button.isSelected()) {
            if (seekBarEnabled) {
                disableSeekBar();
            }
            this.selectedAmount = amount;
            refreshButtons();
        }
    }

    @Override
    public void onClick(View v) {
        if (v instanceof TextView) {
            TextView button = (TextView) v;
            if (buttonToAmount.containsKey(button)) {
                onAmountButtonClicked(v, buttonToAmount.get(button));
            }
        }
    }

    public int getSelectedAmount() {
        return selectedAmount;
    }
}
