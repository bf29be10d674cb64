// Generated-code equivalent: the app's data-binding mapper (layout tag -> binding class) that the
// data-binding compiler (which doesn't run in this Maven build) writes.
package com.obvalin;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.obvalin.databinding.LayoutAddtionalInfoBinding;

import java.util.HashMap;

public class DataBinderMapperImpl extends DataBinderMapper {

    private static final int LAYOUT_LAYOUTADDTIONALINFO = 1;
    /**
     * SparseIntArray.get returns 0 for a missing key, so the internal ids start at 1 and the > 0
     * check in getDataBinder sends any layout not put here to the final null.
     */
    private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(1);
    private static final HashMap<String, Integer> LAYOUT_IDS_BY_TAG = new HashMap<>(1);

    static {
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.layout_addtional_info, LAYOUT_LAYOUTADDTIONALINFO);
        // The key is the view tag the binding layout carries, with its _0 suffix; getLayoutId maps
        // this tag back to the layout resource id.
        LAYOUT_IDS_BY_TAG.put("layout/layout_addtional_info_0", R.layout.layout_addtional_info);
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
        int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
        if (localizedLayoutId > 0) {
            final Object tag = view.getTag();
            // A layout of this app whose root view has no tag throws instead of yielding null.
            if (tag == null) {
                throw new RuntimeException("view must have a tag");
            }
            if (localizedLayoutId == LAYOUT_LAYOUTADDTIONALINFO) {
                // Only the exact tag is accepted; a root tagged, say,
                // layout/layout_addtional_info_1 reaches the IllegalArgumentException below.
                if ("layout/layout_addtional_info_0".equals(tag)) {
                    return new LayoutAddtionalInfoBinding(component, view);
                }
                throw new IllegalArgumentException("The tag for layout_addtional_info is invalid. Received: " + tag);
            }
        }
        return null;
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
        // no layout of this app has a <merge> root
        return null;
    }

    @Override
    public int getLayoutId(String tag) {
        // A null tag or one not put in the static block gives 0.
        Integer layoutId = tag == null ? null : LAYOUT_IDS_BY_TAG.get(tag);
        return layoutId == null ? 0 : layoutId;
    }

    @Override
    public String convertBrIdToString(int localId) {
        // Only id 0 is named, as "_all"; every other id gives null.
        return localId == 0 ? "_all" : null;
    }
}
