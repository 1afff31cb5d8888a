/*
 * Loads one asset from an AssetManager and hands it to a Fetcher callback. loadData calls the
 * subclass's fetchData, keeps the result in data and passes it to onDataReady, or logs at debug
 * level and reports the IOException through onLoadFailed. cleanup later gives the stored data to
 * the subclass's closeData and ignores close errors; cancel does nothing, as loadData finishes its
 * work before returning.
 */
package unnamed;

import android.content.res.AssetManager;
import android.util.Log;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;

import java.io.IOException;

/**
 * A fetcher for loading resources from the {@link android.content.res.AssetManager}.
 *
 * @param <T> The type of data to return.
 */
public abstract class AssetFetcher<T> implements Fetcher<T> {
    /**
     * Holds the result of the last successful fetchData; while it is null, cleanup returns without
     * closing anything.
     */
    public T data;
    public final AssetManager assetManager;
    public final String assetPath;
    
    public AssetFetcher(AssetManager assetManager, String assetPath) {
        this.assetManager = assetManager;
        this.assetPath = assetPath;
    }
    
    @Override
    public void cleanup() {
        if (data == null) {
            return;
        }
        try {
            closeData(data);
        } catch (IOException e) {
            // Ignored.
        }
    }
    
    @Override
    public void cancel() {
        // Do nothing.
    }

    public abstract void closeData(T data) throws IOException;

    @Override
    public void loadData(Priority priority, Fetcher.Callback<? super T> callback) {
        try {
            data = fetchData(assetManager, assetPath);
        } catch (IOException e) {
            if (Log.isLoggable("AssetPathFetcher", Log.DEBUG)) {
                Log.d("AssetPathFetcher", "Failed to load data from asset manager", e);
            }
            callback.onLoadFailed(e);
            return;
        }
        callback.onDataReady(data);
    }

    public abstract T fetchData(AssetManager assetManager, String assetPath) throws IOException;

    @Override
    public DataSource getDataSource() {
        // Reported as LOCAL because the data comes from the app's own assets.
        return DataSource.LOCAL;
    }
}
