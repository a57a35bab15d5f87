/*
 * Displays guests as rows with name, ticket or pass number, seating and a check-in button, and
 * narrows them by search text. The adapter keeps a full list and a shown list; both start as the
 * same list object, and the filter swaps the shown list for a new list of matches or points it
 * back at the full one. Binding reads only the shown list. Taps on rows of unscanned guests go to
 * the listener with the row's holder and guest.
 */
package com.selvoza.androidapp.ui.scan;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.selvoza.androidapp.R;
import com.selvoza.androidapp.models.Guest;

import java.util.ArrayList;
import java.util.List;

public class GuestAdapter extends RecyclerView.Adapter<GuestAdapter.ViewHolder> implements Filterable {
    /**
     * Full list that every search starts from; replaceItems refills it in place, so the list
     * object the caller passed in changes too.
     */
    private final List<Guest> guests;
    /**
     * Same object as guests until a non-empty search puts a new match list here; an empty search
     * points it back at guests.
     */
    private List<Guest> guestsFiltered;
    private final OnListFragmentInteractionListener listener;
    private final Context context;

    public GuestAdapter(Context context, List<Guest> items, OnListFragmentInteractionListener listener) {
        this.context = context;
        this.guests = items;
        this.listener = listener;
        this.guestsFiltered = items;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_guest, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, final int position) {
        // A null shown list or a null guest leaves the recycled row as it was.
        if (this.guestsFiltered == null) return;

        if (this.guestsFiltered.size() < position) return;

        Guest guest = guestsFiltered.get(position);
        if (guest == null) return;

        // Stored on the holder so the click handlers below read the guest from the latest bind of
        // this recycled row.
        holder.guest = guest;
        holder.tvName.setText(String.format("%s %s", guest.first_name, guest.last_name));
        // A pass with id 42 shows "Pass: 42"; a ticket with the same id shows "Ticket: 42".
        holder.tvTicketId.setText(String.format("%s%d", guest.is_pass ? "Pass: " : "Ticket: ", guest.id));

        // Scanned guests get a blue "Checked in" button and the others a green "Check-In"; both
        // branches set color and text because rows are recycled.
        if (position < this.guestsFiltered.size() && guestsFiltered.get(position).scanned) {
            holder.btnCheckin.setBackgroundColor(context.getResources().getColor(R.color.htt_blue));
            holder.btnCheckin.setText("Checked in");
        } else {
            holder.btnCheckin.setBackgroundColor(context.getResources().getColor(R.color.htt_green));
            holder.btnCheckin.setText("Check-In");
        }

        // Joins only the non-empty parts with " | ": section "A", an empty row and seat "12" give
        // "Section: A | Seat: 12".
        String seatingInfo = "";
        if (guest.section != null && (!guest.section.isEmpty())) {
            seatingInfo += "Section: " + guest.section;
        }
        if (guest.row != null && (!guest.row.isEmpty())) {
            seatingInfo += (seatingInfo.isEmpty() ? "" : " | ") + "Row: " + guestsFiltered.get(position).row;
        }
        if (guest.number != null && (!guest.number.isEmpty())) {
            seatingInfo += (seatingInfo.isEmpty() ? "" : " | ") + "Seat: " + guest.number;
        }
        // With no seating parts the line is cleared and hidden, so a recycled row keeps no old
        // seating.
        if (!seatingInfo.isEmpty()) {
            holder.tvSeating.setText(seatingInfo);
            holder.tvSeating.setVisibility(View.VISIBLE);
        } else {
            holder.tvSeating.setText("");
            holder.tvSeating.setVisibility(View.GONE);
        }

        // The row and its button do the same thing, and taps on a guest already scanned are
        // ignored.
        holder.view.setOnClickListener(v -> {
            if (null != listener && !holder.guest.scanned) {
                listener.onListFragmentInteraction(holder, holder.guest);
            }
        });

        holder.btnCheckin.setOnClickListener(v -> {
            if (null != listener && !holder.guest.scanned) {
                listener.onListFragmentInteraction(holder, holder.guest);
            }
        });
    }

    @Override
    public int getItemCount() {
        if (guestsFiltered == null) return 0;
        return guestsFiltered.size();
    }

    @Override
    public Filter getFilter() {
        // performFiltering only builds the matches. publishResults replaces the shown list on the
        // UI thread and redraws.
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // Both the text and the guest fields are lower-cased, so matching ignores case.
                String filterString = constraint.toString().toLowerCase();
                List<Guest> shown;

                // An empty text shows the full list object itself rather than a copy.
                if (filterString.isEmpty()) {
                    shown = guests;
                } else {
                    List<Guest> filteredList = new ArrayList<>();
                    for (Guest guest : guests) {
                        // The name may match anywhere, but id, phone and email only as a prefix,
                        // so "55" matches id 553 but not id 155.
                        if (guest.getName().toLowerCase().contains(filterString) ||
                                String.valueOf(guest.id).toLowerCase().startsWith(filterString) ||
                                guest.getPhone().toLowerCase().startsWith(filterString) ||
                                guest.getEmail().toLowerCase().startsWith(filterString)
                        ) {
                            filteredList.add(guest);
                        }
                    }
                    shown = filteredList;
                }

                FilterResults filterResults = new FilterResults();
                filterResults.values = shown;
                return filterResults;
            }

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Swaps the shown list wholesale and redraws every row.
                guestsFiltered = (List<Guest>) results.values;
                notifyDataSetChanged();
            }
        };
    }

    /**
     * Receives taps on a guest row or its check-in button.
     */
    public interface OnListFragmentInteractionListener {
        /**
         * Gets the tapped row's holder as well as its guest.
         */
        void onListFragmentInteraction(ViewHolder holder, Guest guest);
    }

    /**
     * Non-static, so each holder keeps a reference to its adapter; the views are looked up once
     * here and reused on every bind.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View view;
        public final TextView tvName;
        public final TextView tvTicketId;
        public final TextView tvSeating;
        public final Button btnCheckin;
        /**
         * Set on each bind; the click handlers read it at tap time.
         */
        public Guest guest;

        public ViewHolder(View view) {
            super(view);
            this.view = view;
            tvName = view.findViewById(R.id.line1);
            tvTicketId = view.findViewById(R.id.line2);
            tvSeating = view.findViewById(R.id.line3);
            btnCheckin = view.findViewById(R.id.button_checkin);
        }

        @NonNull
        @Override
        public String toString() {
            // Debug text adds the ticket line shown in the row.
            return super.toString() + " '" + tvTicketId.getText() + "'";
        }
    }

    /**
     * Refills both lists in place. When they are the same object, as before any search or after an
     * empty one, the second clear and add redo the first, leaving one copy of newGuests. After a
     * non-empty search the shown list gets all the new guests, whatever the search text.
     */
    public void replaceItems(List<Guest> newGuests) {
        this.guests.clear();
        this.guests.addAll(newGuests);
        this.guestsFiltered.clear();
        this.guestsFiltered.addAll(newGuests);
        this.notifyDataSetChanged();
    }
}
