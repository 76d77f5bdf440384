/*
 * Binds each row map to the list_items layout: the icon, title, text, size, key and checkbox views
 * are filled from the map's values. getView inflates a new row on every call instead of reusing
 * convertView. It also makes the CheckBox non-clickable, so toggling is left to the list's item
 * click handler. The constructor casts the data list to ArrayList of HashMap, so callers must pass
 * that concrete type.
 */
package tw.belrovo.AppBackupReinstall;

import android.content.Context;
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

public class MySimpleAdapter extends SimpleAdapter {

  private List<String> selectApps = new ArrayList<String>();
  int Myposition;
  ArrayList<HashMap<String, Object>> myData;
  Map<String, Object> item;
  Context myContext;
  
  public MySimpleAdapter(Context context,
      List<? extends Map<String, ?>> data, int resource, String[] from,
      int[] to) {
    super(context, data, resource, from, to);
    myContext = context;
    myData = (ArrayList<HashMap<String, Object>>) data;
  }
  
  public List<String> getSelectApps()
  {
    return selectApps;
  }
  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    Myposition = position;
    View row = LayoutInflater.from(myContext).inflate(R.layout.list_items, null);
    item = (Map<String, Object>) getItem(position);
    ImageView itemImg = (ImageView) row.findViewById(R.id.ItemImage);
    TextView itemTitle = (TextView) row.findViewById(R.id.ItemTitle);
    TextView itemText = (TextView) row.findViewById(R.id.ItemText);
    TextView itemSize = (TextView) row.findViewById(R.id.ItemSize);
    TextView itemKey = (TextView) row.findViewById(R.id.ItemKey);
    
    CheckBox itemCheck = (CheckBox) row.findViewById(R.id.ItemCheckBox);
    itemImg.setBackgroundDrawable((Drawable)item.get("ItemImage"));
    itemTitle.setText((String)item.get("ItemTitle"));
    itemText.setText((String)item.get("ItemText"));
    itemSize.setText((String)item.get("ItemSize"));
    itemKey.setText((String)item.get("ItemKey"));
    // ItemCheckBox must be present as a Boolean; unboxing a missing value throws.
    itemCheck.setChecked((Boolean)item.get("ItemCheckBox"));
    itemCheck.setTag(item.get("ItemKey"));
    // Because the box is not clickable, a tap reaches the ListView's item click listener. That
    // listener flips ItemCheckBox in the map and redraws the list.
    itemCheck.setClickable(false);
    return row;
  }

}
