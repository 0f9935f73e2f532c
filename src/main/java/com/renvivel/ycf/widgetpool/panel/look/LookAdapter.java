/*
 * Lists the available looks in a RecyclerView, loading look data lazily. The constructor starts a
 * background task that builds the name list and hands it to setItems on the main thread. Each
 * look's definition is looked up only when its position is first read, and is then cached.
 * getItemViewType shows the last position with the ORIGINAL layout and every other position with
 * the ANIMAL layout. ViewType creates the matching holder, and bindViewHolder passes each holder
 * its item and the adapter's one ActivityPhotoZoom.
 */
package com.renvivel.ycf.widgetpool.panel.look;

import android.app.Activity;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.renvivel.ycf.R;
import com.renvivel.ycf.funcamdatabase.FunCamEffects;
import com.renvivel.ycf.funcamdatabase.UIDataType.LookDefinition;
import com.renvivel.ycf.kernelctrl.ActivityPhotoZoom;
import com.renvivel.ycf.widgetpool.recyclerview.ListRecyclerViewAdapter;
import com.renvivel.ycf.widgetpool.recyclerview.SelectableAdapter;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class LookAdapter extends ListRecyclerViewAdapter<LookAdapter.LookItem, LookAdapter.LookViewHolder> {
    
    /**
     * Created once per adapter and passed to every bindLook call, so all holders share this one
     * controller.
     */
    private final ActivityPhotoZoom lookController;

    LookAdapter(Activity activity) {
        super(activity, Arrays.asList(ViewType.values()));
        lookController = ActivityPhotoZoom.createFor(activity);
        lookController.setLoadingImage(R.drawable.look_thumb_00);
        // Only LookItemList's constructor, which builds the name list, runs in doInBackground;
        // each FunCamEffects.getLookDefinition call happens later, on whichever thread first reads
        // that position.
        new AsyncTask<Void, Void, List<LookItem>>() {
            @Override
            protected List<LookItem> doInBackground(Void... voids) {
                return new LookItemList();
            }

            @Override
            protected void onPostExecute(List<LookItem> lookItemList) {
                // onPostExecute runs on the UI thread, so the adapter's items are replaced there
                // rather than from the worker thread.
                LookAdapter.this.setItems(lookItemList);
            }
        }.execute();
    }

    @Override
    public void bindViewHolder(LookViewHolder viewHolder, int position) {
        super.bindViewHolder(viewHolder, position);
        LookItem look = getItem(position);
        // Only AnimalViewHolder uses the look and controller; the other holders ignore them.
        viewHolder.bindLook(look, lookController);
    }

    @Override
    public int getItemViewType(int position) {
        // With 5 items, positions 0 to 3 get ANIMAL and position 4 gets ORIGINAL, which is the
        // default look's label that loadNames appends last.
        return position < getItemCount() - 1
            ? ViewType.ANIMAL.ordinal()
            : ViewType.ORIGINAL.ordinal();
    }

    static class LookItem implements ListRecyclerViewAdapter.Item {
        public final LookDefinition lookDefinition;

        public LookItem(LookDefinition lookDefinition) {
            this.lookDefinition = lookDefinition;
        }
    }

    static abstract class LookViewHolder extends SelectableAdapter.SelectableViewHolder {
        public LookViewHolder(View itemView) {
            super(itemView);
        }

        /**
         * Called from bindViewHolder after the superclass binding; each subclass decides what, if
         * anything, to show.
         */
        abstract void bindLook(LookItem lookItem, ActivityPhotoZoom controller);

        static final class OriginalViewHolder extends LookViewHolder {
            public OriginalViewHolder(View itemView) {
                super(itemView);
            }

            @Override
            void bindLook(LookItem lookItem, ActivityPhotoZoom controller) {
                // do nothing
            }
        }

        static final class AnimalViewHolder extends LookViewHolder {
            private final ImageView thumbnailView;
            private final TextView nameView;

            public AnimalViewHolder(View itemView) {
                super(itemView);
                thumbnailView = (ImageView) findView(R.id.thumbImageView);
                nameView = (TextView) findView(R.id.nameTextView);
            }

            @Override
            void bindLook(LookItem lookItem, ActivityPhotoZoom controller) {
                LookDefinition lookDef = lookItem.lookDefinition;
                // The thumbnail is loaded through the shared controller from an asset path, while
                // the name is set directly.
                controller.showAssetImage(lookDef.getThumbnailPath(), thumbnailView);
                nameView.setText(lookDef.getName());
            }
        }

        static final class MakeupViewHolder extends LookViewHolder {
            public MakeupViewHolder(View itemView) {
                super(itemView);
            }

            @Override
            void bindLook(LookItem lookItem, ActivityPhotoZoom controller) {
                // do nothing
            }
        }
    }
    
    /**
     * The superclass receives values() in ordinal order, and getItemViewType returns ordinals, so
     * reordering these constants changes which holder a view type creates. Each inflates with
     * attachToRoot false because RecyclerView attaches the view itself.
     */
    enum ViewType implements SelectableAdapter.ViewHolderCreator<LookViewHolder> {
        ORIGINAL {
            @Override
            public LookViewHolder createView(LayoutInflater inflater, ViewGroup parent) {
                View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_look_original, parent, false);
                return new LookViewHolder.OriginalViewHolder(itemView);
            }
        },
        ANIMAL {
            @Override
            public LookViewHolder createView(LayoutInflater inflater, ViewGroup parent) {
                View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_look_animal, parent, false);
                return new LookViewHolder.AnimalViewHolder(itemView);
            }
        },
        MAKEUP {
            @Override
            public LookViewHolder createView(LayoutInflater inflater, ViewGroup parent) {
                View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_look_makeup, parent, false);
                return new LookViewHolder.MakeupViewHolder(itemView);
            }
        },
    }
    
    /**
     * A read-only list with a fixed size, set when the name list is built; get turns a position
     * into a cached LookItem.
     */
    private static final class LookItemList extends AbstractList<LookItem> {
        /**
         * This field is declared before the initializer block, so it is assigned first, although
         * the loader reads it only when a position is loaded.
         */
        private final List<String> names = loadNames();
        private final LoadingCache<Integer, LookItem> cache;
        {
            CacheLoader<Integer, LookItem> loader = new CacheLoader<Integer, LookItem>() {
                @Override
                public LookItem load(Integer positionBox) {
                    // A position outside names fails here, and getUnchecked reports that as
                    // Guava's UncheckedExecutionException instead of the usual
                    // IndexOutOfBoundsException.
                    String lookName = names.get(positionBox);
                    LookDefinition lookDefinition = FunCamEffects.getLookDefinition(lookName);
                    return new LookItem(lookDefinition);
                }
            };
            // No size limit or expiry is set, so each loaded LookItem stays cached for the list's
            // lifetime and each definition is fetched at most once per position.
            cache = CacheBuilder.newBuilder().build(loader);
        }

        @Override
        public LookItem get(int location) {
            return getLook(location);
        }

        private static List<String> loadNames() {
            List<String> names = new ArrayList<>();
            names.addAll(FunCamEffects.getLookNames());
            // Appending the default look last makes size one more than the effect names, which
            // matches getItemViewType's ORIGINAL slot.
            names.add(LookDefinition.DefaultLook.getLabel());
            return names;
        }

        public LookItem getLook(int location) {
            return cache.getUnchecked(location);
        }

        @Override
        public int size() {
            return names.size();
        }
    }
}
