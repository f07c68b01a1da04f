/*
 * Sets up the first three buttons of a hot-cash pad with preset amounts from the app settings and
 * forwards each tap as that integer amount to a listener, such as AmountKeypad.addAmount.
 */
package com.ixtavex.ypos.terminal.common.views;

import android.view.View;
import android.widget.Button;

import com.ixtavex.ypos.terminal.common.util.AppSettings;
import com.ixtavex.ypos.terminal.pin.views.HotCashNumPadView;

public class QuickAmountButtons implements View.OnClickListener
{
    private final HotCashNumPadView padView;
    private final AmountSelectListener amountListener;

    public QuickAmountButtons(HotCashNumPadView hotCashButtons, AmountSelectListener listener)
    {
        padView = hotCashButtons;
        amountListener = listener;

        for (int i = 0; i < 3; i++)
        {
            // Assumes the pad's first three children are Buttons; any other view type makes the
            // cast fail.
            Button button = (Button) padView.getChildAt(i);
            int value = AppSettings.getHotCashValue(i);
            button.setText(Integer.toString(value));
            button.setOnClickListener(this);
            // The amount is stored as the tag so onClick can pass it on without parsing the label.
            button.setTag(value);
        }
    }

    @Override
    public void onClick(View view)
    {
        amountListener.addAmount((Integer) view.getTag());
    }

    public interface AmountSelectListener
    {
        void addAmount(int value);
    }
}
