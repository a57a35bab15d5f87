/*
 * Backs a searchable RecyclerView list of tickets that can be checked in. The full list sits in
 * tickets and the displayed rows in guestsFiltered; both start as the same list, and the Filter
 * replaces guestsFiltered with a new list of matches built from a locked snapshot of tickets.
 * onBindViewHolder turns each shown Ticket into name, id, seating, scan state and an offline
 * marker, and taps on a row or its button report the ticket through
 * OnListFragmentInteractionListener only while it has scans left. replaceItems swaps the contents
 * of both lists under the same lock and redraws.
 */
package com.selvoza.androidapp.ui.scan;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.selvoza.androidapp.R;
import com.selvoza.androidapp.models.Ticket;

import java.util.ArrayList;
import java.util.List;

public class TicketsAdapter extends RecyclerView.Adapter<TicketsAdapter.ViewHolder> implements Filterable {

    /**
     * Master list, also the lock object shared by filtering and replaceItems.
     */
    private final List<Ticket> tickets;
    private final OnListFragmentInteractionListener listener;
    private final Context context;
    /**
     * Rows actually displayed; the positions given to onBindViewHolder and getItemCount index this
     * list, not tickets.
     */
    private List<Ticket> guestsFiltered;

    public TicketsAdapter(Context context, List<Ticket> items, OnListFragmentInteractionListener onItemClickListener) {
        this.context = context;
        this.tickets = items;
        listener = onItemClickListener;
        guestsFiltered = items;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_guest, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
        // A position beyond the shown list, or a null entry, leaves the holder as it was.
        if (guestsFiltered == null || guestsFiltered.size() <= position) {
            return;
        }
        Ticket ticket = guestsFiltered.get(position);
        if (ticket == null) {
            return;
        }
        holder.ticket = ticket;
        holder.tvName.setText(String.format("%s %s", ticket.firstName, ticket.lastName));
        holder.tvTicketId.setText(String.format("%d", ticket.id));
        holder.ivType.setImageResource(ticket.isPass || ticket.isFlexPass ? R.drawable.ic_assignment_ind_24 : R.drawable.ic_confirmation_number_24);
        // Holders are recycled, so both labels go back to the layout's original text before the
        // pass branches below may overwrite one with a scan count.
        holder.btnCheckin.setText(holder.checkinText);
        holder.tvCheckedIn.setText(holder.checkedInText);
        // With no scans left, the checked-in label replaces the button; for a pass or flex pass
        // with scans = 2 it reads "Checked-In (2)". With scans left, the button itself carries
        // that count.
        if (position < guestsFiltered.size() && ticket.remainingScans <= 0) {
            holder.btnCheckin.setVisibility(View.GONE);
            holder.tvCheckedIn.setVisibility(View.VISIBLE);

            if ((ticket.isFlexPass || ticket.isPass) && ticket.scans > 0) {
                holder.tvCheckedIn.setText("Checked-In (" + ticket.scans + ")");
            }
        } else {
            holder.tvCheckedIn.setVisibility(View.GONE);
            holder.btnCheckin.setVisibility(View.VISIBLE);

            if ((ticket.isFlexPass || ticket.isPass) && ticket.scans > 0) {
                holder.btnCheckin.setText("Checked-In (" + ticket.scans + ")");
            }
        }
        // Non-empty parts are joined with " | ", so section "A", an empty row and number "12" give
        // "Section: A | Seat: 12"; with none set, the line is hidden.
        String seatingMsg = "";
        if (ticket.section != null && !ticket.section.isEmpty()) {
            seatingMsg = "Section: " + ticket.section;
        }
        if (ticket.row != null && !ticket.row.isEmpty()) {
            seatingMsg = seatingMsg.concat((seatingMsg.isEmpty() ? "" : " | ") + "Row: " + guestsFiltered.get(position).row);
        }
        if (ticket.number != null && !ticket.number.isEmpty()) {
            seatingMsg = seatingMsg.concat((seatingMsg.isEmpty() ? "" : " | ") + "Seat: " + ticket.number);
        }
        if (!seatingMsg.isEmpty()) {
            holder.tvSeating.setText(seatingMsg);
            holder.tvSeating.setVisibility(View.VISIBLE);
        } else {
            holder.tvSeating.setText("");
            holder.tvSeating.setVisibility(View.GONE);
        }
        // The offline icon appears only when the ticket is both scanned and marked with a local
        // change.
        if (ticket.hasLocalChange && ticket.scanned) {
            holder.ivOffline.setVisibility(View.VISIBLE);
        } else {
            holder.ivOffline.setVisibility(View.GONE);
        }
        // Only flex passes show a remaining-scans count.
        if (ticket.isFlexPass) {
            holder.tvScanRemaining.setVisibility(View.VISIBLE);
            holder.tvScanRemaining.setText("Scans Remaining: " + ticket.remainingScans);
        } else {
            holder.tvScanRemaining.setText("");
            holder.tvScanRemaining.setVisibility(View.GONE);
        }

        // Both handlers read holder.ticket at click time, so they act on whatever ticket the
        // recycled holder is bound to then, and ignore tickets with no scans left.
        holder.view.setOnClickListener(v -> {
            if (listener != null && holder.ticket.remainingScans > 0) {
                listener.validate(holder, holder.ticket);
            }
        });
        holder.btnCheckin.setOnClickListener(v -> {
            if (listener != null && holder.ticket.remainingScans > 0) {
                listener.validate(holder, holder.ticket);
            }
        });
    }

    @Override
    public int getItemCount() {
        if (guestsFiltered == null) {
            return 0;
        }
        return guestsFiltered.size();
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                List<Ticket> filteredList = new ArrayList<>();
                // Matching is case-insensitive: name and seating location match anywhere, while
                // id, phone and email must start with the query. For "12", id 1234 matches, but id
                // 5123 matches only if "12" appears in the name or seating.
                String charString = charSequence.toString().toLowerCase();
                List<Ticket> snapshot;
                // performFiltering runs off the main thread, so the master list is copied under
                // its lock and never read while replaceItems rewrites it.
                synchronized (tickets) {
                    snapshot = new ArrayList<>(tickets);
                }
                // An empty query shows every ticket.
                if (charString.isEmpty()) {
                    filteredList.addAll(snapshot);
                } else {
                    List<Ticket> tmpList = new ArrayList<>();
                    for (Ticket ticket : snapshot) {
                        if (ticket.getName().toLowerCase().contains(charString) ||
                                String.valueOf(ticket.id).toLowerCase().startsWith(charString) ||
                                ticket.getPhone().toLowerCase().startsWith(charString) ||
                                ticket.getEmail().toLowerCase().startsWith(charString) ||
                                ticket.getSeatingLocation().toLowerCase().contains(charString)) {
                            tmpList.add(ticket);
                        }
                    }
                    filteredList.addAll(tmpList);
                }
                FilterResults filterResults = new FilterResults();
                filterResults.values = filteredList;
                filterResults.count = filteredList.size();
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // Runs on the main thread; guestsFiltered becomes a list separate from tickets, so
                // later filters still start from the full set.
                guestsFiltered = (List<Ticket>) filterResults.values;
                notifyDataSetChanged();
            }
        };
    }

    /**
     * Holding the tickets lock means a running filter copies either the old or the new contents.
     * The shown list is reset to all items, replacing any filter result; when both fields are
     * still the same list, clearing it through guestsFiltered before the second addAll leaves
     * exactly one copy.
     */
    public void replaceItems(List<Ticket> items) {
        synchronized (tickets) {
            tickets.clear();
            tickets.addAll(items);
            guestsFiltered.clear();
            guestsFiltered.addAll(items);
        }
        notifyDataSetChanged();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View view;
        public final TextView tvName;
        public final TextView tvTicketId;
        public final TextView tvSeating;
        public final TextView tvScanRemaining;
        public final Button btnCheckin;
        public final TextView tvCheckedIn;
        public final ImageView ivOffline;
        public final ImageView ivType;
        /**
         * Set on each bind; the click handlers read it.
         */
        public Ticket ticket;
        /**
         * Captured from the freshly inflated layout, before any bind changes it, so
         * onBindViewHolder can restore it on a recycled holder.
         */
        private final CharSequence checkinText;
        private final CharSequence checkedInText;

        public ViewHolder(View view) {
            super(view);
            this.view = view;
            tvName = view.findViewById(R.id.line1);
            tvTicketId = view.findViewById(R.id.line2);
            tvSeating = view.findViewById(R.id.line3);
            btnCheckin = view.findViewById(R.id.button_checkin);
            tvCheckedIn = view.findViewById(R.id.tv_checked_in);
            ivOffline = view.findViewById(R.id.iv_offline);
            ivType = view.findViewById(R.id.iv_type);
            tvScanRemaining = view.findViewById(R.id.line4);
            checkinText = btnCheckin.getText();
            checkedInText = tvCheckedIn.getText();
        }

        @Override
        public String toString() {
            return super.toString() + " '" + tvTicketId.getText() + "'";
        }
    }

    public interface OnListFragmentInteractionListener {
        /**
         * Called with the tapped holder and its bound ticket, only when that ticket's
         * remainingScans is above zero.
         */
        void validate(ViewHolder holder, Ticket ticket);
    }
}
