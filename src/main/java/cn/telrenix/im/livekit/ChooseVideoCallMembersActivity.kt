/*
 * Reads the call parameters from the intent JSON and loads the channel's members from the local
 * member table. It leaves out the excluded UIDs and the current user, then lists the rest as
 * checkable rows. Row taps add or remove UIDs in an ordered selection capped by maxSelectCount.
 * The right button hands that selection to the endpoint named in the class comment, whose
 * onSuccess finishes the screen. The params object set in initData is read again by the adapter
 * and the button, so initData has to run first.
 */
package cn.telrenix.im.livekit

import android.text.TextUtils
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckedTextView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chat.base.base.WKBaseActivity
import com.chat.base.endpoint.EndpointManager
import com.chat.base.endpoint.entity.CreateVideoCallMenu
import com.chat.base.utils.WKToastUtils
import com.chat.uikit.databinding.ActChooseVideoCallMembersLayoutBinding
import com.lorvevan.wukongim.WKIM
import com.lorvevan.wukongim.entity.WKChannel
import com.lorvevan.wukongim.entity.WKChannelMember
import com.lorvevan.wukongim.entity.WKChannelType
import org.json.JSONObject

/**
 * Picks the group members of a call ("open_group_voice_member_picker", extra "params": {channelId, channelType,
 * roomName, excludedUIDs, maxSelectCount, callType}): with no room yet the pick creates the call
 * (create_video_call), otherwise it invites them into the running room (invite_group_voice_members).
 */
class ChooseVideoCallMembersActivity : WKBaseActivity<ActChooseVideoCallMembersLayoutBinding>() {
    private var params = JSONObject()
    private val members = ArrayList<WKChannelMember>()
    /**
     * UIDs picked by the user; the LinkedHashSet keeps tap order for the call list and ignores a
     * second add of the same UID.
     */
    private val selected = LinkedHashSet<String>()

    override fun getViewBinding() = ActChooseVideoCallMembersLayoutBinding.inflate(layoutInflater)

    override fun setTitle(titleTv: TextView) {
        titleTv.text = "选择通话成员"
    }

    override fun getRightBtnText(rightBtn: Button) = "确定"

    override fun initData() {
        // Missing or malformed extras fall back to an empty object, so each later optX call
        // returns its default, such as group type or call type 2.
        params = runCatching { JSONObject(intent.getStringExtra("params") ?: "{}") }.getOrDefault(JSONObject())
        val channelId = params.optString("channelId")
        val channelType = params.optInt("channelType", WKChannelType.GROUP.toInt()).toByte()
        val excluded = HashSet<String>()
        params.optJSONArray("excludedUIDs")?.let { for (i in 0 until it.length()) excluded.add(it.optString(i)) }
        // The current user is always excluded, so they can never pick themselves.
        excluded.add(WKIM.getInstance().uid ?: "")
        WKIM.getInstance().db.rawQuery(
            "SELECT member_uid FROM channel_member WHERE channel_id=? AND channel_type=?",
            arrayOf(channelId, channelType.toString()),
        ).use { cursor ->
            while (cursor.moveToNext()) {
                val uid = cursor.getString(0)
                if (uid in excluded) continue
                // Rows whose member record can't be loaded are dropped, so the list can be shorter
                // than the query result.
                WKIM.getInstance().channelMembersManager.getMember(channelId, channelType, uid)?.let { members.add(it) }
            }
        }
        wkVBinding.recyclerView.layoutManager = LinearLayoutManager(this)
        wkVBinding.recyclerView.adapter = MemberAdapter()
    }

    override fun rightButtonClick() {
        if (selected.isEmpty()) {
            WKToastUtils.getInstance().showToast("请至少选择一名群成员")
            return
        }
        val menu = CreateVideoCallMenu()
        menu.channelID = params.optString("channelId")
        menu.channelType = params.optInt("channelType", WKChannelType.GROUP.toInt()).toByte()
        menu.callType = params.optInt("callType", 2)
        menu.roomName = params.optString("roomName")
        // Each picked UID becomes a personal channel, in the order the rows were tapped.
        menu.WKChannels = selected.map { WKChannel(it, WKChannelType.PERSONAL) }
        menu.onSuccess = Runnable { finish() }
        // An empty or missing roomName means no call exists yet, so the pick creates one;
        // otherwise it invites into that room.
        val key = if (TextUtils.isEmpty(menu.roomName)) "create_video_call" else "invite_group_voice_members"
        EndpointManager.getInstance().invoke(key, menu)
    }

    private inner class MemberAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
            object : RecyclerView.ViewHolder(
                layoutInflater.inflate(android.R.layout.simple_list_item_multiple_choice, parent, false),
            ) {}

        override fun getItemCount() = members.size

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val member = members[position]
            val row = holder.itemView as CheckedTextView
            // The label is the remark, then the name, then the UID, skipping null or empty values.
            row.text = member.memberRemark.takeUnless { it.isNullOrEmpty() }
                ?: member.memberName.takeUnless { it.isNullOrEmpty() } ?: member.memberUID
            row.isChecked = member.memberUID in selected
            row.setOnClickListener {
                val max = params.optInt("maxSelectCount", Int.MAX_VALUE)
                // remove returns false only for an unselected UID, which is then added if under
                // the cap. For example, with maxSelectCount 2 and two picked, tapping a third row
                // changes nothing, while tapping a picked row unselects it. Without the extra the
                // cap is Int.MAX_VALUE.
                if (!selected.remove(member.memberUID) && selected.size < max) selected.add(member.memberUID)
                // Rebinds just this row so its check mark follows the set.
                notifyItemChanged(holder.bindingAdapterPosition)
            }
        }
    }
}
