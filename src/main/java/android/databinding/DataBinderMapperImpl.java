/*
 * Maps layout resource ids and layout tag strings to generated binding classes for two layouts.
 * getDataBinder checks that the root view carries the expected "_0" tag before it builds the
 * binding. getLayoutId does the reverse lookup from tag to layout id, and convertBrIdToString
 * indexes a one-entry name table.
 */
package android.databinding;

import android.view.View;

import com.tortetec.DaZhong.R;
import com.tortetec.DaZhong.databinding.ActivityTrimmerBinding;
import com.tortetec.DaZhong.databinding.VideoSelectLayoutBinding;

class DataBinderMapperImpl extends DataBinderMapper {
    public DataBinderMapperImpl() {
    }

    /**
     * An unknown layout id returns null rather than throwing, so callers must handle null. For a
     * known id, a missing tag throws RuntimeException and a different tag throws
     * IllegalArgumentException.
     */
    public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
        switch (layoutId) {
            case R.layout.activity_trimmer: {
                Object tag = view.getTag();
                if (tag != null) {
                    if ("layout/activity_trimmer_0".equals(tag)) {
                        return new ActivityTrimmerBinding(component, view);
                    }
                    throw new IllegalArgumentException("The tag for activity_trimmer is invalid. Received: " + tag);
                }
                throw new RuntimeException("view must have a tag");
            }
            case R.layout.video_select_layout: {
                Object tag = view.getTag();
                if (tag != null) {
                    if ("layout/video_select_layout_0".equals(tag)) {
                        return new VideoSelectLayoutBinding(component, view);
                    }
                    throw new IllegalArgumentException("The tag for video_select_layout is invalid. Received: " + tag);
                }
                throw new RuntimeException("view must have a tag");
            }
            default:
                return null;
        }
    }

    /**
     * Always returns null, whatever views or layout id are passed.
     */
    public ViewDataBinding getDataBinder(DataBindingComponent component, View[] view, int layoutId) {
        return null;
    }

    public int getLayoutId(String tag) {
        if (tag == null) {
            return 0;
        }
        // The hashCode switch narrows the tag to one candidate string, and the equals check then
        // returns 0 for any other string that happens to share that hash.
        switch (tag.hashCode()) {
            case -2119634091:
                return tag.equals("layout/video_select_layout_0") ? R.layout.video_select_layout : 0;
            case 900750846:
                return tag.equals("layout/activity_trimmer_0") ? R.layout.activity_trimmer : 0;
            default:
                return 0;
        }
    }

    /**
     * Only id 0 maps to a name ("_all"); negative ids and ids of 1 or more give null.
     */
    public String convertBrIdToString(int id) {
        if (id < 0 || id >= InnerBrLookup.sKeys.length) {
            return null;
        }
        return InnerBrLookup.sKeys[id];
    }

    private static class InnerBrLookup {
        static String[] sKeys = new String[]{"_all"};
    }
}
