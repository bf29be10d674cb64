// Generated-code equivalent: what the data-binding compiler (which doesn't run in this Maven
// build) writes for res/layout/layout_addtional_info.xml, a layout without variables or expressions.
package com.obvalin.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.obvalin.R;

/**
 * Holds the views of layout_addtional_info: the root LinearLayout and the TextViews tvText and
 * tvTextValue, looked up once at construction.
 */
public class LayoutAddtionalInfoBinding extends ViewDataBinding {

    @Nullable
    private static final IncludedLayouts sIncludes = null;
    @Nullable
    private static final SparseIntArray sViewsWithIds;

    static {
        sViewsWithIds = new SparseIntArray();
        // These are positions in the array that mapBindings fills: 0 is the root and 1 and 2 are
        // these ids, hence the count 3 passed below.
        sViewsWithIds.put(R.id.tvText, 1);
        sViewsWithIds.put(R.id.tvTextValue, 2);
    }

    @NonNull
    private final LinearLayout mboundView0;
    @NonNull
    public final TextView tvText;
    @NonNull
    public final TextView tvTextValue;

    /**
     * Every bit is set until the constructor's invalidateAll narrows it to bit 1. Any nonzero
     * value counts as a pending rebind.
     */
    private long mDirtyFlags = 0xffffffffffffffffL;

    public LayoutAddtionalInfoBinding(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds));
    }

    private LayoutAddtionalInfoBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0);
        this.mboundView0 = (LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.tvText = (TextView) bindings[1];
        this.tvTextValue = (TextView) bindings[2];
        // Stores this binding as the root view's tag, so the binding can be fetched from the view
        // later.
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Only bit 1 is used. requestRebind schedules executeBindings, which clears it.
            mDirtyFlags = 0x1L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            return mDirtyFlags != 0;
        }
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        // the layout declares no variables
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // the layout observes no fields
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized (this) {
            // There is nothing to bind, so clearing the flags is all this does, and it turns
            // hasPendingBindings false.
            mDirtyFlags = 0;
        }
    }
}
