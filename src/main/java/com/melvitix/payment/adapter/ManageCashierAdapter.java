/*
 * Turns a list of cashier JSON records into list rows that show name, phone and an open or closed
 * status badge, and opens a detail screen when a row's detail area is tapped. getView reuses
 * recycled row views through a holder kept in the view tag and fills them from the record at the
 * requested position. The click handler reads the record at its position when tapped and forwards
 * five of its fields as string extras.
 */
package com.melvitix.payment.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvitix.payment.R;
import com.melvitix.payment.ui.manage.ManageCashierDetailActivity;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ManageCashierAdapter extends BaseAdapter {

    private Context context;
    private List<JSONObject> items;
    /**
     * Record being bound; each getView call overwrites it, so the click handler reads items by
     * position instead of this field.
     */
    private JSONObject currentItem;
    private LayoutInflater inflater;
    
    public ManageCashierAdapter(Context context, List<JSONObject> items) {
        this.context = context;
        this.items = items;
        this.inflater = LayoutInflater.from(context);
    }
    
    @Override
    public int getCount() {
        // A null list yields zero rows, so getView is never asked for a position in that case.
        return (this.items != null ? this.items.size() : 0);
    }

    @Override
    public Object getItem(int position) {
        return (this.items != null ? this.items.get(position) : null);
    }

    @Override
    public long getItemId(int position) {
        return (this.items != null ? this.items.hashCode() : 0);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        this.currentItem = this.items.get(position);
        if (null == this.currentItem) {
            return null;
        }
        
        View view = null;		
    	CashierViewHolder holder;
    	// A recycled view already carries its holder in the tag, so the findViewById lookups run
    	// once per inflated row.
    	if (null == convertView) {
    		holder = new CashierViewHolder();
    		view = inflater.inflate(R.layout.item_manage_cashier, null);
    		holder.cashierName = (TextView) view.findViewById(R.id.cashier_name);
    		holder.cashierPhone = (TextView) view.findViewById(R.id.cashier_phone);
    		holder.statusText = (TextView) view.findViewById(R.id.userStatus);
    		holder.detailLayout = (RelativeLayout) view.findViewById(R.id.linear_detail);
    		view.setTag(holder);
    	} else {
    		view = convertView;
    		holder = (CashierViewHolder) view.getTag();
    	}
    	
    	// A missing name or phone shows as empty; getString throws when userStatus is missing.
    	// That skips the rest of this block, but the row is still returned.
    	try {
    		holder.cashierName.setText(this.currentItem.optString("userName"));
    		holder.cashierPhone.setText(this.currentItem.optString("userPhone"));
    		// "0" selects the green badge and "1" the white one.
    		if ("0".equals(this.currentItem.getString("userStatus"))) {
    			holder.statusText.setBackgroundResource(R.drawable.bg_cashier_green);
    			holder.statusText.setText("已开启");
    		} else if ("1".equals(this.currentItem.getString("userStatus"))) {
    			holder.statusText.setBackgroundResource(R.drawable.bg_cashier_white);
    			holder.statusText.setText("已关闭");
    		}
    	} catch (JSONException e) {
			e.printStackTrace();
		}
    	
        // A new listener replaces the old one on every bind, so a recycled row opens the detail
        // for the position it shows now.
        holder.detailLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(context, ManageCashierDetailActivity.class);
                // optString passes an empty string for any absent key, so the detail screen always
                // receives all five extras.
                intent.putExtra("userId", items.get(position).optString("userId"));
                intent.putExtra("merId", items.get(position).optString("merId"));
                intent.putExtra("userName", items.get(position).optString("userName"));
                intent.putExtra("userLevel", items.get(position).optString("userLevel"));
                intent.putExtra("createUserId", items.get(position).optString("createUserId"));
                context.startActivity(intent);
            }
        });
		return view;
    }
    
    /**
     * Caches a row's child views so that binding a recycled row skips the lookups.
     */
    static class CashierViewHolder {
    	TextView cashierName, cashierPhone, statusText;
    	RelativeLayout detailLayout;
    }
}
