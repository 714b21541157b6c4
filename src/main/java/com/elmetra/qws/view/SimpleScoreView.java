/*
 * Shows a score from 0 to 100 in an inflated layout and switches between three areas: the score
 * block, a click prompt text and a scoring text. setScore clamps the value and either writes it at
 * once or counts the shown number toward it with an animator. The animator's listener keeps
 * animatedScore equal to the number on screen, so a later animation starts from there. The
 * committed score is saved in a Bundle with the parent state and restored without animation.
 */
package com.elmetra.qws.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elmetra.qws.utils.ViewUtils;
import com.elmetra.submarine.R;
import com.nineoldandroids.animation.ValueAnimator;

public class SimpleScoreView extends LinearLayout {

    private TextView scoreText;
    private TextView clickScoreText;
    private TextView scoringText;
    private View scoreLayout;

    /**
     * score is the committed value and animatedScore the one last written to the text; both start
     * at 100 and match whenever no animation is running.
     */
    private int score = 100;
    private int animatedScore = 100;

    private ValueAnimator scoreAnimator;
    private ValueAnimator.AnimatorUpdateListener animatorUpdateListener = new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            animatedScore = (int) scoreAnimator.getAnimatedValue();
            scoreText.setText(String.valueOf(animatedScore));
        }
    };

    private ScoreColorLayout colorLayout;

    public SimpleScoreView(Context context) {
        super(context);
        initView(context, null);
    }

    public SimpleScoreView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    private void initView(Context context, AttributeSet attrs) {
        if (attrs != null){
            TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.CircleView);
            attributes.recycle();
        }
        setGravity(Gravity.CENTER);
        // No parent is passed to inflate, so layout attributes on the inflated root are ignored
        // and addView gives it this layout's default params.
        View mRoot = LayoutInflater.from(context).inflate(R.layout.view_simple_score, null);

        scoreText = (TextView) mRoot.findViewById(R.id.tvScore);
        clickScoreText = (TextView) mRoot.findViewById(R.id.tvClickScore);
        scoringText = (TextView) mRoot.findViewById(R.id.tvScoring);
        scoreLayout = mRoot.findViewById(R.id.layoutScore);
        addView(mRoot);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();

        Bundle bundle = new Bundle();
        bundle.putInt("score", score);
        bundle.putParcelable("ScoreView", superState);
        return bundle;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        Bundle bundle = (Bundle) state;

        // 100 is used when the key is missing; setScore does nothing when the saved value equals
        // the current score.
        int savedScore = bundle.getInt("score", 100);
        setScore(savedScore, false);

        super.onRestoreInstanceState(bundle.getParcelable("ScoreView"));
    }

    public void setScoreColorLayout(ScoreColorLayout colorLayout) {
        this.colorLayout = colorLayout;

        this.colorLayout.setOnColorChangeListener(new ScoreColorLayout.OnColorChangeListener() {
            @Override
            public void onColorChanged(int color) {
            }
        });
        // Both views are reset to 100 without animation; if score is already 100, setScore returns
        // early and the text is left as it is.
        this.colorLayout.setScore(100, false);
        setScore(100, false);
    }

    public void setScore(int newScore, boolean animate) {
        // Clamps to 0..100, so 130 becomes 100 and -5 becomes 0; an unchanged value returns before
        // any animator is created.
        if (newScore  < 0) {
            newScore = 0;
        }
        if (newScore  > 100) {
            newScore = 100;
        }
        if (newScore == score) {
            return;
        }
        score = newScore;
        if (animate) {
            // The count starts from the number last shown rather than the old score; e.g. if the
            // text reads 70 and the new target is 40, it animates from 70 down to 40.
            scoreAnimator = ValueAnimator.ofInt(animatedScore, score).setDuration(ViewUtils.getScrollDuration(animatedScore, score));
            scoreAnimator.addUpdateListener(animatorUpdateListener);
            scoreAnimator.start();
        } else {
            scoreText.setText(String.valueOf(score));
            animatedScore = score;
        }
    }

    public View getScoreView() {
        return scoreText;
    }

    public int getScore() {
        return score;
    }

    public void hideScore() {
        // INVISIBLE keeps the text's space in the layout, unlike the GONE used by the show methods
        // below.
        scoreText.setVisibility(INVISIBLE);
    }

    public void showScore() {
        scoreText.setVisibility(VISIBLE);
    }

    /**
     * Each of the three show methods makes exactly one of scoreLayout, clickScoreText and
     * scoringText visible and collapses the other two with GONE.
     */
    public void showScoring() {
        scoreLayout.setVisibility(GONE);
        clickScoreText.setVisibility(GONE);
        scoringText.setVisibility(VISIBLE);
    }

    public void showScoreLayout() {
        scoreLayout.setVisibility(VISIBLE);
        clickScoreText.setVisibility(GONE);
        scoringText.setVisibility(GONE);
    }

    public void showClickScore() {
        scoreLayout.setVisibility(GONE);
        clickScoreText.setVisibility(VISIBLE);
        scoringText.setVisibility(GONE);
    }
}
