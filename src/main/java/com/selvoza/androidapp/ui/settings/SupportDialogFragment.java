package com.selvoza.androidapp.ui.settings;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.selvoza.androidapp.databinding.FragmentSupportDialogBinding;
import com.selvoza.androidapp.models.Event;
import com.selvoza.androidapp.models.User;
import com.selvoza.androidapp.providers.EventProvider;
import com.selvoza.androidapp.shared.Application;
import com.selvoza.androidapp.utils.TicketSyncerUtil;

/**
 * Support pane shown inside SettingsDialogFragment: the layout's contact lines, and what
 * support asks for (client, event, app and system). The login screen opens it with no user and no
 * event, so those rows are hidden until they exist.
 */
public class SupportDialogFragment extends Fragment {
    private FragmentSupportDialogBinding binding;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = FragmentSupportDialogBinding.inflate(inflater, container, false);

        User user = Application.getInstance().getUser_2();
        if (user != null) {
            binding.tvClientId.setText(user.instanceId);
            binding.tvClientUser.setText(user.username);
            binding.tvClientPermission.setText(String.valueOf(user.permissionLevel));
        } else {
            binding.llClientId.setVisibility(View.GONE);
            binding.llClientUser.setVisibility(View.GONE);
            binding.llClientPermission.setVisibility(View.GONE);
        }

        // EventProvider holds a blank event (id 0) until one is picked from the list.
        Event event = EventProvider.getInstance().getEvent();
        if (event.id != 0) {
            binding.tvEventId.setText(String.valueOf(event.id));
            binding.tvEventName.setText(event.eventName);
            binding.tvEventCardPlatform.setText(event.platform);
        } else {
            binding.llEventId.setVisibility(View.GONE);
            binding.llEventName.setVisibility(View.GONE);
            binding.llEventCardPlatform.setVisibility(View.GONE);
        }

        // The ticket syncer keeps the user it was built with, so it is not built here before login.
        boolean offline = user != null && TicketSyncerUtil.getInstance().isOffline();
        binding.tvAppMode.setText(offline ? "Offline" : "Online");
        binding.tvAppVersion.setText(String.format("%s (%s)", "4.9.0", 452));

        binding.tvSystemDevice.setText(String.format("%s %s", Build.MANUFACTURER, Build.MODEL));
        binding.tvSystemVersion.setText(String.format("Android %s (API %s)", Build.VERSION.RELEASE, Build.VERSION.SDK_INT));

        return binding.getRoot();
    }
}
