/*
 * Shows the home screen: a banner of games and, below it, the list of event settings. onCreateView
 * sets up both. A banner tap opens that game's store page. An edit in the list opens
 * MainActivity's setting dialog. A delete asks for confirmation first, then removes the setting
 * through PluginEventController. onResume reloads every setting from the controller into the
 * adapter; the delete path calls it too, so the list refreshes right after a removal.
 */
package tap.unclege.autoclick.autotap.fragment.eventlist;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import tap.unclege.autoclick.autotap.MainActivity;
import tap.unclege.autoclick.autotap.deeptown.R;
import tap.unclege.autoclick.autotap.event.EventRecordUtil.EventSetting;
import tap.unclege.autoclick.autotap.event.PluginEventController;
import tap.unclege.autoclick.autotap.widget.Banner;
import tap.unclege.autoclick.autotap.widget.Dialogs;

/**
 * The home screen's list: the game banner above the event settings. onResume re-reads the stored
 * settings, so MainActivity calls it to refresh the list.
 */
public class EventListFragment extends Fragment {
    /**
     * Created in onCreateView; onResume fills it, so it relies on the view being created first.
     */
    private EventListAdapter adapter;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_event_list, container, false);
        Banner banner = view.findViewById(R.id.banner);
        // The adapter reports the tapped banner's package name, which is used to open that app's
        // store page.
        banner.setAdapter(new BannerAdapter(getContext(), new BannerAdapter.ClickListener() {
            @Override
            public void onBannerClick(String packageName) {
                EventListHelper.openPlayStore(getContext(), packageName);
            }
        }));
        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new EventListAdapter(recyclerView);
        // Connects each row's edit and delete actions to this screen.
        adapter.setListener(new EventListAdapter.ActionListener() {
            @Override
            public void onEdit(EventSetting setting) {
                ((MainActivity) getActivity()).showEventDialog(setting);
            }

            @Override
            public void onDelete(final EventSetting setting) {
                // Nothing is deleted unless the user confirms with OK.
                new Dialogs.ConfirmBuilder(getContext())
                        .withMessage(R.string.message_confirm_delete)
                        .withPositiveButton(android.R.string.ok, new Dialogs.OnDialogButtonListener() {
                            @Override
                            public void onClick(int which) {
                                // The controller is reached through the application context.
                                PluginEventController.getInstance(getContext().getApplicationContext()).deleteEventSetting(setting);
                                // Calls onResume directly to re-read the settings and redraw the
                                // list without the deleted one.
                                onResume();
                            }
                        })
                        .create()
                        .show();
            }
        });
        recyclerView.setAdapter(adapter);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        List<EventSetting> settings = PluginEventController.getInstance(getContext().getApplicationContext()).getAllEventSettings();
        // A null result becomes an empty list, so the adapter always receives a list.
        adapter.setSettings(settings != null ? settings : new ArrayList<EventSetting>());
    }
}
