/*
 * Builds the row view for each node of a tree. The node's IconTreeItem supplies the label and
 * icon, and the holder keeps the arrow view so that toggle can switch it between right and down as
 * the node collapses or expands.
 */
package com.quinny898.app.customquicksettings.holders;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.unnamed.b.atv.model.TreeNode;
import com.github.johnkil.print.PrintView;
import com.quinny898.app.customquicksettings.R;

import org.apache.commons.lang3.StringEscapeUtils;

public class IconTreeItemHolder extends TreeNode.BaseNodeViewHolder<IconTreeItemHolder.IconTreeItem> {
	private TextView tvValue;
	private PrintView arrowView;

	public IconTreeItemHolder(Context context) {
		super(context);
	}

	@Override
	public View createNodeView(TreeNode node, IconTreeItem value) {
		final LayoutInflater inflater = LayoutInflater.from(context);
		final View view = inflater.inflate(R.layout.layout_icon_node, null, false);
		tvValue = (TextView) view.findViewById(R.id.node_value);
		tvValue.setText(value.text);
		PrintView iconView = (PrintView) view.findViewById(R.id.icon);
		// The icon is stored as a hex code point and turned into its character here
		iconView.setIconText(StringEscapeUtils.unescapeJava("\\u" + value.icon));
		arrowView = (PrintView) view.findViewById(R.id.arrow_icon);
		// Nodes without children show no arrow
		if (node.getChildren().size() == 0){
			// Alpha 0 hides the arrow but keeps its space in the layout, so the label does not
			// shift on leaf rows.
			arrowView.setAlpha(0);
		}
		else{
			arrowView.setAlpha(1);
		}
		return view;
	}

	@Override
	public void toggle(boolean active) {
		// arrowView is only assigned in createNodeView, so toggle must not run before the node's
		// view has been created.
		arrowView.setIconText(context.getResources().getString(active ? R.string.ic_keyboard_arrow_down : R.string.ic_keyboard_arrow_right));
	}

	public static class IconTreeItem {
		public String icon;
		public Object item;
		public String text;
		public boolean showArrow;

		public IconTreeItem(String icon, String text, boolean showArrow, Object item) {
			this.icon = icon;
			this.text = text;
			this.showArrow = showArrow;
			this.item = item;
		}
	}

}
