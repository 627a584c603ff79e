/*
 * Shows one search result list made of up to four sections: local profiles, phone contacts,
 * groups, and paged global results, each led by a header row. The update methods store a source
 * list and rebuild flat section copies that carry a null header slot at index 0. allItems joins
 * those copies, and global results follow it with an extra header slot counted by globalOffset.
 * getItemViewType and onBindViewHolder map an adapter position back to a section and an index from
 * these sizes. A scroll listener asks for the next global page and keeps the external headerView
 * naming the section at the top; setLoaded must be called after each page arrives so that another
 * page can be requested.
 */
package com.dalmemex.client.widget;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalmemex.R;
import com.dalmemex.client.app.MainApplication;
import com.dalmemex.client.controller.ProfileItem;
import com.dalmemex.client.emoji.view.EmojiSubscriberView;
import com.dalmemex.client.emoji.view.EmojiTextView;
import com.dalmemex.client.widget.view.ExtendedImageView;
import com.dalmemex.edge.response.SearchResponse;
import com.dalmemex.provider.util.GroupsUtils;
import com.dalmemex.util.CollectionUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

// View types: 0 header/empty, 2 local, 3 phone contact, 4 group, 5 global, 6 loading
public class SearchEveryoneAdapter extends RecyclerView.Adapter<SearchEveryoneAdapter.Holder> {

  private String tag = getClass().getSimpleName();
  private Context context;
  /**
   * External TextView pinned above the list; updateHeader sets its text, or hides it when the top
   * row belongs to no section.
   */
  private TextView headerView;
  private OnSearchEveryoneListener listener;
  /**
   * Set once a load-more request is sent and cleared only by setLoaded, so no second onLoadMore
   * fires until the page has arrived.
   */
  private AtomicBoolean loading;
  /**
   * Set by getItemCount when the first global item is non-null and reset by every update method;
   * when global results exist, the header slot at the end of allItems only counts as a header
   * while it is true.
   */
  private AtomicBoolean globalLoaded;
  private int lastVisiblePosition;
  private int itemCount;
  /**
   * 1 when the first global item is non-null, which reserves a header row before the global
   * results; otherwise 0, so global rows start right after allItems.
   */
  private int globalOffset = 0;
  /**
   * Rows left below the last visible one at which the next page is requested: with 40 rows,
   * reaching position 35 fires onLoadMore, since 40 <= 35 + 5.
   */
  private int loadMoreThreshold = 5;
  /**
   * Source lists as last handed to the update methods; getItemViewType and onBindViewHolder decide
   * which sections exist from these, not from the section copies.
   */
  private List<ProfileItem> localItems = new ArrayList<>();
  private List<FriendsAdapter.InviteeItem> phoneContacts = new ArrayList<>();
  private List<ProfileItem> groupItems = new ArrayList<>();
  /**
   * Concatenation of the non-empty section copies with their header slots included; global results
   * are kept apart from it.
   */
  private List<Object> allItems = new ArrayList<>();
  /**
   * Copies of the source lists with a null header placeholder at index 0, so index n holds the nth
   * item counting from 1, and size counts the header row too.
   */
  private List<ProfileItem> localSection = new ArrayList<>();
  private List<FriendsAdapter.InviteeItem> phoneSection = new ArrayList<>();
  private List<ProfileItem> groupSection = new ArrayList<>();
  /**
   * Global results kept as given; a null last element marks the loading row, and a non-null first
   * element means a header row is shown before them.
   */
  private List<SearchResponse.Data> globalItems = new ArrayList<>();
  /**
   * Sizes of the present sections in display order, header slot included; isSectionHeader sums
   * them to find where the next header falls.
   */
  private List<Integer> sectionSizes = new ArrayList<>();

  public SearchEveryoneAdapter(Context context,
                        RecyclerView rv,
                        TextView headerView) {
    this.context = context;
    this.headerView = headerView;
    this.loading = new AtomicBoolean(false);
    this.globalLoaded = new AtomicBoolean(false);

    // The cast requires the RecyclerView to already have a LinearLayoutManager before this adapter
    // is built.
    final LinearLayoutManager finalLayoutManager = (LinearLayoutManager) rv.getLayoutManager();
    rv.addOnScrollListener(new RecyclerView.OnScrollListener() {

      @Override
      public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        // Check scrolling just near the bottom
        if (dy > 0) {
          itemCount = finalLayoutManager.getItemCount();
          lastVisiblePosition = finalLayoutManager.findLastVisibleItemPosition();
          // Requests once when the remaining rows drop to the threshold; loading stays set until
          // setLoaded, even when no listener is registered.
          if (!loading.get() && itemCount <= (lastVisiblePosition + loadMoreThreshold)) {
            if (listener != null) {
              listener.onLoadMore();
            }
            loading.set(true);
          }
        }
        // Runs for scrolls in either direction so the pinned header follows the first fully
        // visible row; that position is -1 when no row is fully visible, which hides the header.
        int topRowVerticalPosition = finalLayoutManager.findFirstCompletelyVisibleItemPosition();
        updateHeader(topRowVerticalPosition);
      }

      @Override
      public void onScrollStateChanged(RecyclerView v, int scrollState) {
        // Any drag or fling closes the soft keyboard; only the switch to idle is skipped.
        if (scrollState == RecyclerView.SCROLL_STATE_IDLE) {
          return;
        }
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
      }
    });
  }

  /**
   * Looks up only the views of its own view type; the fields for other types stay null.
   */
  public class Holder extends RecyclerView.ViewHolder implements View.OnClickListener {

    RelativeLayout headerLayout;
    TextView headerText;
    ExtendedImageView icon;
    EmojiSubscriberView title;
    EmojiTextView subtitle;
    TextView name;
    TextView description;
    View inviteButton;
    View resendButton;
    ProgressBar loadingBar;

    public Holder(View itemView, int viewType) {
      super(itemView);
      switch (viewType) {
        case 0:
          headerLayout = itemView.findViewById(R.id.search_everyone_header_view);
          headerText = itemView.findViewById(R.id.header_text);
          break;
        case 2:
        case 4:
        case 5:
          title = itemView.findViewById(R.id.contact_title);
          subtitle = itemView.findViewById(R.id.contact_subtitle);
          icon = itemView.findViewById(R.id.subject_icon);
          // Rows of types 2, 4 and 5 and both invitee buttons all report through onClick, passing
          // the clicked view.
          itemView.setOnClickListener(this);
          break;
        case 3:
          name = itemView.findViewById(R.id.tv_name);
          description = itemView.findViewById(R.id.tv_description);
          inviteButton = itemView.findViewById(R.id.btn_invite);
          resendButton = itemView.findViewById(R.id.btn_resend);
          inviteButton.setOnClickListener(this);
          resendButton.setOnClickListener(this);
          break;
        case 6:
          loadingBar = itemView.findViewById(R.id.user_list_loading);
          break;
      }
    }

    @Override
    public void onClick(View view) {
      // Clicks on a holder without a current adapter position are ignored.
      if (listener != null) {
        int position = getAdapterPosition();
        if (position == RecyclerView.NO_POSITION) {
          return;
        }
        // The sizes include each header slot: with 2 local items and 3 contacts the listener gets
        // 3 and 4, and positions 0 to 6 index allItems directly.
        listener.onResultItemClick(view, position, allItems, localSection.size(), phoneSection.size(), groupSection.size());
      }
    }
  }

  /**
   * Callbacks for paging global results and for row or button clicks.
   */
  public interface OnSearchEveryoneListener {
    void onLoadMore();

    void onResultItemClick(View view, int position, List<Object> allItems, int localSize, int phoneSize, int groupSize);
  }

  /**
   * Types 2, 4 and 5 share one row layout; any other type throws, so getItemViewType must only
   * return 0, 2, 3, 4, 5 or 6.
   */
  @Override
  public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
    Holder holder;
    switch (viewType) {
      case 0:
        holder = new Holder(
          LayoutInflater.from(parent.getContext())
            .inflate(R.layout.list_header_search_everyone, parent, false),
          0);
        break;
      case 2:
      case 4:
      case 5:
        holder = new Holder(
          LayoutInflater.from(parent.getContext())
            .inflate(R.layout.list_item_youtubers_badge, parent, false), viewType);
        break;
      case 3:
        holder = new Holder(
          LayoutInflater.from(parent.getContext())
            .inflate(R.layout.list_item_invitee, parent, false), viewType);
        break;
      case 6:
        holder = new Holder(LayoutInflater.from(parent.getContext())
          .inflate(R.layout.list_item_loading, parent, false), 6);
        break;
      default:
        throw new IllegalArgumentException();
    }
    return holder;
  }

  @Override
  public void onBindViewHolder(Holder holder, int position) {
    // Emptiness is read from the source lists, as getItemViewType does.
    boolean isLocalEmpty = CollectionUtils.isEmpty(localItems);
    boolean isPhoneContactEmpty = CollectionUtils.isEmpty(phoneContacts);
    boolean isGroupEmpty = CollectionUtils.isEmpty(groupItems);

    switch (getItemViewType(position)) {
      case 0:
        // Only a header at the very top has no top padding; every later header gets 10dp above it.
        int padding = position == 0 ? 0 : ViewUtils.dpToPx(context, 10);
        int headerResource;
        // Picks the header text by comparing the position with cumulative section sizes: with a
        // local size of 3 (header plus 2) and a phone size of 4, position 0 is local, position 3
        // is phone, and position 7 falls through to the global header.
        if (!isLocalEmpty && position == 0) {
          headerResource = R.string.local_header;
        } else if (!isPhoneContactEmpty &&
          (position == 0 || !isLocalEmpty && position == localSection.size())) {
          headerResource = R.string.phone_contact_header;
        } else if (!isGroupEmpty &&
          (position == 0 ||
            !isLocalEmpty && isPhoneContactEmpty && position == localSection.size() ||
            isLocalEmpty && !isPhoneContactEmpty && position == phoneSection.size() ||
            (!isLocalEmpty && !isPhoneContactEmpty) &&
              position == localSection.size() + phoneSection.size())) {
          headerResource = R.string.group_header;
        } else {
          headerResource = R.string.global_header;
        }
        holder.headerLayout.setPadding(0, padding, 0, ViewUtils.dpToPx(context, 10));
        holder.headerText.setText(headerResource);
        break;
      case 2:
        bindLocalItem(holder, position);
        break;
      case 3:
        // Subtracting the local size lands on the phone copy's own index: position 4 with a local
        // size of 3 gives index 1, the first contact.
        bindPhoneContact(holder, !isLocalEmpty ? position - localSection.size() : position);
        break;
      case 4:
        // Removes the rows of whichever earlier sections exist to get the index inside
        // groupSection.
        int groupPosition = position;
        if (!isLocalEmpty && isPhoneContactEmpty) {
          groupPosition -= localSection.size();
        } else if (isLocalEmpty && !isPhoneContactEmpty) {
          groupPosition -= phoneSection.size();
        } else if (!isLocalEmpty && !isPhoneContactEmpty) {
          groupPosition -= localSection.size();
          groupPosition -= phoneSection.size();
        }
        bindGroupItem(holder, groupPosition);
        break;
      case 5:
        // The global index skips allItems and the global header slot: with allItems at 7 and an
        // offset of 1, position 8 maps to index 0.
        bindGlobalItem(holder, position - allItems.size() - globalOffset);
        break;
      default:
        break;
    }
  }

  /**
   * Counts allItems plus, when globals exist, every global element (including a trailing null
   * loading slot) and the header slot. It also sets globalLoaded, which getItemViewType reads, so
   * the global header is only typed as one after this has run following an update.
   */
  @Override
  public int getItemCount() {
    int defaultCount = 0;
    int size = 0;
    if (!CollectionUtils.isEmpty(allItems)) {
      size = allItems.size();
    }
    if (!CollectionUtils.isEmpty(globalItems)) {
      if (globalItems.get(0) != null) {
        globalLoaded.set(true);
      }
      size += globalItems.size() + globalOffset;
    }
    return defaultCount + size;
  }

  /**
   * Checks run in order: headers first, then local, phone, group, and finally global or loading
   * rows; a position that matches none of them stays type 0.
   */
  @Override
  public int getItemViewType(int position) {
    int type = 0;
    boolean isLocalEmpty = CollectionUtils.isEmpty(localItems);
    boolean isPhoneContactEmpty = CollectionUtils.isEmpty(phoneContacts);
    boolean isGroupEmpty = CollectionUtils.isEmpty(groupItems);
    boolean isGlobalEmpty = CollectionUtils.isEmpty(globalItems);
    // Counts include each section's header slot and are 0 for absent sections.
    int localCount = isLocalEmpty ? 0 : localSection.size();
    int contactCount = isPhoneContactEmpty ? 0 : phoneSection.size();
    int groupCount = isGroupEmpty ? 0 : groupSection.size();
    int globalCount = isGlobalEmpty ? 0 : globalItems.size();

    // Position 0 is a header when any section exists, or when only globals exist and have been
    // marked loaded; later headers are found by isSectionHeader.
    if (position == 0 && !CollectionUtils.isEmpty(allItems) ||
      (position == 0 && !isGlobalEmpty && globalLoaded.get()) ||
      isSectionHeader(position, 1) ||
      isSectionHeader(position, 2) ||
      isSectionHeader(position, 3)) {
      type = 0;
    } else if (position > 0 && !isLocalEmpty && position < localCount) {
      // On local list
      type = 2;
      // On phone contact
    } else if ((isLocalEmpty && position > 0 && position < contactCount) ||
                (!isLocalEmpty && !isPhoneContactEmpty) && (position > localCount && position < localCount + contactCount)) {
      type = 3;
      // On group item section
    } else if ((isLocalEmpty && isPhoneContactEmpty && !isGroupEmpty && position > 0 && position < groupCount) ||
                (!isLocalEmpty && isPhoneContactEmpty && !isGroupEmpty && (position > localCount && position < localCount + groupCount)) ||
                (isLocalEmpty && !isPhoneContactEmpty && !isGroupEmpty && (position > contactCount && position < contactCount + groupCount)) ||
                (!isLocalEmpty && !isPhoneContactEmpty && !isGroupEmpty &&
                  (position > contactCount && position < localCount + contactCount + groupCount))) {
      type = 4;
    } else if (!isGlobalEmpty) {
      // On global list; a trailing null item stands for the loading row
      boolean addProgressBar = globalItems.get(globalCount - 1) == null;
      // Only the last row, at allItems.size() + globalCount + globalOffset - 1, becomes the
      // loading row, and only when the last global element is null: allItems of 7, an offset of 1
      // and 11 globals ending in null make position 18 the loading row.
      type = position >= allItems.size()
        && position == allItems.size() + globalCount + globalOffset - 1 && addProgressBar ? 6 : 5;
    }
    return type;
  }

  /**
   * Must be called once a requested page has been delivered; until then the scroll listener sends
   * no further onLoadMore.
   */
  public void setLoaded() {
    loading.set(false);
  }

  /**
   * Maps the first fully visible position to its section using section-copy sizes that count
   * header slots, so positions 1 through localCount show the local title. Position 0 or below, and
   * any position past allCount + globalCount, hides the header.
   */
  private void updateHeader(int position) {
    int localCount = localSection.size();
    int contactCount = phoneSection.size();
    int groupCount = groupSection.size();
    int allCount = allItems.size();
    int globalCount = globalItems.size();
    if (localCount != 0 && position > 0 && position <= localCount) {
      showHeader(R.string.local_header, true);
    } else if (localCount == 0 && contactCount != 0 && position > 0 && position <= contactCount ||
                (localCount != 0 && contactCount != 0) && position > localCount && position <= localCount + contactCount) {
      showHeader(R.string.phone_contact_header, true);
    } else if (localCount == 0 && contactCount == 0 && groupCount != 0 && position > 0 && position <= groupCount ||
      (localCount != 0 && contactCount == 0 && groupCount != 0) && (position > localCount && position <= localCount + groupCount) ||
      (localCount == 0 && contactCount != 0 && groupCount != 0) && (position > contactCount && position <= contactCount + groupCount) ||
      (localCount != 0 && contactCount != 0 && groupCount != 0) && (position > contactCount && position <= localCount + contactCount + groupCount)) {
      showHeader(R.string.group_header, true);
    } else if (allCount == 0 && globalCount != 0 && position > 0 && position <= globalCount ||
      (allCount != 0 && globalCount != 0) && (position > allCount && position <= allCount + globalCount)) {
      showHeader(R.string.global_header, true);
    } else {
      showHeader(R.string.empty, false);
    }
  }

  private void showHeader(int textResId, boolean isVisible) {
    headerView.setText(textResId);
    headerView.setVisibility(isVisible ? View.VISIBLE : View.GONE);
  }

  /**
   * The position is an index into localSection, where 0 is the header slot; it equals the adapter
   * position because the local section comes first.
   */
  private void bindLocalItem(Holder holder, int position) {
    ProfileItem item = localSection.get(position);
    // Broadcast users get the badge at the end of the title; 0 clears any badge left from a
    // recycled row.
    int badgeRes = item.isBroadcastUser() ? R.drawable.bg_youtube_badge : 0;

    holder.icon.load(item.getThumbnailUrl());
    holder.title.setText(item.getProfileName());
    holder.title.setCompoundDrawablesWithIntrinsicBounds(0, 0, badgeRes, 0);
    holder.subtitle.setText(item.getProfileStatus());
    holder.subtitle.setTextColor(ContextCompat.getColor(context, R.color.manatee));
    // The subtitle is limited to one line, ellipsized at the end.
    holder.subtitle.setMaxLines(1);
    holder.subtitle.setLines(1);
    holder.subtitle.setEllipsize(TextUtils.TruncateAt.END);
  }

  private void bindPhoneContact(Holder holder, int position) {
    FriendsAdapter.InviteeItem item = phoneSection.get(position);

    holder.name.setText(item.name);
    holder.description.setText(item.phoneNumber);
    holder.inviteButton.setVisibility(item.inviteVisibility);
    holder.resendButton.setVisibility(item.resendVisibility);
  }

  private void bindGroupItem(Holder holder, int position) {
    // Reads the configured username on each bind and passes it, with the chat id, to build the
    // members subtitle.
    String myDalmemexId = MainApplication.getInstance().getConfig().username;
    ProfileItem item = groupSection.get(position);

    holder.icon.load(item.getThumbnailUrl());
    holder.title.setText(item.getProfileName());
    holder.subtitle.setText(GroupsUtils.getMembersString(context, myDalmemexId, item.chatId));
    holder.subtitle.setTextColor(ContextCompat.getColor(context, R.color.manatee));
    holder.subtitle.setMaxLines(1);
    holder.subtitle.setLines(1);
    holder.subtitle.setEllipsize(TextUtils.TruncateAt.END);
  }

  private void bindGlobalItem(Holder holder, int position) {
    // Returns early for indexes from rows before the global section and for the null loading slot.
    if (position < 0) {
      return;
    }

    SearchResponse.Data profile = globalItems.get(position);
    if (profile == null) {
      return;
    }
    // Special users show the channel label in the primary colour with the badge; others show their
    // status message in the muted colour.
    boolean isYouTuber = profile.isSpecialUser();
    int res = isYouTuber ? R.drawable.bg_youtube_badge : 0;
    String subtitle = isYouTuber ? context.getString(R.string.contact_info_channel) : profile.getStatusMessage();
    int statusColor = isYouTuber ? R.color.primary : R.color.manatee;

    holder.icon.load(profile.getThumbnailUrl());
    holder.title.setText(profile.getDisplayName());
    holder.title.setCompoundDrawablesWithIntrinsicBounds(0, 0, res, 0);
    holder.subtitle.setText(subtitle);
    holder.subtitle.setTextColor(ContextCompat.getColor(context, statusColor));
    holder.subtitle.setMaxLines(1);
    holder.subtitle.setLines(1);
    holder.subtitle.setEllipsize(TextUtils.TruncateAt.END);
  }

  private void updateGlobalOffset() {
    // Recomputed only when the global list is replaced.
    globalOffset = (!CollectionUtils.isEmpty(globalItems) && globalItems.get(0) != null) ? 1 : 0;
  }

  /**
   * Clearing first matters: a section whose source became empty is not reassigned, so without the
   * clear its old rows would remain. Each present section gets a fresh copy with a null header
   * slot, and its size is recorded in order, so sectionSizes indexes shift when an earlier section
   * is absent. For example, no local items, 3 contacts and 2 groups give sectionSizes [4, 3] and
   * an allItems of 7.
   */
  private void rebuildItems() {
    if (allItems != null) {
      allItems.clear();
    }
    if (sectionSizes != null) {
      sectionSizes.clear();
    }
    if (localSection != null) {
      localSection.clear();
    }
    if (phoneSection != null) {
      phoneSection.clear();
    }
    if (groupSection != null) {
      groupSection.clear();
    }

    if (!CollectionUtils.isEmpty(localItems)) {
      localSection = new ArrayList<>(localItems);
      localSection.add(0, null);
      sectionSizes.add(localSection.size());
    }

    if (!CollectionUtils.isEmpty(phoneContacts)) {
      phoneSection = new ArrayList<>(phoneContacts);
      phoneSection.add(0, null);
      sectionSizes.add(phoneSection.size());
    }

    if (!CollectionUtils.isEmpty(groupItems)) {
      groupSection = new ArrayList<>(groupItems);
      groupSection.add(0, null);
      sectionSizes.add(groupSection.size());
    }

    if (!CollectionUtils.isEmpty(localSection)) {
      allItems.addAll(localSection);
    }

    if (!CollectionUtils.isEmpty(phoneSection)) {
      allItems.addAll(phoneSection);
    }

    if (!CollectionUtils.isEmpty(groupSection)) {
      allItems.addAll(groupSection);
    }
  }

  /**
   * sectionId 1 tests the end of the first present section, 2 the end of the first two, and any
   * other id the end of allItems. A boundary equal to allItems.size() while global results exist
   * is the global header, and it only counts once globalLoaded is set: sizes [3, 4] make 3 a
   * header at once, but 7 only after loading.
   */
  private boolean isSectionHeader(int position, int sectionId) {
    boolean isHeader = false;
    if (sectionId == 1 && sectionSizes.size() > 0) {
      isHeader = sectionSizes.get(0) == position;
      if  (!(sectionSizes.size() > 1 && sectionSizes.get(1) != null) &&
        (position == allItems.size() && !CollectionUtils.isEmpty(globalItems))) {
        isHeader = isHeader && globalLoaded.get();
      }
    } else if (sectionId == 2 && sectionSizes.size() > 1) {
      int offset = sectionSizes.get(0);
      isHeader = (offset + sectionSizes.get(1) == position);
      if (position == allItems.size() && !CollectionUtils.isEmpty(globalItems)) {
        isHeader = isHeader && globalLoaded.get();
      }
    } else {
      isHeader = allItems.size() == position;
      if (position == allItems.size() && !CollectionUtils.isEmpty(globalItems)) {
        isHeader = isHeader && globalLoaded.get();
      }
    }
    return isHeader;
  }

  /**
   * An empty query leaves the shown contacts unchanged and returns false. Otherwise a contact
   * stays when its lowercased name contains the whole lowercased query and, for a query with
   * spaces, also each space-separated word: "red car" keeps "Red Car Wash" but drops "Car Red".
   * The matches replace the phone section through updatePhoneContactList.
   */
  private boolean filterPhoneContacts(List<FriendsAdapter.InviteeItem> data, CharSequence charSequence) {
    if (!charSequence.toString().isEmpty()) {
      List<FriendsAdapter.InviteeItem> tempList = new ArrayList<>();
      for ( FriendsAdapter.InviteeItem contact : data) {
        if (contact.name.toLowerCase().contains(charSequence.toString().toLowerCase())) {

          String keyword = charSequence.toString();
          String name = contact.name.toLowerCase();
          if (keyword.contains(" ")) {
            String[] tokens = keyword.split(" ");
            ArrayList<Boolean> flags = new ArrayList<>(tokens.length);
            for (String token : tokens) {
              flags.add(name.contains(token.toLowerCase()));
            }
            if (!flags.contains(false)) {
              tempList.add(contact);
            }
          } else {
            if (name.contains(keyword.toLowerCase())) {
              tempList.add(contact);
            }
          }
        }
      }
      updatePhoneContactList(tempList);
      return true;
    }
    return false;
  }

  /**
   * Each update replaces its source, clears globalLoaded and rebuilds every section before a full
   * refresh; the list is stored as given, and rebuildItems copies it into the section list.
   */
  public void updateLocalDataList(List<ProfileItem> items) {
    localItems = items;
    globalLoaded.set(false);
    rebuildItems();
    notifyDataSetChanged();
  }

  public void updatePhoneContactList(List<FriendsAdapter.InviteeItem> items) {
    phoneContacts = items;
    globalLoaded.set(false);
    rebuildItems();
    notifyDataSetChanged();
  }

  public void updateGroupList(List<ProfileItem> items) {
    groupItems = items;
    globalLoaded.set(false);
    rebuildItems();
    notifyDataSetChanged();
  }

  /**
   * Replaces the global results without rebuilding the other sections; globalOffset is recomputed
   * before the refresh so that the item count includes the header slot.
   */
  public void updateGlobalDataList(List<SearchResponse.Data> items) {
    globalItems = items;
    updateGlobalOffset();
    globalLoaded.set(false);
    notifyDataSetChanged();
  }

  /**
   * Returns the filtered list now held by the adapter, or a fresh empty list for an empty query,
   * in which case the adapter's contacts stay as they were.
   */
  public List<FriendsAdapter.InviteeItem> setPhoneContactList(List<FriendsAdapter.InviteeItem> data, CharSequence charse) {
    return filterPhoneContacts(data, charse) ? phoneContacts : new ArrayList<FriendsAdapter.InviteeItem>();
  }

  public void setOnResultItemClickListener(OnSearchEveryoneListener l) {
    listener = l;
  }
}
