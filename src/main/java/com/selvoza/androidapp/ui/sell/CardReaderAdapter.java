/*
 * Lists card readers in a RecyclerView, showing each row's connection icon, name, and serial or
 * IP. The row matching connectedReader gets a connected marker and, where the type supplies them,
 * battery and firmware details. Matching depends on reader type: Stripe rows compare names, while
 * PAX and BBPOS rows compare serials, and BBPOS also requires the terminal device not to be
 * NODEVICE. The CardReaderUtil status is read at bind time and again at click time. CONNECTING
 * shows a spinner on every row, clicks are ignored while connecting or connected, and otherwise
 * the row shows its spinner and passes its reader to the click listener.
 */
package com.selvoza.androidapp.ui.sell;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.selvoza.androidapp.R;
import com.selvoza.androidapp.databinding.ItemReaderBinding;
import com.selvoza.androidapp.models.CardReader;
import com.selvoza.androidapp.utils.CardReaderUtil;
import com.elvevo.core.admin.AndroidTerminal;
import com.elvevo.core.common.enums.DeviceEnum;

import java.util.List;

public class CardReaderAdapter extends RecyclerView.Adapter<CardReaderAdapter.ViewHolder> {

    /**
     * Status is read from this instance on each bind and click, never cached in the adapter.
     */
    private final CardReaderUtil cardReaderUtil = CardReaderUtil.getInstance();
    private final CardReader connectedReader;
    /**
     * The list is kept by reference, so getItemCount follows the caller's list after a notify
     * call.
     */
    private final List<CardReader> cardReaders;
    private final OnItemClickListener listener;

    public interface OnItemClickListener {
        void onClick(CardReader selectedPrinter);
    }

    public CardReaderAdapter(List<CardReader> readers, CardReader connectedReader, OnItemClickListener listener) {
        this.cardReaders = readers;
        this.connectedReader = connectedReader;
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflated against the parent without attaching, so layout params declared on the item root are applied.
        return new ViewHolder(ItemReaderBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        final CardReader cardReader = cardReaders.get(position);
        if (cardReader == null) {
            // A null entry leaves the recycled holder showing whatever it last bound, including
            // its old click listener.
            return;
        }
        // Every optional view is reset because holders are reused; without this, a recycled row
        // could keep another reader's connected marker or battery text.
        holder.binding.ivConnected.setVisibility(View.GONE);
        holder.binding.tvBattery.setVisibility(View.GONE);
        holder.binding.tvFirmwareVersion.setVisibility(View.GONE);
        holder.binding.pbConnecting.setVisibility(View.GONE);
        holder.binding.ivCommType.setImageResource(_getDeviceDrawable(cardReader.connectionType));
        holder.binding.tvName.setText(cardReader.name);

        switch (cardReader.type) {
            case Stripe:
                // Stripe rows replace the name with the upper-cased device type.
                holder.binding.tvName.setText(cardReader.stripeReader.getDeviceType().name().toUpperCase());
                holder.binding.tvSerial.setText(String.format("Serial: %s", cardReader.serial));

                if (connectedReader != null) {
                    if (connectedReader.name.equals(cardReader.name)) {
                        holder.binding.tvBattery.setVisibility(View.VISIBLE);
                        holder.binding.tvFirmwareVersion.setVisibility(View.VISIBLE);
                        holder.binding.ivConnected.setVisibility(View.VISIBLE);

                        // The battery level is a fraction scaled to a percent, so 0.75 prints as
                        // "75.0%", and null prints as "UNKNOWN".
                        String batStr = connectedReader.stripeReader.getBatteryLevel() != null
                                ? (connectedReader.stripeReader.getBatteryLevel() * 100) + "%"
                                : "UNKNOWN";

                        holder.binding.tvBattery.setText(String.format("Battery: %s", batStr));
                        holder.binding.tvFirmwareVersion.setText(String.format("Firmware: %s", connectedReader.stripeReader.getSoftwareVersion()));
                    }
                }
                break;

            case PAX:
                holder.binding.tvSerial.setText(String.format("IP: %s", cardReaders.get(position).ipAddress));
                if (connectedReader != null) {
                    if (cardReader.serial.equals(connectedReader.serial)) {
                        holder.binding.ivConnected.setVisibility(View.VISIBLE);
                        holder.binding.tvBattery.setVisibility(View.VISIBLE);
                    }
                }
                break;

            case BBPOS:
                holder.binding.tvSerial.setText(String.format("Serial: %s", cardReader.serial));
                // BBPOS details come from the bbposReader map under the keys "batteryPercentage"
                // and "firmwareVersion".
                if (connectedReader != null
                        && cardReader.serial.equals(connectedReader.serial)
                        && !AndroidTerminal.getInstance().getDevice().equals(DeviceEnum.NODEVICE)) {
                    holder.binding.ivConnected.setVisibility(View.VISIBLE);
                    holder.binding.tvBattery.setVisibility(View.VISIBLE);
                    holder.binding.tvFirmwareVersion.setVisibility(View.VISIBLE);
                    holder.binding.tvBattery.setText(String.format("Battery: %s", connectedReader.bbposReader.get("batteryPercentage") + "%"));
                    holder.binding.tvFirmwareVersion.setText(String.format("Firmware: %s", connectedReader.bbposReader.get("firmwareVersion")));
                }
                break;
        }

        // While connecting, every row shows the spinner, not just the one being connected.
        if (cardReaderUtil.getStatus().equals(CardReaderUtil.Status.CONNECTING)) {
            holder.binding.pbConnecting.setVisibility(View.VISIBLE);
        }

        holder.itemView.setOnClickListener(v -> {
            // This repeats the status check at click time, because status can change after the row
            // was bound.
            if (cardReaderUtil.getStatus().equals(CardReaderUtil.Status.CONNECTING) || cardReaderUtil.getStatus().equals(CardReaderUtil.Status.CONNECTED)) {
                return;
            }

            holder.binding.pbConnecting.setVisibility(View.VISIBLE);
            listener.onClick(cardReader);
        });
    }

    @Override
    public int getItemCount() {
        return cardReaders.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        ItemReaderBinding binding;
        public ViewHolder(ItemReaderBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
        }
    }

    private int _getDeviceDrawable(CardReader.ConnectionType cT) {
        // The print icon is the fallback for any connection type other than BT, WIFI or TCP; WIFI
        // and TCP share the wifi icon.
        int id = R.drawable.ic_print_24;

        switch (cT) {
            case BT: id = R.drawable.ic_bluetooth_24; break;
            case WIFI:
            case TCP: id = R.drawable.ic_wifi_24; break;
        }

        return id;
    }
}
