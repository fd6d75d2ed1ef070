/*
 * Builds its whole view tree in code: a PopupWindow holding a vertical layout with a title and a
 * rows layout, to which addActionItem appends one horizontal row per item. Each row's click
 * listener captures the item and its index, forwards both to the listener, then dismisses the
 * window. Selection marks are not kept in sync here; callers use the exposed lists, whose indexes
 * match the captured positions, and clearAll resets everything before items are added again.
 */
package com.welletor.dmd_lib;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A pop-up menu anchored to a view: a title and one row per ActionItem (icon, text, radio button).
 * Tapping an enabled row reports it to the listener and closes the menu; the listener sets the
 * radio buttons. The three lists share the order in which items were added.
 */
public class QuickAction {

    public interface OnActionItemClickListener {
        void onItemClick(QuickAction source, int pos, int actionId);
    }

    private final Context mContext;
    private final PopupWindow mWindow;
    private final TextView mTitle;
    private final LinearLayout mRows;
    private final List<ActionItem> mListActionItems = new ArrayList<ActionItem>();
    private final List<LinearLayout> mListContainers = new ArrayList<LinearLayout>();
    private final List<RadioButton> mListRadioButtons = new ArrayList<RadioButton>();
    private OnActionItemClickListener mListener;
    private int mAnimStyle;

    public QuickAction(Context context) {
        mContext = context;
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        // Padding values are raw pixels, not dp.
        root.setPadding(16, 16, 16, 16);
        mTitle = new TextView(context);
        mTitle.setTextColor(Color.WHITE);
        root.addView(mTitle);
        mRows = new LinearLayout(context);
        mRows.setOrientation(LinearLayout.VERTICAL);
        root.addView(mRows);
        // The last argument makes the window focusable, so it takes key input such as Back while
        // shown.
        mWindow = new PopupWindow(root, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // A background lets a touch outside the menu close it.
        mWindow.setBackgroundDrawable(new ColorDrawable(0xCC000000));
        mWindow.setOutsideTouchable(true);
    }

    public void setTitle(String title) {
        mTitle.setText(title);
    }

    public void setAnimStyle(int animStyle) {
        mAnimStyle = animStyle;
    }

    public void setOnActionItemClickListener(OnActionItemClickListener listener) {
        mListener = listener;
    }

    public void addActionItem(final ActionItem item) {
        // The index this row will have in all three lists; it restarts at 0 after clearAll.
        final int pos = mListActionItems.size();
        LinearLayout container = new LinearLayout(mContext);
        container.setOrientation(LinearLayout.HORIZONTAL);
        container.setGravity(Gravity.CENTER_VERTICAL);
        container.setPadding(0, 8, 0, 8);
        ImageView icon = new ImageView(mContext);
        icon.setImageDrawable(item.getIcon());
        container.addView(icon);
        TextView text = new TextView(mContext);
        text.setText(item.getText());
        text.setTextColor(Color.WHITE);
        text.setPadding(16, 0, 16, 0);
        // Zero width with weight 1 makes the text take the free space, which pushes the radio
        // button to the right edge.
        container.addView(text, new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // The row takes the tap; the radio button only shows the selection.
        RadioButton radio = new RadioButton(mContext);
        // Shows isSelected only as it is when the row is built; later changes go through
        // getListRadioButtons.
        radio.setChecked(item.isSelected());
        radio.setClickable(false);
        radio.setFocusable(false);
        container.addView(radio);
        container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener a tap still closes the menu.
                if (mListener != null) {
                    mListener.onItemClick(QuickAction.this, pos, item.getActionId());
                }
                // Runs after the listener returns, whatever the listener did.
                mWindow.dismiss();
            }
        });
        mRows.addView(container);
        mListActionItems.add(item);
        mListContainers.add(container);
        mListRadioButtons.add(radio);
    }

    public ActionItem getActionItem(int pos) {
        // Throws IndexOutOfBoundsException for a position outside 0 to size - 1.
        return mListActionItems.get(pos);
    }

    public List<ActionItem> getListActionItems() {
        // Returns the live list, not a copy; changing it breaks the match between indexes and
        // rows.
        return mListActionItems;
    }

    public List<LinearLayout> getListContainers() {
        return mListContainers;
    }

    public List<RadioButton> getListRadioButtons() {
        return mListRadioButtons;
    }

    public void clearAll() {
        // Title, listener and window stay; only the rows and the three lists are reset.
        mRows.removeAllViews();
        mListActionItems.clear();
        mListContainers.clear();
        mListRadioButtons.clear();
    }

    /**
     * Opens below the anchor, or above it when there is no room below.
     */
    public void show(View anchor) {
        mWindow.showAsDropDown(anchor);
    }
}
