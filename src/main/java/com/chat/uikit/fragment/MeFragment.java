/*
 * Builds a header with an avatar and a name, and a list below it. onResume fills them from
 * WKConfig and from the rows that modules return for the "personal_center" endpoint. The views are
 * created in onCreateView, so onResume depends on that having run first to find them non-null.
 */
package com.chat.uikit.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chat.base.config.WKConfig;
import com.chat.base.endpoint.EndpointManager;
import com.chat.base.endpoint.entity.PersonalInfoMenu;
import com.chat.base.entity.UserInfoEntity;
import com.chat.base.ui.components.AvatarView;
import com.chat.base.utils.AndroidUtilities;
import com.lorvevan.wukongim.entity.WKChannelType;

import java.util.List;

/** The "me" tab: the user, then the "personal_center" rows that modules register. */
public class MeFragment extends Fragment {
    /**
     * These hold views made in onCreateView so that onResume can refill them without searching the
     * tree.
     */
    private AvatarView avatarView;
    private TextView nameTv;
    private RecyclerView recyclerView;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(inflater.getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        LinearLayout header = new LinearLayout(inflater.getContext());
        // The same 16dp value pads the header and also sets the gap between the avatar and the
        // name (left padding of nameTv).
        int padding = AndroidUtilities.dp(16);
        header.setPadding(padding, padding, padding, padding);
        avatarView = new AvatarView(inflater.getContext());
        header.addView(avatarView, new LinearLayout.LayoutParams(AndroidUtilities.dp(56), AndroidUtilities.dp(56)));
        nameTv = new TextView(inflater.getContext());
        nameTv.setTextSize(18);
        nameTv.setPadding(padding, 0, 0, 0);
        header.addView(nameTv);
        root.addView(header);
        recyclerView = new RecyclerView(inflater.getContext());
        recyclerView.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        // A height of 0 with weight 1 lets the list take all the space left below the header.
        root.addView(recyclerView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        String uid = WKConfig.getInstance().getUid();
        UserInfoEntity info = WKConfig.getInstance().getUserInfo();
        avatarView.showAvatar(uid, WKChannelType.PERSONAL);
        // The uid is shown when the user info is null, or its name is null or empty.
        nameTv.setText(info != null && info.name != null && !info.name.isEmpty() ? info.name : uid);
        // Each resume invokes the endpoint again and builds a new adapter, so the rows match what
        // the modules return now.
        List<PersonalInfoMenu> menus = EndpointManager.getInstance().invokes("personal_center", getActivity());
        PersonalItemAdapter adapter = new PersonalItemAdapter(menus);
        adapter.setOnItemClickListener((a, view, position) -> {
            PersonalInfoMenu menu = adapter.getItem(position);
            // A row whose iPersonalInfoMenuClick is null does nothing when tapped.
            if (menu.iPersonalInfoMenuClick != null) menu.iPersonalInfoMenuClick.onClick();
        });
        recyclerView.setAdapter(adapter);
    }
}
