/*
 * A compound status bar that inflates its own layout and shows at most one of five panels for a
 * numeric state, recolouring a shared label to match. Each constructor chains into init, which
 * finds the child views that setState and initState later toggle, so these are ready once
 * construction ends. A click on the try-again panel is forwarded to an optional listener held in a
 * public field. Its size follows the parent when the width spec is exact and is otherwise a fixed
 * 750 by 40 dp.
 */
package com.dratalia.inspections.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dratalia.inspections.R;
import com.dratalia.inspections.Utils.SizeUtils;

public class AutoManualView extends RelativeLayout{


    public static final int STATE_READY = 0;
    public static final int STATE_DETECTING = 1;
    public static final int STATE_DETECT_SUCC = 2;
    public static final int STATE_DETECT_FAIL = 3;
    public static final int STATE_DETECT_AGAIN = 4;

    private LinearLayout llReady;
    private LinearLayout llDetecting;
    private LinearLayout llDetectSucc;
    private LinearLayout llDetectFail;
    private LinearLayout llDetectAgain;
    private TextView tvState;

    private Context mContext;

    public AutoManualView(Context context){
        this(context,null);
    }

    public AutoManualView(Context context,@Nullable AttributeSet attrs){
        this(context,attrs,0);
    }

    public AutoManualView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context,attrs);
    }

    /**
     * The width mode alone decides both dimensions. EXACTLY takes the width and height sizes from
     * the specs, even if the height mode differs. Any other mode uses 750 by 40 dp, converted by
     * SizeUtils. super.onMeasure still runs first so the children get measured before this view's
     * own size is replaced.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int specModeWidth = MeasureSpec.getMode(widthMeasureSpec);
        int specWidth = 0;
        int specHeight = 0;

        switch (specModeWidth){
            case MeasureSpec.EXACTLY:
                specWidth = MeasureSpec.getSize(widthMeasureSpec);
                specHeight = MeasureSpec.getSize(heightMeasureSpec);
                break;
            case MeasureSpec.AT_MOST:
            case MeasureSpec.UNSPECIFIED :
                specWidth = SizeUtils.dip2px(getContext(),750);
                specHeight = SizeUtils.dip2px(getContext(), 40);
                break;
        }
        setMeasuredDimension(specWidth,specHeight);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

    private void init(Context context,AttributeSet attrs){
        mContext = context;
        // Passing this as the root attaches the layout's children directly under this view, which
        // is why the findViewById calls below can reach them.
        inflate(mContext, R.layout.view_auto_manual,this);
        tvState = findViewById(R.id.tvState);
        llReady = findViewById(R.id.llReady);
        llDetecting = findViewById(R.id.llDetecting);
        llDetectSucc = findViewById(R.id.llDetectSucc);
        llDetectFail = findViewById(R.id.llDetectFail);
        llDetectAgain = findViewById(R.id.llDetectAgain);
        // The listener is read when the click happens, not now, so one set after construction
        // through the setter or the field is still used.
        llDetectAgain.setOnClickListener((View view)->{
          if(mOnTryAgainClickListener != null){
              mOnTryAgainClickListener.onTryAgainClick();
          }
        });
        // Label text is read from the stateText attribute. An absent attribute
        // yields null and empties the label; with no attrs the layout's own text stays.
        if(attrs != null){
            TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.AutoManualView);
            String stateText = ta.getString(R.styleable.AutoManualView_stateText);
            setStateText(stateText);
            ta.recycle();
        }
    }

    public void setStateText(String text){
        tvState.setText(text);
    }

    /**
     * Hides all five panels. setState calls this first so that switching state never leaves two
     * panels visible.
     */
    public void initState(){
        llReady.setVisibility(View.GONE);
        llDetecting.setVisibility(View.GONE);
        llDetectSucc.setVisibility(View.GONE);
        llDetectFail.setVisibility(View.GONE);
        llDetectAgain.setVisibility(View.GONE);
    }
    /**
     * For example, setState(STATE_DETECT_FAIL) hides every panel, shows llDetectFail and turns the
     * label red. STATE_DETECT_SUCC keeps whatever colour the label had before. Values outside 0 to
     * 4 leave all panels hidden and the colour unchanged.
     */
    public void setState(int state){
        initState();
        switch(state){
            case STATE_READY:
                llReady.setVisibility(View.VISIBLE);
                tvState.setTextColor(ContextCompat.getColor(mContext, R.color.gray_60));
                break;
            case STATE_DETECTING:
                llDetecting.setVisibility(View.VISIBLE);
                tvState.setTextColor(ContextCompat.getColor(mContext, R.color.black_31));
                break;
            case STATE_DETECT_SUCC:
                llDetectSucc.setVisibility(View.VISIBLE);
                break;
            case STATE_DETECT_FAIL:
                llDetectFail.setVisibility(View.VISIBLE);
                tvState.setTextColor(Color.RED);
                break;
            case STATE_DETECT_AGAIN:
                llDetectAgain.setVisibility(View.VISIBLE);
                tvState.setTextColor(ContextCompat.getColor(mContext, R.color.theme_color));
                break;
        }

    }

    public interface OnTryAgainClickListener{
        void onTryAgainClick();
    }
    /**
     * May be null, in which case try-again clicks do nothing. It can be assigned directly or
     * through the setter below.
     */
    public OnTryAgainClickListener mOnTryAgainClickListener;
    public void setOnTryAgainClickListener(OnTryAgainClickListener listener){
        mOnTryAgainClickListener = listener;
    }
}
