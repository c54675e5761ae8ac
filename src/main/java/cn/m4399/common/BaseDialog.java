package cn.m4399.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.m4399.recharge.utils.common.FtnnRes;

public class BaseDialog extends Dialog {

    protected LinearLayout mSectionsLayout;
    protected FrameLayout mTitleArea;
    protected FrameLayout mContentArea;

    protected BuildParams mParams;

    public BaseDialog(Context context, int theme) {
        super(context, theme);
    }

    protected BaseDialog(Context context, BuildParams params) {
        super(context, params.themeResId);
        mParams = params;
        mSectionsLayout = (LinearLayout) LayoutInflater.from(context).inflate(
                FtnnRes.RLayout("m4399_com_base_dialog_default_sections"),
                null, false);
        setCancelable(mParams.cancelable);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout container = (LinearLayout) LayoutInflater.from(
                getContext()).inflate(mParams.layoutId, null, false);
        if (mParams.size != null) {
            setContentView(container, new ViewGroup.LayoutParams(
                    mParams.size.first, mParams.size.second));
        } else {
            setContentView(mParams.layoutId);
        }
        mTitleArea = (FrameLayout) findViewById(getResId("base_dialog_title_erea"));
        mContentArea = (FrameLayout) findViewById(getResId("base_dialog_main_content"));

        apply();
    }

    /**
     * Set the title text of the default title section and move it into the
     * title area; does nothing if the default title view or the title area
     * is missing.
     * 
     * @param title the character sequence of text.
     */
    @Override
    public void setTitle(CharSequence title) {
        TextView tvTitle = (TextView) mSectionsLayout
                .findViewById(getResId("base_dialog_default_title"));
        if (title != null && tvTitle != null && mTitleArea != null) {
            tvTitle.setText(title);
            mSectionsLayout.removeView(tvTitle);
            mTitleArea.addView(tvTitle);
        }
    }

    /**
     * Set the message text of the default content section and move it into
     * the content area; does nothing if the default message view or the
     * content area is missing.
     * 
     * @param message the character sequence of text.
     */
    public void setMessage(CharSequence message) {
        TextView tvMessage = (TextView) mSectionsLayout
                .findViewById(getResId("base_dialog_default_content"));
        if (message != null && tvMessage != null && mContentArea != null) {
            tvMessage.setText(message);
            mSectionsLayout.removeView(tvMessage);
            mContentArea.addView(tvMessage);
        }
    }

    /*
     * Attach the common used features to its view.
     */
    protected void apply() {
        if (mParams != null) {
            fillTitle();
            fillContent();
            fillButtons();

            if (mParams.dismissListener != null) {
                this.setOnDismissListener(mParams.dismissListener);
            }
        }
    }

    private void fillContent() {
        if (mParams.contentView != null) {
            mContentArea.addView(mParams.contentView);
        } else {
            setMessage(mParams.message);
        }
    }

    private void fillTitle() {
        if (mParams.titleView != null) {
            mTitleArea.addView(mParams.titleView);
        } else if (mParams.titleText != null) {
            if (mParams.dismissableTitle) {
                LinearLayout titleSection = (LinearLayout) mSectionsLayout
                        .findViewById(getResId("base_dialog_dismissable_title"));
                TextView tvTitle = (TextView) titleSection
                        .findViewById(getResId("tv_title"));
                tvTitle.setText(mParams.titleText);
                ((ImageButton) titleSection.findViewById(getResId("iv_dismiss")))
                        .setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dismiss();
                            }
                        });
                mSectionsLayout.removeView(titleSection);
                mTitleArea.addView(titleSection);
            } else {
                setTitle(mParams.titleText);
            }
        } else {
            mTitleArea.setVisibility(View.GONE);
            ImageView separator = (ImageView) findViewById(getResId("base_dialog_separator"));
            if (separator != null) {
                separator.setVisibility(View.GONE);
            }
        }
    }

    private void fillButtons() {
        boolean showRight = (mParams.positiveButtonText != null);
        boolean showLeft = (mParams.negativeButtonText != null);
        // set the value and event for right button.
        Button btnRight = (Button) findViewById(getResId("base_dialog_right_btn"));
        if (btnRight != null) {
            if (showRight) {
                btnRight.setText(mParams.positiveButtonText);
                if (mParams.positiveListener != null) {
                    btnRight.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mParams.positiveListener.onClick(BaseDialog.this, 1);
                        }
                    });
                }
            } else {
                btnRight.setVisibility(View.GONE);
            }
        }

        // set the value and event for left button.
        Button btnLeft = (Button) findViewById(getResId("base_dialog_left_btn"));
        if (btnLeft != null) {
            if (showLeft) {
                btnLeft.setText(mParams.negativeButtonText);
                if (mParams.negativeListener != null) {
                    btnLeft.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mParams.negativeListener.onClick(BaseDialog.this, 0);
                        }
                    });
                }
            } else {
                btnLeft.setVisibility(View.GONE);
            }
        }

        if (!showLeft && !showRight) {
            LinearLayout btnsContainer = (LinearLayout) findViewById(getResId("base_dialog_ll_btns_container"));
            if (btnsContainer != null) {
                btnsContainer.setVisibility(View.GONE);
            }
        }
    }

    private int getResId(String name) {
        return FtnnRes.RId(name);
    }

    /**
     * Builds a BaseDialog in the manner of an AlertDialog builder.
     */
    public static class Builder {
        public BuildParams mParams;

        public Builder(Context context) {
            if (!(context instanceof Activity)) {
                throw new IllegalArgumentException(
                        "Only Activit context can be used to create BaseDialog");
            }
            mParams = new BuildParams(context);
        }

        public Builder setLayoutId(int id) {
            mParams.layoutId = id;
            return this;
        }

        public Builder setTheme(int themeId) {
            mParams.themeResId = themeId;
            return this;
        }

        public Builder setSize(Pair<Integer, Integer> size) {
            mParams.size = size;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            mParams.cancelable = cancelable;
            return this;
        }

        public Builder setTitle(CharSequence text) {
            mParams.titleText = text;
            return this;
        }

        public Builder setTitle(View view) {
            if (view != null) {
                mParams.titleView = view;
            }
            return this;
        }

        public Builder setTitle(CharSequence text, boolean isDismissable) {
            mParams.titleText = text;
            mParams.dismissableTitle = isDismissable;
            return this;
        }

        public Builder setMessage(CharSequence message) {
            mParams.message = message;
            return this;
        }

        public Builder setContentView(View view) {
            mParams.contentView = view;
            return this;
        }

        public Builder setPositiveButton(CharSequence text,
                OnClickListener listener) {
            mParams.positiveButtonText = text;
            mParams.positiveListener = listener;
            return this;
        }

        public Builder setNegativeButton(CharSequence text,
                OnClickListener listener) {
            mParams.negativeButtonText = text;
            mParams.negativeListener = listener;
            return this;
        }

        public Builder setOnDismissListener(OnDismissListener listener) {
            mParams.dismissListener = listener;
            return this;
        }

        public BaseDialog build() {
            if (mParams.layoutId <= 0) {
                mParams.layoutId = FtnnRes.RLayout("m4399_com_base_dialog");
            }
            if (mParams.themeResId <= 0) {
                mParams.themeResId = FtnnRes.RStyle("m4399BaseDialogStyle");
            }
            return new BaseDialog(mParams.context, mParams);
        }
    }

    private static class BuildParams {
        public Context context;
        // The views to constitute the BaseDialog.
        public int layoutId;
        public int themeResId;
        public View contentView;
        public Pair<Integer, Integer> size;
        // Title, message and the relative event.
        public CharSequence titleText;
        public View titleView;
        public boolean dismissableTitle;
        public CharSequence message;
        public boolean cancelable;
        public CharSequence positiveButtonText;
        public OnClickListener positiveListener;
        public CharSequence negativeButtonText;
        public OnClickListener negativeListener;
        public OnDismissListener dismissListener;

        public BuildParams(Context context) {
            this.context = context;
        }

        @Override
        public String toString() {
            return "BuildParams [mCancelable=" + cancelable + ", mTitleText="
                    + titleText + ", mMessage=" + message
                    + ", mPositiveButtonText=" + positiveButtonText
                    + ", mNegativeButtonText=" + negativeButtonText + "]";
        }
    }
}
