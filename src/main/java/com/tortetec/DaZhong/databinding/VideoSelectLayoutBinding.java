/*
 * Inflates or wraps the video_select_layout view tree and exposes its six id-tagged views as final
 * fields, with no bound variables. The static inflate methods load the layout either through
 * DataBindingUtil or through a plain LayoutInflater followed by bind, and bind constructs the
 * binding only after checking the root's layout tag. The constructor fills the view fields from
 * the array that mapBindings returns, and a single dirty bit follows the usual invalidate,
 * requestRebind, executeBindings cycle, where executeBindings only clears it.
 */
package com.tortetec.DaZhong.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tortetec.DaZhong.R;

public class VideoSelectLayoutBinding extends ViewDataBinding  {

    /**
     * Null because this layout contains no included sub-layouts, so mapBindings has no nested
     * bindings to create.
     */
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        // Maps each view id to its slot in the array that mapBindings returns; slot 0 is reserved
        // for the root LinearLayout, so slots 1 to 6 hold these views.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.title_layout, 1);
        sViewsWithIds.put(R.id.mBtnBack, 2);
        sViewsWithIds.put(R.id.mTitlebarText, 3);
        sViewsWithIds.put(R.id.video_shoot, 4);
        sViewsWithIds.put(R.id.video_select_recyclerview, 5);
        sViewsWithIds.put(R.id.next_step, 6);
    }
    // views
    @NonNull
    private final android.widget.LinearLayout mboundView0;
    @NonNull
    public final android.widget.ImageView mBtnBack;
    @NonNull
    public final android.widget.TextView mTitlebarText;
    @NonNull
    public final android.widget.TextView nextStep;
    @NonNull
    public final android.widget.RelativeLayout titleLayout;
    @NonNull
    public final android.support.v7.widget.RecyclerView videoSelectRecyclerview;
    @NonNull
    public final android.widget.ImageView videoShoot;
    // dirty flags, all set until the first rebind
    private long mDirtyFlags = 0xffffffffffffffffL;

    public VideoSelectLayoutBinding(@NonNull android.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        super(bindingComponent, root, 0);
        // The size 7 is the root plus the six ids registered above, and the casts below index that
        // array by the same slot numbers.
        final Object[] bindings = mapBindings(bindingComponent, root, 7, sIncludes, sViewsWithIds);
        this.mBtnBack = (android.widget.ImageView) bindings[2];
        this.mTitlebarText = (android.widget.TextView) bindings[3];
        this.mboundView0 = (android.widget.LinearLayout) bindings[0];
        // Clears the root's "layout/video_select_layout_0" tag once it has been read, so bind
        // would reject this view if it were passed in again.
        this.mboundView0.setTag(null);
        this.nextStep = (android.widget.TextView) bindings[6];
        this.titleLayout = (android.widget.RelativeLayout) bindings[1];
        this.videoSelectRecyclerview = (android.support.v7.widget.RecyclerView) bindings[5];
        this.videoShoot = (android.widget.ImageView) bindings[4];
        // Ties this binding to the root view so that DataBindingUtil can later look the binding up
        // from the view.
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        // The lock guards mDirtyFlags, which requestRebind may later read on the UI thread; only
        // bit 0x1 exists because the layout has no variables.
        synchronized(this) {
                mDirtyFlags = 0x1L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Any nonzero value, including the all-ones initial value, counts as a pending rebind.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    public boolean setVariable(int variableId, @Nullable Object variable)  {
        return true;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        // Takes and resets the flags under the same lock as invalidateAll; no expressions use
        // them, so the rebind only clears the bit.
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // batch finished
    }

    @NonNull
    public static VideoSelectLayoutBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
            boolean attachToRoot) {
        // Uses the app-wide default component, which may be null when none has been set.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static VideoSelectLayoutBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
            boolean attachToRoot, @Nullable DataBindingComponent bindingComponent) {
        return (VideoSelectLayoutBinding) DataBindingUtil.inflate(inflater, R.layout.video_select_layout, root,
                attachToRoot, bindingComponent);
    }

    @NonNull
    public static VideoSelectLayoutBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static VideoSelectLayoutBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable DataBindingComponent bindingComponent) {
        // Inflates with no parent and without attaching, then routes through bind so the same tag
        // check applies.
        return bind(inflater.inflate(R.layout.video_select_layout, null, false), bindingComponent);
    }

    @NonNull
    public static VideoSelectLayoutBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static VideoSelectLayoutBinding bind(@NonNull View view, @Nullable DataBindingComponent bindingComponent) {
        // Only a root inflated from this exact layout carries this tag, so a view from another
        // layout fails here rather than giving a ClassCastException later in the constructor.
        if (!"layout/video_select_layout_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new VideoSelectLayoutBinding(bindingComponent, view);
    }
    /* flag mapping
        flag 0 (0x1L): null
    flag mapping end*/
}
