/*
 * Registers itself as its own item listener and copies the tapped item's text into the attached
 * label. Both attachTargetLabel and initData must be called before the user can tap an item.
 */
package com.cydero.seeklove2.widget;

import android.content.Context;
import android.widget.TextView;

/**
 * 资料选择对话框: 选中的一项显示在目标标签上
 */
public class PickerDialog extends PhotoDialog implements PhotoDialog.OnActionClickListener {
    private TextView targetLabel;
    private String[] items;

    public PickerDialog(Context context) {
        super(context);
        setOnActionClickListener(this);
    }

    public void attachTargetLabel(TextView label) {
        targetLabel = label;
    }

    public void initData(String[] items) {
        this.items = items;
        setItems(items);
    }

    @Override
    public void onActionClick(int which) {
        // which indexes the same array passed to setItems, so the label shows exactly the tapped
        // text.
        targetLabel.setText(items[which]);
    }
}
