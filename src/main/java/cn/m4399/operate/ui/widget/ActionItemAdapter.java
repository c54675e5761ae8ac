/*
 * Turns a list of per-row maps into rows for a list view. The integer under "ItemStyle" picks the
 * layout. Style 0 is an info row with content text and a red dot, shown only when "ItemRedDot" is
 * true. Style 2 is a row with a slide switch, wired to the listener stored under
 * "SwitchsInterface". Both styles then get an optional background from "TitleImage" and a title
 * from "TitleText". Missing string keys read as empty text and a missing red-dot flag reads as
 * false.
 */
package cn.m4399.operate.ui.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.m4399.recharge.utils.common.FtnnRes;

import java.util.List;
import java.util.Map;

public class ActionItemAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private List<Map<String, Object>> items;

    public ActionItemAdapter(Context context, List<Map<String, Object>> items) {
        inflater = LayoutInflater.from(context);
        this.items = items;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public int getCount() {
        // A null list counts as zero rows, so the list shows nothing instead of failing.
        return items != null ? items.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        // Returns the position index itself, not the row map, so callers that need the map must
        // read it from the list they passed in.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View displayView = convertView;
        // Without a list or an inflater no row can be built, so null is returned.
        if (items == null || inflater == null) {
            return null;
        }

        // A row whose map has no "ItemStyle" entry also yields null.
        if (items.get(position).get("ItemStyle") != null) {
            switch ((Integer) items.get(position).get("ItemStyle")) {
                case 0:
                    // A fresh layout is inflated on every call, and convertView is replaced for
                    // both known styles.
                    displayView = inflater.inflate(FtnnRes.RLayout("m4399_ope_view_usercenter_item_info"), null);
                    ImageView imageView = (ImageView) displayView.findViewById(FtnnRes.RId("usercenter_action_item_red_dot"));
                    imageView.setBackgroundResource(FtnnRes.RDrawable("m4399_ope_sign_red_dot"));

                    if (isItemRedDot(position)) {
                        imageView.setVisibility(View.VISIBLE);
                    } else {
                        imageView.setVisibility(View.GONE);
                    }

                    TextView itemContent = ((TextView) displayView.findViewById(FtnnRes.RId("usercenter_action_item_content")));
                    itemContent.setText(getStringValue(position, "ItemContent"));
                    break;
                case 2:
                    displayView = inflater.inflate(FtnnRes.RLayout("m4399_ope_view_usercenter_item_slide_switches"), null);
                    // The value under "SwitchsInterface" must implement the switch listener; a
                    // missing entry hands null to the button.
                    SlideSwitchsButton.OnSwitchListener listener =
                            (SlideSwitchsButton.OnSwitchListener) items.get(position).get("SwitchsInterface");
                    SlideSwitchsButton switchsButton =
                            (SlideSwitchsButton) displayView.findViewById(FtnnRes.RId("usercenter_action_slide_switches_button"));
                    switchsButton.setSwitchListener(listener);
                    displayView.setFocusable(true);
                    displayView.setFocusableInTouchMode(true);
                    break;
            }
        } else {
            return null;
        }

        // Both layouts are read through the same ids here, so each must contain the title image
        // and the title text views.
        ImageView titleImage = (ImageView) displayView.findViewById(FtnnRes.RId("usercenter_action_item_image"));
        Integer resId = (Integer) items.get(position).get("TitleImage");

        // Without a "TitleImage" entry the layout keeps its own background for the title image.
        if (resId != null) {
            titleImage.setBackgroundResource(resId);
        }

        TextView title = ((TextView) displayView.findViewById(FtnnRes.RId("usercenter_action_item_title")));
        title.setText(getStringValue(position, "TitleText"));
        return displayView;
    }

    private String getStringValue(int position, String key) {
        // The value must be a String or absent; an absent key gives "" so setText never receives
        // null.
        String result = (String) items.get(position).get(key);
        return result == null ? "" : result;
    }

    private boolean isItemRedDot(int position) {
        Boolean result = (Boolean) items.get(position).get("ItemRedDot");
        // A missing flag counts as false, so a row map without "ItemRedDot" hides the dot.
        return result == null ? false : result;
    }
}
