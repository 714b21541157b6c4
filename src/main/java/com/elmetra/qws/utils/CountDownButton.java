/*
 * Drives a Button through a countdown: startCountDown disables it, greys its background and starts
 * a CountDownTimer whose ticks rewrite the label with the seconds left. On finish the button is
 * re-enabled, turned green and relabelled, and the optional listener is told. The listener may be
 * set after starting, since onFinish reads the field only when it fires.
 */
package com.elmetra.qws.utils;

import android.os.CountDownTimer;
import android.widget.Button;

import com.elmetra.submarine.R;

public class CountDownButton
{
    private Button button;
    private CountDownTimer timer;
    private OnFinishListener listener;

    public CountDownButton(Button button, String text, int totalSeconds, int delaySeconds)
    {
        this(button, text, text, totalSeconds, delaySeconds);
    }
    
    public CountDownButton(final Button button, final String tickText, final String finishText, int totalSeconds, int delaySeconds)
    {
        this.button = button;
        // The tick interval is 10 ms short of delaySeconds, so one-second ticks are requested
        // every 990 ms.
        timer = new CountDownTimer(totalSeconds * 1000, delaySeconds * 1000 - 10)
        {
            @Override
            public void onTick(long millisUntilFinished)
            {
                // Adding 15 ms before the integer division lifts values just under a whole second:
                // 59990 ms left shows 60, not 59.
                button.setText(tickText + "(" + (millisUntilFinished + 15) / 1000 + "秒)");
            }

            @Override
            public void onFinish()
            {
                button.setEnabled(true);
                button.setText(finishText);
                button.setBackgroundResource(R.drawable.bg_button_green_corner);
                if(listener != null)
                {
                    listener.onFinish2();
                }
            }
        };
    }
    
    public void startCountDown()
    {
        button.setEnabled(false);
        button.setBackgroundResource(R.drawable.bg_button_gray3_corner);
        timer.start();
    }
    
    public void setOnFinishListener(OnFinishListener listener)
    {
        this.listener = listener;
    }
    
    public interface OnFinishListener
    {
        public void onFinish2();
    }
}
