/*
 * Turns event settings, large recommendations and loaded native ads into one flat list of typed
 * rows and serves them to a RecyclerView. Each setter copies its input, calls rebuildItems to lay
 * the rows out again in a fixed order, and then calls notifyDataSetChanged; the RecyclerView
 * callbacks read each row's type and data by position. The selected setting and the open action
 * sheet are kept in fields, so every bind, recycled holders included, shows them again. Clicking
 * an event row activates its setting through PluginEventController, and edit and delete go to the
 * registered ActionListener.
 */
package tap.unclege.autoclick.autotap.fragment.eventlist;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import tap.unclege.autoclick.autotap.GuideActivity;
import tap.unclege.autoclick.autotap.ads.AdsManager.NativePlacement;
import tap.unclege.autoclick.autotap.ads.NativeAd;
import tap.unclege.autoclick.autotap.deeptown.R;
import tap.unclege.autoclick.autotap.event.EventRecordUtil.EventSetting;
import tap.unclege.autoclick.autotap.event.PluginEventController;
import tap.unclege.autoclick.autotap.util.iab.IabHelper;

public class EventListAdapter extends RecyclerView.Adapter {
    /**
     * Used to reach the holders of other rows, so the previously open sheet or previous selection
     * can be updated in place.
     */
    private final RecyclerView recyclerView;
    private final Context context;
    /**
     * May be null; edit and delete clicks are dropped until setListener is called.
     */
    private ActionListener listener;
    /**
     * Adapter-owned copy filled by setSettings; its order is the order of the event rows.
     */
    private List<EventSetting> settings = new ArrayList<>();
    private List<RecommendItem> recommendations = new ArrayList<>();
    private List<RecommendLItem> largeRecommendations = new ArrayList<>();
    /**
     * Adapter position of the row whose action sheet is open, or -1 when no sheet is open; at most
     * one sheet is kept open at a time. setSettings closes it, as the rows may have moved.
     */
    private int expandedPosition = -1;

    /**
     * The setting drawn as selected, compared by equals on each bind. When it is null, setSettings
     * picks the default setting; when the list changes, setSettings swaps in the new instance, or
     * null.
     */
    private EventSetting selectedSetting = null;
    /**
     * Flat row list whose index is the adapter position. rebuildItems replaces it as a whole, and
     * the caller must then notify the RecyclerView.
     */
    private List<AdapterItem> items = new ArrayList<>();

    private final int normalTextColor;
    private final int headerTextColor;
    private final String infinitySymbol;
    /**
     * Loaded ad per placement; bindNativeAd shows an ad only when its placement has an entry here.
     */
    private HashMap<NativePlacement, NativeAd> nativeAds = new HashMap<>();
    /**
     * Ad rows keyed by a running count of recommendation rows: the entry at k goes right after the
     * k-th recommendation row.
     */
    private SparseArray<AdapterItem> adsByPosition = new SparseArray<>();
    /**
     * An ad row from adsByPosition is added to the list only when its placement is a key here.
     */
    private HashMap<NativePlacement, AdapterItem> adItemsByKey = new HashMap<>();
    private final int[] colors;

    @Override
    public int getItemViewType(int position) {
        // A position outside items falls back to TYPE_EMPTY instead of throwing.
        int type = ItemType.TYPE_EMPTY;
        try {
            type = items.get(position).type;
        } catch (Exception ignored) {
        }
        return type;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((BaseViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                      int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    /**
     * The text colors and the infinity symbol are resolved once here from the RecyclerView's
     * context and reused by every bind.
     */
    public EventListAdapter(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        this.context = this.recyclerView.getContext();
        normalTextColor = ContextCompat.getColor(context, R.color.eventListTextNormal);
        headerTextColor = ContextCompat.getColor(context, R.color.eventListTextHeaderColor);
        infinitySymbol = context.getString(R.string.infinity_symbol);
        colors = new int[]{ContextCompat.getColor(context, R.color.bakblack), ContextCompat.getColor(context, R.color.white)};
        init();
    }

    /**
     * Each row type has its own layout and holder class; the header reuses ItemViewHolder with a
     * header layout. Medium and large ads share NativeAdViewHolder but keep separate types, so
     * RecyclerView never recycles one ad layout for the other. A type id not listed here yields
     * null.
     */
    public BaseViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        BaseViewHolder viewHolder = null;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        switch (viewType) {
            case ItemType.TYPE_HEADER:
                viewHolder = new ItemViewHolder(inflater.inflate(
                        R.layout.layout_event_list_header, parent, false));
                break;
            case ItemType.TYPE_FOOT:
                viewHolder = new ItemFootViewHolder(inflater.inflate(R
                        .layout.layout_event_list_footer, parent, false));
                break;
            case ItemType.TYPE_ITEM:
                viewHolder = new ItemViewHolder(inflater.inflate(R
                        .layout.layout_event_list_item, parent, false));
                break;
            case ItemType.TYPE_EMPTY:
                viewHolder = new EmptyViewHolder(inflater.inflate(R.layout.layout_event_empty, parent, false));
                break;
            case ItemType.TYPE_RECOMMEND_SECTION:
                viewHolder = new SectionHeaderViewHolder(inflater.inflate(R.layout.layout_section_header, parent,
                        false));
                break;
            case ItemType.TYPE_RECOMMEND:
                viewHolder = new RecommendViewHolder(inflater.inflate(R.layout.layout_recommend_app, parent,
                        false));
                break;
            case ItemType.TYPE_NATIVE_AD_M:
                viewHolder = new NativeAdViewHolder(inflater.inflate(R.layout.event_ad_m, parent, false));
                break;
            case ItemType.TYPE_NATIVE_AD_L:
                viewHolder = new NativeAdViewHolder(inflater.inflate(R.layout.event_ad_l, parent, false));
                break;
            case ItemType.TYPE_RECOMMEND_L:
                viewHolder = new RecommendLViewHolder(inflater.inflate(R.layout.layout_recommend_app_l, parent,
                        false));
                break;
        }
        return viewHolder;
    }

    /**
     * Dispatches on the same type id used to create the holder, so each cast below matches the
     * holder class built in createItemViewHolder.
     */
    public void bindViewHolder(BaseViewHolder holder, final int position) {
        switch (getItemViewType(position)) {
            case ItemType.TYPE_HEADER:
                bindHeader((ItemViewHolder) holder);
                break;
            case ItemType.TYPE_FOOT:
                bindFooter((ItemFootViewHolder) holder);
                break;
            case ItemType.TYPE_ITEM:
                bindEventItem((ItemViewHolder) holder, position);
                break;
            case ItemType.TYPE_EMPTY:
                bindEmpty((EmptyViewHolder) holder);
                break;
            case ItemType.TYPE_RECOMMEND_SECTION:
                bindSectionHeader((SectionHeaderViewHolder) holder);
                break;
            case ItemType.TYPE_RECOMMEND:
                bindRecommend((RecommendViewHolder) holder, position);
                break;
            case ItemType.TYPE_RECOMMEND_L:
                bindRecommendLarge((RecommendLViewHolder) holder, position);
                break;
            case ItemType.TYPE_NATIVE_AD_M:
            case ItemType.TYPE_NATIVE_AD_L:
                bindNativeAd((NativeAdViewHolder) holder, position);
                break;
        }
    }

    /**
     * The header draws column titles in the same EventListItem as event rows, so the indicator,
     * action button and sheet are hidden and the view is disabled to keep it from acting like a
     * row.
     */
    private void bindHeader(ItemViewHolder holder) {
        holder.eventListItem.setIndicatorVisible(false);
        holder.eventListItem.setActionButtonVisible(false);
        holder.eventListItem.setActionSheetVisible(false);
        holder.eventListItem.setTitleText(R.string.label_header_event);
        holder.eventListItem.setSpeedText(R.string.label_header_speed);
        holder.eventListItem.setRepeatText(R.string.label_header_repeat);
        holder.eventListItem.setTextColor(headerTextColor);
        holder.eventListItem.setEnabled(false);
        holder.eventListItem.setColors(ContextCompat.getColor(context, R.color.bakblack), ContextCompat.getColor(context, R.color.bakblack));
    }

    /**
     * Nothing to fill; the footer shows only what its layout holds.
     */
    private void bindFooter(ItemFootViewHolder holder) {
    }


    /**
     * Fills one event row and wires its listeners. The position is captured in the listeners; it
     * stays correct because every change to items is followed by notifyDataSetChanged and a fresh
     * bind.
     */
    private void bindEventItem(final ItemViewHolder holder, final int position) {
        final EventSetting setting = (EventSetting) items.get(position).data;
        final Context itemContext = holder.itemView.getContext();
        holder.eventListItem.setIndicatorVisible(true);
        holder.eventListItem.setActionButtonVisible(true);
        holder.eventListItem.setTitleText(setting.mProfileName);
        holder.eventListItem.setSpeedText(itemContext.getString(R.string.label_speed_format, setting.mForwardSpeed));
        // A repeat count of 0 shows the infinity symbol; a count of 5 shows "5".
        if (setting.mRepeatTimes == 0) {
            holder.eventListItem.setRepeatText(infinitySymbol);
        } else {
            holder.eventListItem.setRepeatText(Integer.toString(setting.mRepeatTimes));
        }
        holder.eventListItem.setTextColor(normalTextColor);
        holder.eventListItem.setEnabled(true);
        holder.eventListItem.setColors(ContextCompat.getColor(context, R.color.white), ContextCompat.getColor(context, R.color.white));
        // Keeps at most one action sheet open across all rows.
        holder.eventListItem.setActionSheetStateChangeListener(new EventListItem.ActionSheetListener() {
            @Override
            public void onActionSheetChanged(boolean visible) {
                if (visible) {
                    // Example: row 2 is open and row 4 opens. expandedPosition becomes 4, and row
                    // 2's sheet is hidden if its holder is on screen; otherwise row 2's next bind
                    // closes it, because expandedPosition no longer equals 2.
                    int lastExpanded = expandedPosition;
                    expandedPosition = position;
                    if (lastExpanded >= 0) {
                        //hide action sheet of last expanded item
                        ItemViewHolder lastHolder = (ItemViewHolder) recyclerView.findViewHolderForAdapterPosition
                                (lastExpanded);
                        if (lastHolder != null) {
                            lastHolder.eventListItem.hideActionSheet();
                        }
                    }
                } else if (expandedPosition == position) {
                    expandedPosition = -1;
                }
            }
        });
        holder.eventListItem.setActionButtonListener(new EventListItem.ActionListener() {
            @Override
            public void onEdit() {
                if (listener != null) {
                    listener.onEdit(setting);
                }
            }

            @Override
            public void onDelete() {
                if (listener != null) {
                    listener.onDelete(setting);
                }
            }
        });
        // Restores the sheet state on every bind, which also closes sheets on recycled holders.
        boolean isExpand = expandedPosition == position;
        holder.eventListItem.setActionSheetVisible(isExpand);
        // Clicking a row makes its setting the selected one and then activates it.
        holder.eventListItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventSetting lastSetting = selectedSetting;
                selectedSetting = setting;
                holder.eventListItem.setSelected(true);
                //update last selected state display
                if (lastSetting != null) {
                    int lastIndex = settings.indexOf(lastSetting);
                    ItemViewHolder lastHolder = (ItemViewHolder) recyclerView.findViewHolderForAdapterPosition
                            (lastIndex);
                    if (lastHolder != null) {
                        lastHolder.eventListItem.setSelected(false);
                    }
                }
                // Rebinding all rows redraws the selection from selectedSetting, whatever the
                // in-place updates above reached.
                notifyDataSetChanged();
                PluginEventController.getInstance(context).activateSetting(selectedSetting);
            }
        });
        // Derived on every bind, so a recycled holder never keeps another row's selection.
        holder.eventListItem.setSelected(setting.equals(selectedSetting));
    }

    /**
     * Shown instead of the header when there are no settings; the guide button opens
     * GuideActivity.
     */
    private void bindEmpty(EmptyViewHolder holder) {
        final String gameName = context.getString(R.string.game_name);
        holder.description.setText(context.getString(R.string.game_description, gameName));
        holder.icon.setImageResource(R.drawable.game_app);
        holder.guide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GuideActivity.start(context);
            }
        });
    }

    private void bindSectionHeader(SectionHeaderViewHolder holder) {
        holder.title.setText(R.string.label_section_recommend);
    }

    /**
     * The add button shows the pressed icon once EventListHelper reports the package as added.
     * Both the button and the whole row call EventListHelper.add with the same arguments.
     */
    private void bindRecommend(RecommendViewHolder holder, int position) {
        final RecommendItem recommend = (RecommendItem) items.get(position).data;
        boolean isAdded = EventListHelper.isAdded(context, recommend.packageName);
        holder.title.setText(recommend.title);
        holder.description.setText(recommend.description);
        holder.icon.setImageResource(recommend.iconRes);
        holder.add.setImageResource(isAdded ? R.drawable.icon_mainbutton_pressed : R.drawable.icon_recommend_add);
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventListHelper.add(context, recommend.packageName, false);
            }
        };
        holder.add.setOnClickListener(onClickListener);
        holder.itemView.setOnClickListener(onClickListener);
    }

    /**
     * Works like bindRecommend for the large row, which shows an image instead of an icon and
     * description; refreshRecommendation rebinds it so the add icon can change.
     */
    private void bindRecommendLarge(RecommendLViewHolder holder, int position) {
        final RecommendLItem recommend = (RecommendLItem) items.get(position).data;
        boolean isAdded = EventListHelper.isAdded(context, recommend.packageName);
        holder.title.setText(recommend.title);
        holder.image.setImageResource(recommend.imageRes);
        holder.add.setImageResource(isAdded ? R.drawable.icon_mainbutton_pressed : R.drawable.icon_recommend_add);
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventListHelper.add(context, recommend.packageName, false);
            }
        };
        holder.add.setOnClickListener(onClickListener);
        holder.itemView.setOnClickListener(onClickListener);
    }

    /**
     * Only rows whose data is a NativePlacement with a loaded ad get content; otherwise the frame
     * is left as it is.
     */
    private void bindNativeAd(NativeAdViewHolder holder, int position) {
        AdapterItem item = items.get(position);
        if (item.data instanceof NativePlacement) {
            NativePlacement placement = (NativePlacement) item.data;
            if (nativeAds.containsKey(placement)) {
                NativeAd nativeAd = nativeAds.get(placement);
                View adView = nativeAd.getAdView();
                if (adView != null) {
                    // A view can have only one parent, so the ad is detached from whatever frame
                    // held it before, such as a holder bound earlier, before it is added here.
                    if (adView.getParent() != null && adView.getParent() instanceof ViewGroup) {
                        ViewGroup parent = (ViewGroup) adView.getParent();
                        parent.removeView(adView);
                    }
                    holder.adFrame.addView(adView);
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Replaces the event list and keeps the selection in step with it.
     */
    public void setSettings(List<EventSetting> settings) {
        this.settings.clear();
        this.settings.addAll(settings);
        // Rows may have moved, so no sheet stays open.
        expandedPosition = -1;
        //check select setting
        if (selectedSetting == null) {
            if (!this.settings.isEmpty()) {
                for (EventSetting setting : this.settings) {
                    if (setting.mIsDefault) {
                        //found default profile, select it
                        selectedSetting = setting;
                        break;
                    }
                }
            }
        } else {
            //update selected setting
            int index = this.settings.indexOf(selectedSetting);
            if (index >= 0) {
                selectedSetting = this.settings.get(index);
            } else {
                selectedSetting = null;
            }
        }
        rebuildItems();
        notifyDataSetChanged();
    }

    /**
     * Copies the large recommendations, which rebuildItems places after the small ones.
     */
    public void setLargeRecommendations(List<RecommendLItem> items) {
        this.largeRecommendations.clear();
        this.largeRecommendations.addAll(items);
        rebuildItems();
        notifyDataSetChanged();
    }

    private void init() {
    }

    /**
     * Builds rows in this order: the empty row or the header, one row per setting, the footer,
     * then the recommendation section. For example, two settings, no premium and one large
     * recommendation with no ads give HEADER, ITEM, ITEM, FOOT, RECOMMEND_SECTION, RECOMMEND_L.
     * Rows go into a new list that replaces items only at the end.
     */
    private void rebuildItems() {
        int recommendPosition = 0;
        List<AdapterItem> items = new ArrayList<>();
        boolean purchased = IabHelper.getInstance(context).isPremium();
        AdapterItem adapterItem;
        if (settings.isEmpty()) {
            items.add(new AdapterItem(ItemType.TYPE_EMPTY, null));
        } else {
            items.add(new AdapterItem(ItemType.TYPE_HEADER, null));
        }
        for (EventSetting setting : settings) {
            adapterItem = new AdapterItem(ItemType.TYPE_ITEM, setting);
            items.add(adapterItem);
        }

        // The footer needs at least one setting and isPremium returning false.
        if (!settings.isEmpty() && !purchased) {
            adapterItem = new AdapterItem(ItemType.TYPE_FOOT, null);
            items.add(adapterItem);
        }

        // Both tests compare two different fixed strings, so this block always runs.
        if (!"tap.example.autoclick.deeptown".equals("tap.example.autoclick.clashofclans") &&
                !"tap.example.autoclick.deeptown".equals("tap.example.autoclick.clashoflords")) {
            adapterItem = new AdapterItem(ItemType.TYPE_RECOMMEND_SECTION, null);
            items.add(adapterItem);
            for (RecommendItem recommend : recommendations) {
                adapterItem = new AdapterItem(ItemType.TYPE_RECOMMEND, recommend);
                items.add(adapterItem);
                // The count carries on through the large list below, so ad slots number all
                // recommendation rows together. With one small and two large recommendations, the
                // slot at 2 follows the first large row.
                recommendPosition++;
                // insert a loaded native ad after the recommendation at this position
                adapterItem = adsByPosition.get(recommendPosition);
                if (adapterItem != null) {
                    if (adItemsByKey.containsKey(adapterItem.data)) {
                        items.add(adapterItem);
                    }
                }
            }
            for (RecommendLItem recommend : largeRecommendations) {
                adapterItem = new AdapterItem(ItemType.TYPE_RECOMMEND_L, recommend);
                items.add(adapterItem);
                recommendPosition++;
                adapterItem = adsByPosition.get(recommendPosition);
                if (adapterItem != null) {
                    if (adItemsByKey.containsKey(adapterItem.data)) {
                        items.add(adapterItem);
                    }
                }
            }
        }

        this.items = items;
    }

    public void setListener(ActionListener listener) {
        this.listener = listener;
    }

    /**
     * Called with the setting of the row whose edit or delete action was used.
     */
    interface ActionListener {
        void onEdit(EventSetting setting);

        void onDelete(EventSetting setting);
    }

    /**
     * These are the view type ids; their order in this list does not follow their numbers.
     * TYPE_EMPTY is also the fallback in getItemViewType.
     */
    static class ItemType {
        final static int TYPE_HEADER = 0;
        final static int TYPE_ITEM = 1;
        final static int TYPE_EMPTY = 2;
        final static int TYPE_RECOMMEND_SECTION = 3;
        final static int TYPE_RECOMMEND = 4;
        final static int TYPE_NATIVE_AD_M = 5;
        final static int TYPE_NATIVE_AD_L = 6;
        final static int TYPE_RECOMMEND_L = 8;
        final static int TYPE_FOOT = 7;
    }

    /**
     * Serves both header and event rows, so both layouts need an EventListItem with id listItem.
     */
    class ItemViewHolder extends BaseViewHolder {
        @BindView(R.id.listItem)
        EventListItem eventListItem;

        public ItemViewHolder(View view) {
            super(view);
            ButterKnife.bind(this, view);
        }
    }

    class ItemFootViewHolder extends BaseViewHolder {
        @BindView(R.id.addNewEvent)
        ImageView addNewEvent;

        public ItemFootViewHolder(View view) {
            super(view);
            ButterKnife.bind(this, view);
        }
    }

    /**
     * Common supertype that lets createItemViewHolder and bindViewHolder handle every row kind.
     */
    class BaseViewHolder extends RecyclerView.ViewHolder {

        public BaseViewHolder(View view) {
            super(view);
        }
    }

    class EmptyViewHolder extends BaseViewHolder {
        @BindView(R.id.icon)
        ImageView icon;
        @BindView(R.id.description)
        TextView description;
        @BindView(R.id.guide)
        ImageView guide;

        public EmptyViewHolder(View view) {
            super(view);
            ButterKnife.bind(this, view);
        }
    }

    class SectionHeaderViewHolder extends BaseViewHolder {
        @BindView(R.id.title)
        TextView title;

        public SectionHeaderViewHolder(View view) {
            super(view);
            ButterKnife.bind(this, view);
        }
    }

    class RecommendViewHolder extends BaseViewHolder {
        @BindView(R.id.title)
        TextView title;
        @BindView(R.id.description)
        TextView description;
        @BindView(R.id.icon)
        ImageView icon;
        @BindView(R.id.add)
        ImageButton add;

        public RecommendViewHolder(View view) {
            super(view);
            ButterKnife.bind(this, view);
        }
    }

    class RecommendLViewHolder extends BaseViewHolder {
        @BindView(R.id.title)
        TextView title;
        @BindView(R.id.add)
        ImageButton add;
        @BindView(R.id.image)
        ImageView image;

        public RecommendLViewHolder(View view) {
            super(view);
            ButterKnife.bind(this, view);
        }
    }

    class NativeAdViewHolder extends BaseViewHolder {
        @BindView(R.id.ad_frame)
        FrameLayout adFrame;

        public NativeAdViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }
    }

    /**
     * One row: its type id and the object it shows, which is null for header, footer, empty and
     * section rows.
     */
    private class AdapterItem {
        Object data;
        int type;

        AdapterItem(int type, Object data) {
            this.type = type;
            this.data = data;
        }

        @Override
        public boolean equals(Object o) {
            boolean equal = false;
            if (o instanceof AdapterItem) {
                AdapterItem otherItem = (AdapterItem) o;
                // Data is compared by identity, so indexOf only finds a row built around the very
                // same object. rebuildItems wraps the instances held in the adapter's own lists,
                // and refreshRecommendation relies on that.
                equal = (type == otherItem.type && data == otherItem.data);
            }
            return equal;
        }

        @Override
        public String toString() {
            // A large recommendation row prints as Item[8_...], with the data's own toString after
            // the underscore.
            return String.format("Item[%d_%s]", type, data);
        }
    }

    /**
     * Rebinds only the large recommendation row for the given package, for example after that
     * package was added, so its button icon changes.
     */
    public void refreshRecommendation(String packageName) {
        int index = -1;
        RecommendLItem recommend;
        for (int i = 0; i < largeRecommendations.size(); i++) {
            recommend = largeRecommendations.get(i);
            // TextUtils.equals treats two nulls as equal; the first match wins.
            if (TextUtils.equals(recommend.packageName, packageName)) {
                index = i;
                break;
            }
        }
        if (index >= 0) {
            int position = items.indexOf(new AdapterItem(ItemType.TYPE_RECOMMEND_L, largeRecommendations.get(index)));
            // Nothing happens when no large recommendation has this package or its row is not in
            // items.
            if (position >= 0) {
                notifyItemChanged(position);
            }
        }
    }
}
