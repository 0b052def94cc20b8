/*
 * Renders a day-grouped trade list from JSON records: records with a "date" value become day
 * headers showing income and refund totals, and the rest become trade rows. getItemViewType picks
 * the row kind and getView builds it; headers are inflated anew on each call, while trade rows
 * reuse recycled views through a holder in the view tag. Each trade row takes a channel icon from
 * DepartmentId, then colours its status, amount, time and icon according to trans_type and
 * Trans_Status. Tapping a trade row opens a payment or refund detail screen keyed by its
 * TransSeqNo.
 */
package com.melvitix.payment.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvitix.payment.R;
import com.melvitix.payment.ui.DiaryRefundListDetailsActivity;
import com.melvitix.payment.ui.DiaryTradeListDetailsActivity;
import com.melvitix.payment.util.PayStatusUtil;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TradeListAdapter extends BaseAdapter {

    private Context context;
    private List<JSONObject> items;
    /**
     * Record being bound; each getView call overwrites it, so the click handler reads items by
     * position instead.
     */
    private JSONObject currentItem;
    private LayoutInflater inflater;
    
    public TradeListAdapter(Context context, List<JSONObject> items) {
        this.context = context;
        this.items = items;
        this.inflater = LayoutInflater.from(context);
    }
    
    @Override
    public int getCount() {
        return (this.items != null ? this.items.size() : 0);
    }

    @Override
    public Object getItem(int position) {
        // A position outside the list throws, as List.get does.
        return (this.items != null ? this.items.get(position) : null);
    }

    @Override
    public long getItemId(int position) {
        return (this.items != null ? this.items.hashCode() : 0);
    }
    
    @Override
    public int getViewTypeCount() {
        // Must cover every value getItemViewType returns (0 and 1), because the list uses the type
        // as an index into its pools of recycled views.
        return 2;
    }
    @Override
    public int getItemViewType(int position) {
        // Rows without a date are trade entries (1); rows with a date are day headers (0)
        if (items.get(position) != null && TextUtils.isEmpty(items.get(position).optString("date"))) {
            // optString returns an empty string for a missing key, so a record with no "date" key
            // counts as a trade row.
            return 1;
        }
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A null record gets no view, although getItemViewType reports type 0 for it.
        this.currentItem = this.items.get(position);
        if (null == this.currentItem) {
            return null;
        }
        
        View view = null;		
        // The list hands case 1 only convertViews of type 1, so a recycled view there holds a
        // trade holder.
        int type = getItemViewType(position);
        switch (type) {
        case 0:
            // Header rows ignore convertView and inflate a fresh view each time, so nothing from
            // an earlier bind carries over.
            TradeViewHolder holder = new TradeViewHolder();
            view = inflater.inflate(R.layout.item_trade_detail_title, null);
            holder.dateText = (TextView) view.findViewById(R.id.ls_day_datetime);
            holder.incomeText = (TextView) view.findViewById(R.id.ls_day_trade);
            holder.refundText = (TextView) view.findViewById(R.id.ls_day_refund);
            view.setTag(holder);
            holder.dateText.setText(currentItem.optString("date"));
            // A missing total still shows the prefix, followed by an empty amount.
            holder.incomeText.setText("收款:￥" + currentItem.optString("transAmt"));
            holder.refundText.setText("退款:￥" + currentItem.optString("refundAmt"));
            break;
        case 1:
            TradeViewHolder tradeHolder;
            if (null == convertView) {
                tradeHolder = new TradeViewHolder();
                view = inflater.inflate(R.layout.item_trade_detail, null);
                tradeHolder.channelIcon = (ImageView) view.findViewById(R.id.iv_trchanel);
                tradeHolder.amountText = (TextView) view.findViewById(R.id.tv_tramount);
                tradeHolder.timeText = (TextView) view.findViewById(R.id.tv_tradetime);
                tradeHolder.statusText = (TextView) view.findViewById(R.id.tv_tradestatus);
                tradeHolder.detailLayout = (LinearLayout) view.findViewById(R.id.linear_detail);
                view.setTag(tradeHolder);
            } else {
                view = convertView;
                tradeHolder = (TradeViewHolder) view.getTag();
            }
            // Read once and reused below to swap in the grey icons for unpaid rows and the normal
            // ones for refunds.
            String department = currentItem.optString("DepartmentId");
            if ("weixin".equals(department)) {
                tradeHolder.channelIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.diary_weixin));
            } else if ("mybank".equals(department)) {
                tradeHolder.channelIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.diary_mybank));
            } else if ("qq".equals(department)) {
                tradeHolder.channelIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.diary_qq));
            } else if ("jdpay".equals(department)) {
                tradeHolder.channelIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.diary_jdp));
            }
            // The amount text is set afresh on each bind, so the "+" or "-" prefixes added below
            // never pile up on a recycled row.
            tradeHolder.amountText.setText(currentItem.optString("Amt3"));
            // This keeps everything from index 11 on, so a 19-character value leaves its last 8
            // characters. A value shorter than 11 characters, or none, is shown as it is.
            String time = currentItem.optString("TransDateTime");
            // A value of exactly 11 characters leaves an empty time.
            tradeHolder.timeText.setText(time.length() >= 11 ? time.substring(11) : time);
            // Grey as in the layout; the unpaid branch below turns it orange on this bind only.
            tradeHolder.timeText.setTextColor(context.getResources().getColor(R.color.gray));

            // "00" rows are payments whose label comes from PayStatusUtil; the label, not the raw
            // status code, is compared to choose the colours.
            if ("00".equals(currentItem.optString("trans_type"))) {
                tradeHolder.statusText.setText(PayStatusUtil.getPayStatusText(currentItem.optString("Trans_Status")));
                // Only this label puts a "+" before the amount and gives the amount the
                // tradestatus_success colour.
                if ("收款成功".equals(PayStatusUtil.getPayStatusText(currentItem.optString("Trans_Status")))) {
                    tradeHolder.statusText.setTextColor(context.getResources().getColor(R.color.pay_fail));
                    tradeHolder.amountText.setText("+"+ tradeHolder.amountText.getText().toString());
                    tradeHolder.amountText.setTextColor(context.getResources().getColor(R.color.tradestatus_success));
                } else if ("收款失败".equals(PayStatusUtil.getPayStatusText(currentItem.optString("Trans_Status")))
                        || "部分退货".equals(PayStatusUtil.getPayStatusText(currentItem.optString("Trans_Status")))) {
                    // The "收款失败" and "部分退货" labels colour status and amount pay_fail and add no
                    // sign.
                    tradeHolder.statusText.setTextColor(context.getResources().getColor(R.color.pay_fail));
                    tradeHolder.amountText.setText(tradeHolder.amountText.getText().toString());
                    tradeHolder.amountText.setTextColor(context.getResources().getColor(R.color.pay_fail));
                } else if ("全部退货".equals(PayStatusUtil.getPayStatusText(currentItem.optString("Trans_Status")))
                        || "部分退货".equals(PayStatusUtil.getPayStatusText(currentItem.optString("Trans_Status")))) {
                    tradeHolder.statusText.setTextColor(context.getResources().getColor(R.color.pay_fail));
                    tradeHolder.amountText.setText(tradeHolder.amountText.getText().toString());
                    tradeHolder.amountText.setTextColor(context.getResources().getColor(R.color.pay_fail));
                } else if ("未支付".equals(PayStatusUtil.getPayStatusText(currentItem.optString("Trans_Status")))) {
                    // The "未支付" label paints status, amount and time in the nopay colour and
                    // switches the channel icon to its grey variant.
                    tradeHolder.statusText.setTextColor(context.getResources().getColor(R.color.nopay));
                    tradeHolder.amountText.setTextColor(context.getResources().getColor(R.color.nopay));
                    tradeHolder.timeText.setTextColor(context.getResources().getColor(R.color.nopay));
                    if ("weixin".equals(department)) {
                        tradeHolder.channelIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.diary_weixin_gray));
                    } else if ("mybank".equals(department)) {
                        tradeHolder.channelIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.diary_mybank_gray));
                    } else if ("qq".equals(department)) {
                        tradeHolder.channelIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.diary_qq_gray));
                    } else if ("jdpay".equals(department)) {
                        tradeHolder.channelIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.diary_jdpay_gray));
                    }
                } else {
                    // Any other label falls back to grey status and amount.
                    tradeHolder.statusText.setTextColor(context.getResources().getColor(R.color.gray));
                    tradeHolder.amountText.setTextColor(context.getResources().getColor(R.color.gray));
                }
            } else if ("01".equals(currentItem.optString("trans_type"))) {
                // "01" rows are refunds; a Trans_Status of "01" shows "退款失败" with no sign, and any
                // other status shows "退款成功" with a "-" before the amount.
                if ("01".equals(currentItem.optString("Trans_Status"))) {
                    tradeHolder.statusText.setTextColor(context.getResources().getColor(R.color.pay_fail));
                    tradeHolder.statusText.setText("退款失败");
                    tradeHolder.amountText.setTextColor(context.getResources().getColor(R.color.pay_fail));
                    if ("weixin".equals(department)) {
                        // The normal icon variant is set again here, matching what the
                        // DepartmentId check above already chose.
                        tradeHolder.channelIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.diary_weixin));
                    } else if ("mybank".equals(department)) {
                        tradeHolder.channelIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.diary_mybank));
                    } else if ("qq".equals(department)) {
                        tradeHolder.channelIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.diary_qq));
                    } else if ("jdpay".equals(department)) {
                        tradeHolder.channelIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.diary_jdp));
                    }
                } else {
                    tradeHolder.statusText.setTextColor(context.getResources().getColor(R.color.pay_fail));
                    tradeHolder.statusText.setText("退款成功");
                    tradeHolder.amountText.setTextColor(context.getResources().getColor(R.color.refundstatus_success));
                    tradeHolder.amountText.setText("-"+ tradeHolder.amountText.getText().toString());
                    if ("weixin".equals(department)) {
                        tradeHolder.channelIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.diary_weixin));
                    } else if ("mybank".equals(department)) {
                        tradeHolder.channelIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.diary_mybank));
                    } else if ("qq".equals(department)) {
                        tradeHolder.channelIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.diary_qq));
                    } else if ("jdpay".equals(department)) {
                        tradeHolder.channelIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.diary_jdp));
                    }
                }
            }
            
            // The listener is replaced on every bind and reads the record at its position when
            // tapped, not the one bound at bind time.
            tradeHolder.detailLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        Intent intent = new Intent();
                        // Payments open the trade detail screen and refunds open the refund detail
                        // screen.
                        if ("00".equals(items.get(position).optString("trans_type"))) {
                            intent.setClass(context, DiaryTradeListDetailsActivity.class);
                        } else if ("01".equals(items.get(position).optString("trans_type"))) {
                            intent.setClass(context, DiaryRefundListDetailsActivity.class);
                        }
                        // getString throws when TransSeqNo is absent; the catch below then logs
                        // the exception and no screen is started.
                        intent.putExtra("transSeqNo", items.get(position).getString("TransSeqNo"));
                        context.startActivity(intent);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
            break;
        }
		// Returns null only for a null record; every other record gets a view from one of the two
		// cases.
		return view;
    }
    
    /**
     * One holder type serves both layouts: header rows fill only the date and total fields, and
     * trade rows only the others.
     */
    static class TradeViewHolder {
        TextView amountText, timeText, statusText, dateText, incomeText, refundText;
    	ImageView channelIcon;
    	LinearLayout detailLayout;
    }
}
