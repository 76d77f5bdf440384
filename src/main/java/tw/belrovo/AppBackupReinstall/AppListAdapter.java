/*
 * Renders each row of an app list from a map of fields: an icon drawable, title, text, size
 * string, package key, a checked flag and a backup status code. getView inflates a new list_items
 * row on every call and copies the map's values into the row's views. It then colors the status
 * label by its code. The checkbox only shows the map's flag and is not clickable, so taps reach
 * the list row and whatever listener toggles the flag there.
 */
package tw.belrovo.AppBackupReinstall;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppListAdapter extends SimpleAdapter {

	private List<String> selectApps = new ArrayList<String>();
	Context myContext;
	Map<String, Object> item;
	int Myposition;
	ArrayList<HashMap<String, Object>> myData;

	public AppListAdapter(Context c, List<? extends Map<String, ?>> data,
			int resource, String[] from, int[] to) {
		super(c, data, resource, from, to);
		myContext = c;
		// Precondition: data must really be an ArrayList of HashMaps, or this cast throws
		// ClassCastException.
		myData = (ArrayList<HashMap<String, Object>>) data;
	}

	public List<String> getSelectApps() {
		return selectApps;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Myposition = position;
		View row = LayoutInflater.from(myContext).inflate(R.layout.list_items,
				null);
		item = (Map<String, Object>) getItem(position);

		ImageView itemImage = (ImageView) row.findViewById(R.id.ItemImage);
		TextView itemTitle = (TextView) row.findViewById(R.id.ItemTitle);
		TextView itemText = (TextView) row.findViewById(R.id.ItemText);
		TextView itemSize = (TextView) row.findViewById(R.id.ItemSize);
		TextView itemKey = (TextView) row.findViewById(R.id.ItemKey);
		TextView itemStatus = (TextView) row.findViewById(R.id.ItemStatus);
		CheckBox itemCheckBox = (CheckBox) row.findViewById(R.id.ItemCheckBox);

		itemImage.setBackgroundDrawable((Drawable) item.get("ItemImage"));
		itemTitle.setText((String) item.get("ItemTitle"));
		itemText.setText((String) item.get("ItemText"));

		// Discard extra digit
		String sizeName = (String) item.get("ItemSize");
		// Keeps at most the first 8 characters, so "12.345678MB" shows as "12.34567"; null or
		// shorter strings pass through unchanged.
		if (sizeName != null && sizeName.length() > 8)
			itemSize.setText(sizeName.substring(0, 8));
		else
			itemSize.setText(sizeName);
		itemKey.setText((String) item.get("ItemKey"));
		itemCheckBox.setChecked((Boolean) item.get("ItemCheckBox"));
		itemCheckBox.setTag(item.get("ItemKey"));
		itemCheckBox.setClickable(false);

		
		// ItemStatus must be present in every map, or equals throws. "0" shows red not-backed-up
		// text, "1" shows green backed-up text, and any other code leaves the layout's default.
		if (item.get("ItemStatus").equals("0")) {
			itemStatus.setText("  " + myContext.getString(R.string.not_backuped));
			itemStatus.setTextColor(Color.RED);
		} else if (item.get("ItemStatus").equals("1")) {
			itemStatus.setText("  " + myContext.getString(R.string.backuped));
			itemStatus.setTextColor(Color.GREEN);
		}

		return row;

	}

}
