/*
 * Feeds a RecyclerView with guest rows, each showing the guest's name, a ticket or pass label with
 * the ID, optional seating, and a check-in button coloured by scan state. The adapter keeps the
 * full list in mValues and displays mValuesFiltered, which starts as the very same list object.
 * getFilter builds a narrowed list from mValues and swaps it in, and replaceItems reloads both
 * lists. Row taps and button taps both go to one OnListFragmentInteractionListener with the holder
 * and its bound guest, so the host decides what a tap means.
 */
package com.selvoza.androidapp.shared;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.selvoza.androidapp.R;
import com.selvoza.androidapp.models.GuestEntry;

import java.util.ArrayList;

/**
 * Adapter holding the ticket guest data.
 * This is where we inflate the layout and setup the list
 * As the user interacts with each row, pass the object to the listener so it can display the details
 */
public class TicketGuestRecyclerViewAdapter extends RecyclerView.Adapter<TicketGuestRecyclerViewAdapter.ViewHolder> implements Filterable {

    /**
     * Full guest list; it is the list object passed to the constructor, so the caller and
     * replaceItems work on the same instance.
     */
    private final ArrayList<GuestEntry> mValues;
    /**
     * What is displayed and counted; either the same object as mValues or a list built by the
     * filter.
     */
    private ArrayList<GuestEntry> mValuesFiltered;
    private final OnListFragmentInteractionListener mListener;
    private final Context ctx;

    public TicketGuestRecyclerViewAdapter(Context ctx, ArrayList<GuestEntry> items, OnListFragmentInteractionListener listener) {
        this.ctx = ctx; // context from activity
        mValues = items; // guest list
        // Both fields point at one list until a non-empty filter query replaces mValuesFiltered.
        mValuesFiltered = items;
        mListener = listener; // listener to the activity
    }

    // creates the view holder
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the item view to the parent itself.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_guest, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        String category = "Ticket: ";
        // Rows read "Pass: " instead of "Ticket: " before the ID when the guest holds a pass, e.g.
        // "Pass: 123".
        if (mValuesFiltered.get(position).getIsPass()){
            category = "Pass: ";
        }

        holder.mItem = mValuesFiltered.get(position);
        holder.mIdView.setText(mValuesFiltered.get(position).getFullName());
        holder.mContentView.setText(category + mValuesFiltered.get(position).getID());

        // change button when scanned
        if (mValuesFiltered.get(position).isScanned()){
            // Both branches set the colour and the text because holders are recycled; without the
            // else branch, a row could keep the checked-in look of a guest bound to it earlier.
            holder.mBtnCheckin.setBackgroundColor(ctx.getResources().getColor(R.color.colorAccent));
            holder.mBtnCheckin.setText("Checked in");
        }else{
            holder.mBtnCheckin.setBackgroundColor(ctx.getResources().getColor(R.color.colorPrimary));
            holder.mBtnCheckin.setText("Check-In");
        }

        // if we have a seating assigned
        String seating = "";
        // Each seating part is skipped when it is empty or the literal text "null" in any case,
        // and the getters must not return null or isEmpty throws. Section "A", no row and seat
        // "12" give "Section: A | Seat: 12".
        if (!mValuesFiltered.get(position).getSection().isEmpty() && !mValuesFiltered.get(position).getSection().equalsIgnoreCase("null")){
            seating = "Section: "+mValuesFiltered.get(position).getSection();
        }
        if (!mValuesFiltered.get(position).getRow().isEmpty() && !mValuesFiltered.get(position).getRow().equalsIgnoreCase("null")){
            seating = seating.concat((seating.isEmpty() ? "" : " | ") + "Row: " + mValuesFiltered.get(position).getRow());
        }
        if (!mValuesFiltered.get(position).getSeat().isEmpty() && !mValuesFiltered.get(position).getSeat().equalsIgnoreCase("null")){
            seating = seating.concat((seating.isEmpty() ? "" : " | ") + "Seat: " + mValuesFiltered.get(position).getSeat());
        }
        // The seating line is hidden and its text cleared, so a recycled row never shows stale
        // seating.
        if (!seating.isEmpty()){
            holder.mTvSeating.setText(seating);
            holder.mTvSeating.setVisibility(View.VISIBLE);
        }else{
            holder.mTvSeating.setText("");
            holder.mTvSeating.setVisibility(View.GONE);
        }

        // pass row presses to the listener
        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // holder.mItem is read at click time, so the tap reports whichever guest the
                // holder is bound to now; a null listener makes taps do nothing.
                if (null != mListener) {
                    mListener.onListFragmentInteraction(holder, holder.mItem);
                }
            }
        });

        // pass check-in button presses to the listener
        holder.mBtnCheckin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != mListener) {
                    mListener.onListFragmentInteraction(holder, holder.mItem);
                }
            }
        });


    }

    @Override
    public int getItemCount() {return mValuesFiltered.size();}

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                // Filter runs this on a worker thread; the query and the compared fields are
                // lowercased so matching ignores case.
                String charString = charSequence.toString().toLowerCase();
                ArrayList<GuestEntry> resultList;
                if (charString.isEmpty()) {
                    // An empty query returns the full list itself, not a copy, so mValuesFiltered
                    // again shares mValues.
                    resultList = mValues;
                } else {
                    ArrayList<GuestEntry> filteredList = new ArrayList<>();
                    for (GuestEntry guestEntry : mValues) {
                        // The name matches anywhere, while the ID, phone and email match only as a
                        // prefix: query "ann" keeps "Joanne", but an ID "XANN" does not match on
                        // its ID.
                        if (guestEntry.getFullName().toLowerCase().contains(charString)
                            || guestEntry.getID().toLowerCase().startsWith(charString)
                            || guestEntry.getPhone().toLowerCase().startsWith(charString)
                            || guestEntry.getEmail().toLowerCase().startsWith(charString)) {
                            filteredList.add(guestEntry);
                        }
                    }
                    resultList = filteredList;
                }

                FilterResults filterResults = new FilterResults();
                filterResults.values = resultList;
                return filterResults;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // publishResults runs on the main thread, where swapping the list and notifying
                // the view is allowed.
                mValuesFiltered = (ArrayList<GuestEntry>) filterResults.values;
                notifyDataSetChanged();
            }
        };
    }



    /**
     * Caches the row's views: line1 holds the name, line2 the category and ID, line3 the seating,
     * along with the check-in button.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mIdView;
        public final TextView mContentView;
        public final TextView mTvSeating;
        public final Button mBtnCheckin;
        /**
         * Set on every bind and read by both click listeners.
         */
        public GuestEntry mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mIdView = view.findViewById(R.id.line1);
            mContentView = view.findViewById(R.id.line2);
            mBtnCheckin = view.findViewById(R.id.button_checkin);
            mTvSeating = view.findViewById(R.id.line3);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + mContentView.getText() + "'";
        }
    }

    public void replaceItems(ArrayList<GuestEntry> items){
        // The new guests go into the same list object, so any outside reference to it sees them
        // too.
        mValues.clear();
        mValues.addAll(items);
        // the filtered list may be the same list as mValues
        if (mValuesFiltered != mValues) {
            // When a filter result is shown, it is overwritten with the whole new list, so the
            // earlier query no longer narrows what is displayed.
            mValuesFiltered.clear();
            mValuesFiltered.addAll(items);
        }
        notifyDataSetChanged();
    }


    /**
     * Implemented by the host; a row tap and a check-in button tap both land here with identical
     * arguments.
     */
    public interface OnListFragmentInteractionListener {
        void onListFragmentInteraction(ViewHolder holder, GuestEntry guestEntry);
    }
}
