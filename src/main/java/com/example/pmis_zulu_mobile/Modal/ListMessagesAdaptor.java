/*
 * Shows notification messages as cards in a RecyclerView and lets the list be narrowed by a text
 * query. onBindViewHolder fills each card from the displayed list and styles it by read status. On
 * tap, a read message opens ReadNotification directly, while an unread one first posts a read
 * request through a Volley queue and opens the screen only when the server answers OK. The filter
 * searches a copy taken at construction and rewrites the displayed list in place, so getItemCount
 * and binding follow the latest filter result.
 */
package com.example.pmis_zulu_mobile.Modal;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.chauthai.swipereveallayout.SwipeRevealLayout;
import com.example.pmis_zulu_mobile.Common.ClampListeningManager;
import com.example.pmis_zulu_mobile.Helpers.ListMessagesHelper;
import com.example.pmis_zulu_mobile.R;
import com.example.pmis_zulu_mobile.Zulu.ReadNotification;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import maes.tech.intentanim.CustomIntent;

import org.json.JSONException;
import org.json.JSONObject;

public class ListMessagesAdaptor extends RecyclerView.Adapter<ListMessagesAdaptor.MessageViewHolder> implements Filterable {

    private Context context;
    /**
     * Displayed rows; this is the caller's own list, not a copy, so filtering also changes what
     * the caller holds.
     */
    private List<ListMessagesHelper> listMessagesHelper;
    /**
     * Unfiltered snapshot that the filter searches; it holds the rows as they were when the
     * adapter was constructed.
     */
    List<ListMessagesHelper> listMessagesHelperAll;

    public ListMessagesAdaptor(Context context, List<ListMessagesHelper> listMessagesHelper ) {
        this.context = context;
        this.listMessagesHelper = listMessagesHelper;
        listMessagesHelperAll = new ArrayList<>(listMessagesHelper);
    }

    @Override
    public MessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);

        View view = inflater.inflate(R.layout.messages_card, parent,false);

        return new MessageViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MessageViewHolder holder, int position) {
        // Item from the displayed, possibly filtered, list; the click listener below captures this
        // object, so a tap acts on the row as it was bound.
        ListMessagesHelper messagesCardItems = listMessagesHelper.get(position);

        holder.message_type.setText(messagesCardItems.getMessageType());
        // Shows at most 34 characters of the body and always appends "...". A 10-character body
        // shows all 10 plus "...", and a 50-character body shows characters 0 to 33 plus "...".
        // Math.min keeps the end index within the string, and the body must be non-null.
        holder.head_line.setText(TextUtils.substring(messagesCardItems.getMessageBody(), 0, Math.min(messagesCardItems.getMessageBody().length(), 34))+"...");
        holder.card_sent_at.setText(messagesCardItems.getMessageTime());

        // Exact, case-sensitive match: only "UNREAD" gets the unread colors and icon, and any
        // other status, including "unread" or "READ", takes the read branch. The status must be
        // non-null.
        if (messagesCardItems.getMessageReadStatus().equals("UNREAD")){
            holder.header_main.setTextColor(context.getResources().getColor(R.color.colorMultiTile));
            holder.card_sent_at.setTextColor(context.getResources().getColor(R.color.colorMultiText));
            holder.head_line.setTextColor(context.getResources().getColor(R.color.colorMultiText));
            holder.un_read.setVisibility(View.VISIBLE);
            holder.read.setVisibility(View.GONE);
        } else {
            // A reused view may still show an unread message's look
            holder.header_main.setTextColor(context.getResources().getColor(R.color.colorRead));
            holder.card_sent_at.setTextColor(context.getResources().getColor(R.color.colorRead));
            holder.head_line.setTextColor(context.getResources().getColor(R.color.colorRead));
            holder.un_read.setVisibility(View.GONE);
            holder.read.setVisibility(View.VISIBLE);
        }

        // Unread messages go through the server before the detail screen opens; read ones open at
        // once without a network call.
        holder.message_card_main.setOnClickListener(v -> {
            if (messagesCardItems.getMessageReadStatus().equals("UNREAD")) {
                // Mark the notification as read on the server before opening it
                JSONObject cobraDetails = new JSONObject();

                try {
                    cobraDetails.put("notification_id", messagesCardItems.getMessageId());

                } catch (JSONException e) {
                    // If building the body fails, the exception is only printed and the request is
                    // still sent with whatever the object holds.
                    e.printStackTrace();
                }

                // Volley POST with the JSON body; both callbacks run later on the main thread,
                // after this click handler has returned, using the v and messagesCardItems
                // captured here.
                JsonObjectRequest listenRequest = new JsonObjectRequest(Request.Method.POST, "https://api.example/PMIS-API/api/notifications/read_notification.php", cobraDetails,
                        response -> {

                            try {
                                // A missing "status" key, or a missing details or message on
                                // OTHER, throws JSONException and lands in the catch, which only
                                // logs.
                                String states = response.getString("status");

                                // Only "OK" opens the detail screen and "OTHER" shows the server's
                                // message; any other status is ignored with no feedback.
                                if (states.equals("OK")) {
                                    Intent notificationDetails = new Intent(context, ReadNotification.class);
                                    notificationDetails.putExtra("not_type", messagesCardItems.getMessageType());
                                    notificationDetails.putExtra("not_sent_at", messagesCardItems.getMessageTime());
                                    notificationDetails.putExtra("not_details", messagesCardItems.getMessageBody());
                                    context.startActivity(notificationDetails);
                                    // Applies the left-to-right transition to the activity just
                                    // started, so it must follow startActivity.
                                    CustomIntent.customType(context, "left-to-right");
                                } else if (states.equals("OTHER")) {
                                    Snackbar.make(v, response.getJSONObject("details").getString("message"), Snackbar.LENGTH_LONG).show();
                                }

                            } catch (JSONException e) {
                                Log.d("CATCH EXCEPTION", Objects.requireNonNull(e.getMessage()));
                                e.printStackTrace();
                            }
                        },
                        error -> {
                            // In Volley, NoConnectionError is a subclass of NetworkError, so it is
                            // tested first; moving the NetworkError check above it would hide the
                            // no-connection message. Error types not listed here show nothing, and
                            // each message starts with the error's own text.
                            if (error instanceof NoConnectionError) {
                                Snackbar.make(v, error + " No internet connection", Snackbar.LENGTH_LONG).show();
                            } else if (error instanceof TimeoutError) {
                                Snackbar.make(v, error + " Connection timeout", Snackbar.LENGTH_LONG).show();
                            } else if (error instanceof AuthFailureError) {
                                Snackbar.make(v, error + " Authentication failure", Snackbar.LENGTH_LONG).show();
                            } else if (error instanceof ServerError) {
                                Snackbar.make(v, error + " Server error", Snackbar.LENGTH_LONG).show();
                            } else if (error instanceof NetworkError) {
                                Snackbar.make(v, error + " Network error", Snackbar.LENGTH_LONG).show();
                            } else if (error instanceof ParseError) {
                                Snackbar.make(v, error + " Wrong api or resource call / response", Snackbar.LENGTH_LONG).show();
                            }
                        });

                // Enqueues the request through ClampListeningManager's instance for this context;
                // the response arrives asynchronously.
                ClampListeningManager.getInstance(context).addToRequestQueue(listenRequest);

            }else{
                Intent notificationDetails = new Intent(context, ReadNotification.class);
                notificationDetails.putExtra("not_type",messagesCardItems.getMessageType());
                notificationDetails.putExtra("not_sent_at",messagesCardItems.getMessageTime());
                notificationDetails.putExtra("not_details",messagesCardItems.getMessageBody());
                context.startActivity(notificationDetails);
                CustomIntent.customType(context, "left-to-right");
            }
        });
    }
    @Override
    public int getItemCount() {
        // Counts the displayed, possibly filtered, rows rather than the full snapshot.
        return listMessagesHelper.size();
    }

    /**
     * Looks up, once per created view, the seven views that onBindViewHolder writes to, so binding
     * avoids repeated findViewById calls.
     */
    public class MessageViewHolder extends RecyclerView.ViewHolder {

        CardView message_card_main;
        TextView message_type, card_sent_at, head_line, header_main;
        ImageView read, un_read;
        RelativeLayout msg_details;
        LinearLayout swipedItem , message_brief ;
        SwipeRevealLayout revealLayout;
        TextView message_type_expanded, card_sent_at_expanded, card_message, header_main_expanded;

        public MessageViewHolder(@NonNull View itemView) {
            super(itemView);
            message_card_main = itemView.findViewById(R.id.message_card_main);
            message_type = itemView.findViewById(R.id.message_type);
            card_sent_at = itemView.findViewById(R.id.card_sent_at);
            head_line = itemView.findViewById(R.id.head_line);
            header_main = itemView.findViewById(R.id.header_main);
            read = itemView.findViewById(R.id.read);
            un_read = itemView.findViewById(R.id.un_read);
        }
    }

    /**
     * Single Filter instance: performFiltering runs on a worker thread and only reads the
     * snapshot, while publishResults runs on the main thread and is the only code here that
     * changes the displayed list.
     */
    Filter filter = new Filter() {
        @Override
        protected FilterResults performFiltering(CharSequence charSequence) {

            List<ListMessagesHelper> filteredMessageList = new ArrayList<>();

            // An empty query restores every message from the snapshot.
            if (charSequence.toString().isEmpty()){
                filteredMessageList.addAll(listMessagesHelperAll);
            }else{

                for (ListMessagesHelper messages_lists: listMessagesHelperAll){

                    // Case-insensitive substring match on the message time only, not the type or
                    // body; the query "AM" keeps a time such as "9:15 am".
                    if (messages_lists.getMessageTime().toLowerCase().contains(charSequence.toString().toLowerCase())){
                        filteredMessageList.add(messages_lists);
                    }
                }
            }

            FilterResults filterResults = new FilterResults();
            filterResults.values = filteredMessageList;

            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
            listMessagesHelper.clear();
            // Clears and refills the list object the adapter was built with instead of swapping
            // references, so the caller's list reflects the filter; notifyDataSetChanged then
            // rebinds every visible row.
            listMessagesHelper.addAll((Collection<? extends ListMessagesHelper>) filterResults.values);
            notifyDataSetChanged();
        }
    };

    @Override
    public Filter getFilter() {
        return filter;
    }
}
