/*
 * Shows one category of the user's saved collection items in a list, with the category stored as
 * an int in the fragment arguments. initData loads the list once from CollectionModel. On the note
 * and text tabs it also registers named EndpointManager handlers that let other screens update or
 * remove rows, and onDestroy unregisters them. loadData is also called from outside with search
 * keywords and shares the keyword field with initData, so a search that arrives before the view
 * exists is held until the first load. Every removal path ends in delItem, which matches a row by
 * equals or by unique_key.
 */
package com.chat.uikit.user.collection;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemClickListener;
import com.chat.base.base.WKBaseFragment;
import com.chat.base.endpoint.EndpointHandler;
import com.chat.base.endpoint.EndpointManager;
import com.chat.base.net.ICommonListener;
import com.chat.base.utils.WKLogUtils;
import com.chat.base.utils.WKToastUtils;
import com.chat.uikit.databinding.FragCollectionLayoutBinding;

import java.util.List;

public class CollectionFragment extends WKBaseFragment<FragCollectionLayoutBinding> {
    /**
     * Category codes passed as the filter to getCollections and compared with
     * CollectionEntity.type. The values are not contiguous (5 comes before 4), and TYPE_ALL is the
     * fallback when no type is stored.
     */
    public static final int TYPE_ALL = 0;
    public static final int TYPE_TEXT = 1; // 文本:
    public static final int TYPE_IMG = 2;  // 图片:
    public static final int TYPE_VIDEO = 5; // 视频
    public static final int TYPE_AUDIO = 4; // 语音
    public static final int TYPE_FILE = 8;
    public static final int TYPE_NOTE = 9;
    /**
     * Every load in this code asks for page "1" with this size, so a tab shows one page of at most
     * 1000 items; load more is switched off in initView to match.
     */
    public static final String pageSize = "1000";
    private static final String ARG_TYPE = "collection_type";
    private CollectionAdapter adapter;

    /**
     * Android uses the no-argument constructor to recreate the fragment, so the type then comes
     * only from the saved arguments.
     */
    public CollectionFragment(){}
    public CollectionFragment(int type) {
        ensureTypeIfMissing(type);
    }

    public static CollectionFragment newInstance(int type) {
        return new CollectionFragment(type);
    }

    /**
     * Writes the type only when none is stored, first copying any existing arguments into a fresh
     * Bundle. A restored fragment therefore keeps its saved type. When called from the
     * constructor, getArguments() is still null, so a new Bundle holding just the type is set.
     */
    void ensureTypeIfMissing(int type) {
        Bundle args = getArguments();
        if (args == null || !args.containsKey(ARG_TYPE)) {
            Bundle b = (args == null) ? new Bundle() : new Bundle(args);
            b.putInt(ARG_TYPE, type);
            setArguments(b);
        }
    }

    /** 安全获取类型：未设置时用默认 0 */
    private int getCollectionType() {
        Bundle args = getArguments();
        return (args != null) ? args.getInt(ARG_TYPE, TYPE_ALL) : TYPE_ALL;
    }

    @Override
    protected FragCollectionLayoutBinding getViewBinding() {
        return FragCollectionLayoutBinding.inflate(getLayoutInflater());
    }

    @Override
    protected void initView() {
        // Pull-to-refresh and load more are both off; the refresh layout is kept for over-scroll
        // dragging only.
        wkVBinding.refreshLayout.setEnableRefresh(false);
        wkVBinding.refreshLayout.setEnableOverScrollDrag(true);
        wkVBinding.refreshLayout.setEnableLoadMore(false);
        adapter = new CollectionAdapter();
        initAdapter(wkVBinding.recyclerView, adapter);
    }

    @Override
    protected void initData() {
        // A search made before this tab's view existed left its keyword here with no list to
        // show it in; the first load uses it (else ""), and always reaches the server.
        String pending = keyword == null ? "" : keyword;
        keyword = null;
        loadData(pending, "1");

        // Only the notes tab listens on note_refresh. An entity whose unique_key is already listed
        // replaces that row in place, and any other entity is inserted at position 0. The work is
        // posted to the UI thread because adapter changes must run there.
        if (getCollectionType() == TYPE_NOTE) {
            EndpointManager.getInstance().setMethod("note_refresh", object -> {
                if (object instanceof CollectionEntity) {
                    CollectionEntity entity = (CollectionEntity) object;
                    getActivity().runOnUiThread(() -> {
                        List<CollectionEntity> list = adapter.getData();
                        boolean found = false;
                        for (int i = 0; i < list.size(); i++) {
                            if (list.get(i).unique_key.equals(entity.unique_key)) {
                                list.set(i, entity);
                                adapter.notifyItemChanged(i);
                                found = true;
                                break;
                            }
                        }

                        if (!found) {
                            adapter.addData(0, entity);
                        }
                    });
                }
                return null;
            });
        }
        // Only the text tab listens on text_delete; the entity is removed through delItem on the
        // UI thread.
        if (getCollectionType() == TYPE_TEXT) {
            EndpointManager.getInstance().setMethod("text_delete", new EndpointHandler() {
                @Override
                public Object invoke(Object object) {
                    if (object instanceof CollectionEntity) {
                        CollectionEntity entity = (CollectionEntity) object;
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                delItem(entity);
                            }
                        });
                    }
                    return null;
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The handlers are removed under the same names they were registered with, so the endpoint
        // table no longer refers to this destroyed fragment.
        if (getCollectionType() == TYPE_NOTE) {
            EndpointManager.getInstance().remove("note_refresh");
        }
        if (getCollectionType() == TYPE_TEXT) {
            EndpointManager.getInstance().remove("text_delete");
        }
    }

    private String keyword;
    public void loadData(String key, String pageIndex) {
        // A repeat of the current keyword is ignored, so search and focus loss firing together
        // cost one request. The keyword is stored before the request is sent, and cleared again
        // when it fails so that it can be repeated; a tab without its list keeps it for its first
        // load.
        if (keyword != null && keyword.equals(key)) return;
        keyword = key;
        CollectionModel.getInstance().getCollections(key, getCollectionType(), pageIndex, pageSize, new CollectionModel.IGetCollections() {
            @Override
            public void onResult(int code, String msg, CollectionResult result) {
                if (200 == code) {
                    if (null != adapter) {
                        // A success with a null result list leaves the current rows as they are.
                        // With no adapter yet the result is dropped, and the keyword stays stored
                        // for initData to reload with.
                        if (result.result != null) {
                            adapter.setNewInstance(result.result);
                        }
                    }
                } else {
                    if (adapter != null && key.equals(keyword)) keyword = null;
                    WKToastUtils.getInstance().showToast(msg);
                }
            }
        });
    }

    @Override
    protected void initListener() {
        adapter.addListener(new CollectionAdapter.ICollectionClick() {
            @Override
            public void onDelClick(CollectionEntity collectionEntity) {
                // The row is removed only after the server confirms. On failure the toast shows
                // the numeric code directly followed by the message, so code 500 with "error"
                // shows "500error".
                CollectionModel.getInstance().collectionsDel(collectionEntity.unique_key, new ICommonListener() {
                    @Override
                    public void onResult(int code, String s) {
                        if (200 == code) {
                            delItem(collectionEntity);
                        }else {
                            WKToastUtils.getInstance().showToast(code + s);
                        }
                    }
                });
            }

            @Override
            public void onConvertToNoteClick(CollectionEntity collectionEntity) {
                // On success the item leaves this tab and is retagged as a note; the editor opens
                // with it and the notes tab adds it at the top.
                CollectionModel.getInstance().collectionsConvert(collectionEntity.unique_key, ( (iCode, msg) -> {
                    if (200 == iCode) {
                        delItem(collectionEntity);
                        // The type is changed after delItem has removed the row and before the
                        // intent is built, so both the editor and the notes tab receive the item
                        // as a note.
                        collectionEntity.type = TYPE_NOTE;
                        Intent intent = new Intent(getContext(), NoteEditActivity.class);
                        intent.putExtra("entity", collectionEntity);
                        startActivity(intent);

                        EndpointManager.getInstance().invoke("note_refresh",collectionEntity);
                    }else {
                        WKToastUtils.getInstance().showToast(msg);
                    }
                }));
            }
        });

        adapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter<?, ?> adapter, View view, int position) {
                // Notes open in NoteEditActivity and every other type in CollectionDetailActivity,
                // each given the entity as the "entity" extra.
                CollectionEntity entity = (CollectionEntity) adapter.getData().get(position);
                Intent intent;
                if (entity.type == TYPE_NOTE) {
                    intent = new Intent(getContext(), NoteEditActivity.class);
                }else {
                    intent = new Intent(getContext(), CollectionDetailActivity.class);
                }
                intent.putExtra("entity", entity);
                startActivity(intent);
            }
        });
    }

    /**
     * Called on every tab when an item is deleted elsewhere. A tab that has no adapter yet, or
     * does not hold the item, returns without change.
     */
    public void delItem(CollectionEntity entity) {
        if (adapter == null) return;
        List<CollectionEntity> adapterData = adapter.getData();
        int index = adapterData.indexOf(entity);
        //如果 equals 没有重写，indexOf 可能找不到对应元素，改用 unique_key 查找
        if (index < 0) {
            // The loop does not stop at the first match, so if several rows share a unique_key the
            // last one is taken.
            for (int i = 0; i < adapterData.size(); i++) {
                if (adapterData.get(i).unique_key.equals(entity.unique_key)) {
                    index = i;
                }
            }
        }

        if (index > -1) {
            adapterData.remove(index);
            WKLogUtils.d("tester --delItem--index - " + index);
            // notifyItemRemoved updates only the removed position instead of rebinding the whole
            // list.
            adapter.notifyItemRemoved(index);
        }
    }
}
