/*
 * Renders a wallet event history, one row per event. The day and month come from splitting the
 * event's update time text on spaces. Title, description, sign and amount come from setEventTitle,
 * chosen by event type and status, which also colors the amount fields. A NullPointerException or
 * IndexOutOfBoundsException while building those texts shows a placeholder row instead. View
 * holders are created on first inflation and reused through the row's tag.
 */
package com.dalmemex.client.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalmemex.client.R;
import com.dalmemex.client.model.WallertEvent;
import com.dalmemex.util.Log;
import com.dalmemex.util.MyPhoneUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import unnamed.WalletViewHolder;

public class WalletAdapter extends BaseAdapter {
    /**
     * The constructor and setItem replace this initial empty list with the caller's list.
     */
    private List<WallertEvent> events = new ArrayList<WallertEvent>();
    /**
     * Overwritten on every getView call; it holds only the latest row's texts.
     */
    private List<String> titles;

    private final String logTag = "WalletAdapter";
    private final Context context;
    private LayoutInflater inflater;

    /**
     * Scratch values written by setEventTitle for the row being built; they keep the last row's
     * values between calls.
     */
    String eventStatus;
    String phoneNumber;
    String inviteeName;

    public WalletAdapter(Context context, List<WallertEvent> events) {
        this.events = events;
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A fresh holder is allocated on each call but discarded when a recycled view supplies its
        // tagged holder.
        WalletViewHolder holder = new WalletViewHolder();
        WallertEvent event = events.get(position);

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.wallet_event_log_view, parent, false);
            holder.dateView = (TextView) convertView.findViewById(R.id.date);
            holder.monthView = (TextView) convertView.findViewById(R.id.month);
            holder.titleView = (TextView) convertView.findViewById(R.id.title);
            holder.descriptionView = (TextView) convertView.findViewById(R.id.description);
            holder.amountView = (TextView) convertView.findViewById(R.id.amount);
            holder.changeView = (TextView) convertView.findViewById(R.id.change_text);
            holder.balanceView = (TextView) convertView.findViewById(R.id.balance);
            convertView.setTag(holder);
        } else {
            holder = (WalletViewHolder) convertView.getTag();
        }

        // Token 2 becomes the day and token 1, uppercased, the month: text "a b c d" shows day "c"
        // and month "B". Fewer than three tokens throws outside the try block, so nothing catches
        // it here.
        holder.dateView.setText(changeTransactionTimeToAnotherFormat(event.getUpdatedAt().toString()).get(2));
        holder.monthView.setText(changeTransactionTimeToAnotherFormat(event.getUpdatedAt().toString()).get(1).toUpperCase());

        // A NullPointerException or IndexOutOfBoundsException while building the texts, such as
        // from a missing type or refs or a status that does not fit the type, shows a placeholder
        // row instead.
        try {
            if (event.getEventType() != null) {
                titles = setEventTitle(event.getEventType().toString(), event, holder);
                // The list order is fixed: 0 title, 1 description, 2 sign, 3 amount.
                holder.titleView.setText(titles.get(0));
                holder.descriptionView.setText(titles.get(1));
                holder.changeView.setText(titles.get(2));
                holder.amountView.setText(titles.get(3));
            } else {
                throw new NullPointerException("event type is null");
            }
        } catch (NullPointerException | IndexOutOfBoundsException e) {
            Log.d(logTag, "Exception thrown by WalletAdapter");
            e.printStackTrace();
            holder.titleView.setText("Invalid Event");
            holder.descriptionView.setText("A server error has occurred.");
            holder.changeView.setText("");
            holder.amountView.setText("0");
        }

        return convertView;
    }

    @Override
    public int getCount() {
        return events.size();
    }

    /**
     * Only swaps the list; the caller must call notifyDataSetChanged to redraw.
     */
    public void setItem(ArrayList<WallertEvent> events) {
        this.events = events;
    }

    @Override
    public Object getItem(int position) {
        return events.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Splits on single spaces, so two spaces in a row give an empty token and shift later indices.
     * The result is a mutable ArrayList copy.
     */
    public static List<String> changeTransactionTimeToAnotherFormat(String updatedAt){
        List<String> formatedTime = new ArrayList<String>(Arrays.asList(updatedAt.split(" ")));
        return formatedTime;
    }

    /**
     * Returns either four strings or an empty list when the status or referenced name does not fit
     * the type. It also sets text colors on the holder's change, balance and amount views.
     */
    public List<String> setEventTitle(String eventType, WallertEvent event, WalletViewHolder holder){
        List<String> eventTitle = new ArrayList<String>();
        // Status is compared by exact, case-sensitive text in each case below.
        eventStatus = event.getEventStatus();

        // Switching on a null string throws NullPointerException; getView checks the type for null
        // first.
        switch (eventType) {
            case "evt_invitation_successed":
                // A null refs object throws NullPointerException here, which getView turns into
                // the placeholder row.
                inviteeName = event.getRefs().getInviteeName();
                if(eventStatus != null && eventStatus.equals("successed") && inviteeName != null) {
                    eventTitle.add(context.getString(R.string.event_invitee_title));
                    eventTitle.add(String.format(context.getString(R.string.event_invitee_description), inviteeName));
                    // "+" marks a credit; failed events use an empty sign and a successful redeem
                    // uses "-".
                    eventTitle.add("+");
                    // The amount is shown unsigned, so a change of -15 displays 15 and the
                    // direction comes only from the sign element; a fractional value loses its
                    // fraction in the int cast.
                    eventTitle.add(String.valueOf((int) Math.abs(event.getChange())));
                    holder.changeView.setTextColor(context.getResources().getColor(R.color.wallet_change));
                    holder.balanceView.setTextColor(context.getResources().getColor(R.color.wallet_change));
                    holder.amountView.setTextColor(context.getResources().getColor(R.color.wallet_change));
                }
                break;
            // Both failure causes share the same texts and colors through case fall-through.
            case "evt_invitation_failed_by_self":
            case "evt_invitation_failed_by_other":
                inviteeName = event.getRefs().getInviteeName();
                if(eventStatus != null && eventStatus.equals("failed") && inviteeName != null) {
                    eventTitle.add(context.getString(R.string.event_payer_title));
                    eventTitle.add(String.format(context.getString(R.string.event_payer_description), inviteeName));
                    eventTitle.add("");
                    eventTitle.add(String.valueOf((int) Math.abs(event.getChange())));
                    holder.balanceView.setTextColor(context.getResources().getColor(R.color.wallet_event_failed));
                    holder.changeView.setTextColor(context.getResources().getColor(R.color.wallet_event_failed));
                    holder.amountView.setTextColor(context.getResources().getColor(R.color.wallet_event_failed));
                }
                break;
            case "evt_invitation_failed_by_not_new_register":
                inviteeName = event.getRefs().getInviteeName();
                if(eventStatus != null && eventStatus.equals("failed") && inviteeName != null) {
                    eventTitle.add(context.getString(R.string.event_payer_title_not_new));
                    eventTitle.add(String.format(context.getString(R.string.event_payer_description_not_new), inviteeName));
                    eventTitle.add("");
                    eventTitle.add(String.valueOf((int) Math.abs(event.getChange())));
                    holder.balanceView.setTextColor(context.getResources().getColor(R.color.wallet_event_failed));
                    holder.changeView.setTextColor(context.getResources().getColor(R.color.wallet_event_failed));
                    holder.amountView.setTextColor(context.getResources().getColor(R.color.wallet_event_failed));
                }
                break;
            case "evt_redeem":
                // The recharge number gets a "+" prefix before formatting; a null formatted result
                // skips both branches and yields an empty list.
                phoneNumber = MyPhoneUtils.formatPhoneNumber("+" + event.getRefs().getRechargeNumber());
                if(eventStatus != null && eventStatus.equals("successed") && phoneNumber != null) {
                    eventTitle.add(context.getString(R.string.simcard_redeem_successed_title));
                    eventTitle.add(String.format(context.getString(R.string.simcard_redeem_description_successed), phoneNumber));
                    eventTitle.add("-");
                    eventTitle.add(String.valueOf((int) Math.abs(event.getChange())));
                    holder.changeView.setTextColor(context.getResources().getColor(R.color.wallet_change));
                    holder.balanceView.setTextColor(context.getResources().getColor(R.color.wallet_change));
                    holder.amountView.setTextColor(context.getResources().getColor(R.color.wallet_change));
                } else if(eventStatus != null && eventStatus.equals("failed") && phoneNumber != null) {
                    eventTitle.add(context.getString(R.string.simcard_redeem_failed_title));
                    eventTitle.add(String.format(context.getString(R.string.simcard_redeem_description_failed), phoneNumber));
                    eventTitle.add("");
                    eventTitle.add(String.valueOf((int) Math.abs(event.getChange())));
                    holder.balanceView.setTextColor(context.getResources().getColor(R.color.wallet_event_failed));
                    holder.changeView.setTextColor(context.getResources().getColor(R.color.wallet_event_failed));
                    holder.amountView.setTextColor(context.getResources().getColor(R.color.wallet_event_failed));
                }
                break;
            // An unknown type shows its raw text as the title, a zero amount and the failure color
            // rather than throwing.
            default:
                eventTitle.add(eventType);
                eventTitle.add("An interal server error has occurred.");
                eventTitle.add("");
                eventTitle.add(String.valueOf(0));
                holder.balanceView.setTextColor(context.getResources().getColor(R.color.wallet_event_failed));
                holder.changeView.setTextColor(context.getResources().getColor(R.color.wallet_event_failed));
                holder.amountView.setTextColor(context.getResources().getColor(R.color.wallet_event_failed));
                break;
        }
        return eventTitle;
    }
}
