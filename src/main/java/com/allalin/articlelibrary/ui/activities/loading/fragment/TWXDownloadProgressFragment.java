/*
 * Shows a full-screen download overlay with a cover image, a title with a size readout, a
 * horizontal percentage bar and one button that acts as either stop or retry. The host activity
 * pushes partial zip progress, finished zips and finished images into
 * onArticleDownloadedUpdateProgress. That method keeps a per-zip percentage map and a running
 * downloaded size, and calculateOfflineProgress turns them into the bar value and text.
 * setDefaultOfflineFileSizeProgress must seed the zips and a nonzero total must arrive, through
 * the arguments or setTotalToDownload, before the bar moves. A seven-second timer compares
 * progress between ticks and, on a stall, asks the activity to retry or switches the button to
 * retry; the host activity must be a TWXBaseCollectionActivity because those paths cast to it.
 */
package com.allalin.articlelibrary.ui.activities.loading.fragment;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.graphics.BlendModeColorFilterCompat;
import androidx.core.graphics.BlendModeCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.button.MaterialButton;
import com.squareup.picasso.Picasso;
import com.allalin.articlelibrary.R;
import com.allalin.articlelibrary.data.room.models.TWXCollectionStyle;
import com.allalin.articlelibrary.data.room.models.TWXContentItem;
import com.allalin.articlelibrary.kits.TWXColorKit;
import com.allalin.articlelibrary.kits.TWXDiskUsageKit;
import com.allalin.articlelibrary.ui.activities.base.TWXBaseCollectionActivity;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class TWXDownloadProgressFragment extends Fragment {

    /**
     * Argument keys read by getBundleData; other keys such as "totalSizeToDownload" and
     * "sizedownloaded" are written as plain literals there.
     */
    public static final String FIRST_CONTENT_ITEM = "fisrtContentItem";
    public static final String TITLE = "title";
    public static final String BUTTON_TEXT = "buttonText";
    public static final String STYLE = "style";
    private View view;
    private ImageView imageView;
    private TextView textView;
    private ProgressBar progressBarHorizontal;
    /**
     * Zip name to percent downloaded, 0 to 100; a zip with no entry is ignored by every progress
     * update, so the map must be seeded first.
     */
    private Map<String, Integer> offlineProgressZipFiles = new HashMap<>();
    /**
     * Finished images by item id; its size is compared with the image-size map to detect
     * completion and is added to the bar value when checking for stalls.
     */
    private Map<String, String> offlineProgressImages = new HashMap<>();
    /**
     * Finished articles by item id; once its size equals the zip count, areAllZipsDownloaded is
     * set.
     */
    private Map<String, String> offlineProgressArticles = new HashMap<>();
    private boolean areAllZipsDownloaded = false;
    private boolean areAllImagesDownloaded = false;
    private int valueProgressBar = 0;
    private long sizeToDownloadTotal = 0;
    /**
     * Running sum of each zip's current share, in the same unit as the per-zip sizes; each update
     * removes a zip's old share before adding its new one.
     */
    private long sizeDownloaded = 0;
    private String titleText = "";
    private TWXCollectionStyle style;
    private MaterialButton cancelButton;
    private String textMessageInRetry = null;
    private long valueProgressBarInRetry = 0;
    private Integer retryCount = 0;
    /**
     * Retries continue while retryCount is at most 86, so up to 87 stalled ticks, about ten
     * minutes at seven seconds each, are retried automatically before the retry button appears.
     */
    private final Integer MAX_RETRY_COUNT = 7 * 12 + 2;
    /**
     * Bar value plus image count seen at the previous tick; it starts at 0, so a first tick with
     * nothing done counts as a stall.
     */
    private int retryProgressValue = 0;
    private long progressSizeFiles = 0;
    /**
     * Errors reported through increseDownloadError; while nonzero, a stall shows the retry button
     * instead of retrying silently.
     */
    private int downloadErrorCount = 0;
    /**
     * Created without a looper argument, so it posts to the looper of the thread that creates the
     * fragment, where timer ticks are then delivered.
     */
    private Handler handler = new Handler();
    private Timer timer;
    private TimerTask timerTask;

    public TWXDownloadProgressFragment() { }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.layout_loading_collection, container, false);
        textView = view.findViewById(R.id.txt_title);
        progressBarHorizontal = view.findViewById(R.id.progressBar);
        imageView = view.findViewById(R.id.imageView);
        cancelButton = view.findViewById(R.id.cancel_button);

        // Arguments fill in the title, image, colours and maps; without them the bar stays
        // indeterminate until setData or setDefaultOfflineFileSizeProgress turns that off.
        Bundle bundle = getArguments();

        if (bundle != null) {
            getBundleData(bundle);
        } else {
            progressBarHorizontal.setIndeterminate(true);
        }

        // Runs after getBundleData so a style read from the arguments is applied; with no style,
        // black-on-white defaults are used.
        setColors(view);

        progressBarHorizontal.setMax(100);


        // consume touches so views beneath the fragment can't be clicked
        view.setOnTouchListener((view, event) -> true);

        cancelButton.setOnClickListener(view -> {

            // The button's label alone decides its action: the stop label closes the overlay and
            // backs out of the activity, while any other label restores the title, asks the
            // activity to retry and clears both counters.
            if (cancelButton.getText().toString().equalsIgnoreCase(getResources().getString(R.string.offline_button_stop))) {
                autoDestroyFragment();
                getActivity().onBackPressed();
                return;
            }

            if (!cancelButton.getText().toString().equalsIgnoreCase(getResources().getString(R.string.offline_button_stop))) {
                textView.setText(titleText);
                retryDownload();
                // Reset after retryDownload, which has already put the label back to stop, so
                // progress updates are accepted again and automatic retries start afresh.
                retryCount = 0;
                downloadErrorCount = 0;
                return;
            }
        });

        // Ticks start here and stop in onDestroyView or autoDestroyFragment.
        startTimer();

        return view;
    }

    /**
     * The timer started with the view ends with it, so a recreated view runs only its own.
     */
    @Override
    public void onDestroyView() {
        stopTimer();
        super.onDestroyView();
    }

    /**
     * method that handles downloads progress and the state of the files.
     *
     * @param state
     * @param zipName
     * @param itemId
     * @param progress
     * @param offlineProgressZipFilesSizes
     * @param offlineProgressImagesSizes
     */

    public void onArticleDownloadedUpdateProgress(int state, String zipName, String itemId, int progress, Map<String, Long> offlineProgressZipFilesSizes, Map<String, Integer> offlineProgressImagesSizes) {

        // While the retry label shows, every update is dropped, so the bar freezes until the user
        // taps retry.
        if (cancelButton.getText().toString().equalsIgnoreCase(getResources().getString(R.string.error_view_retry))) {
            return;
        }

        switch (state) {

            // States 4 and 5 mark a zip finished: its old partial share is removed, it is set to
            // 100 and its full size added. Example: size 1050 at 40 percent contributed
            // 1050/100*40 = 400; completion subtracts 400 and adds 1050, a net gain of 650.
            case 4:
            case 5: {

                calculateSizeDownloaded(offlineProgressZipFilesSizes, false, zipName);

                offlineProgressZipFiles.replace(zipName, 100);
                offlineProgressArticles.put(itemId, String.valueOf(state));

                calculateSizeDownloaded(offlineProgressZipFilesSizes, true, zipName);

                if (offlineProgressArticles.size() == offlineProgressZipFilesSizes.size()) {
                    areAllZipsDownloaded = true;
                }
                calculateOfflineProgress(offlineProgressZipFilesSizes);
                break;
            }
            // State 2 is partial progress; it counts only for seeded zips and only when the
            // percentage rises, so late or repeated reports cannot move the total backwards.
            case 2: {

                if (offlineProgressZipFiles != null && offlineProgressZipFiles.size() > 0) {
                    if ((offlineProgressZipFiles.get(zipName)) == null) {
                        return;
                    }
                    if (progress > offlineProgressZipFiles.get(zipName)) {

                        calculateSizeDownloaded(offlineProgressZipFilesSizes, false, zipName);
                        offlineProgressZipFiles.replace(zipName, progress);
                        calculateSizeDownloaded(offlineProgressZipFilesSizes, true, zipName);
                        calculateOfflineProgress(offlineProgressZipFilesSizes);
                    }
                }

                break;
            }

            // State 6 records a finished image; it leaves sizeDownloaded unchanged, but the image
            // count feeds both the completion flag and the stall check.
            case 6: {

                offlineProgressImages.put(itemId, String.valueOf(state));

                if (offlineProgressImages.size() == offlineProgressImagesSizes.size()) {
                    areAllImagesDownloaded = true;
                }
                calculateOfflineProgress(offlineProgressZipFilesSizes);
                break;
            }
        }
    }

    /**
     * Forces the bar to 100 and shows the total as both the done and the total size; this is
     * needed because calculateOfflineProgress stops drawing once the downloaded size reaches the
     * total. With a zero total only the bar changes.
     */
    public void setCompleteProgressBar() {
        valueProgressBar = 100;
        progressBarHorizontal.setProgress(100);

        if (sizeToDownloadTotal != 0) {
            String size = TWXDiskUsageKit.readableFileSize(sizeToDownloadTotal);

            if (getContext() != null) {
                String text = titleText + "\n\n" + getContext().getResources().getString(R.string.download_progress_size).replace("%%PROGRESS_SIZE%%", size).replace("%%SIZE_TOTAL%%", size);
                textView.setText(text);
            }
        }
    }

    /**
     * Adds or removes one zip's share of sizeDownloaded from its size and current percentage;
     * callers subtract with the old percentage, change it, then add with the new one. Nothing
     * happens for a null name, a negative running total, or a zip missing from either map.
     */
    private void calculateSizeDownloaded(Map<String, Long> offlineProgressZipFilesSizes, boolean added, String zipName) {

        if (zipName != null && sizeDownloaded >= 0 && offlineProgressZipFilesSizes != null && offlineProgressZipFilesSizes.get(zipName) != null && offlineProgressZipFiles != null) {
            if (offlineProgressZipFiles.get(zipName) == null) {
                return;
            }
        } else {
            return;
        }

        if (!added) {
            // decrease current zip zize
            sizeDownloaded = sizeDownloaded - (offlineProgressZipFilesSizes.get(zipName) / 100 * offlineProgressZipFiles.get(zipName));
        } else {
            // increase current zip size
            if (offlineProgressZipFiles.get(zipName) == 100) {
                sizeDownloaded = sizeDownloaded + offlineProgressZipFilesSizes.get(zipName);
            } else {
                // Division runs before multiplication on longs, so the share is rounded down to
                // whole hundredths: size 1050 at 40 percent gives 10*40 = 400, not 420; a finished
                // zip adds its exact size instead.
                sizeDownloaded = sizeDownloaded + (offlineProgressZipFilesSizes.get(zipName) / 100 * offlineProgressZipFiles.get(zipName));
            }
        }
    }

    private void calculateOfflineProgress(Map<String, Long> offlineProgressZipFilesSizes) {

        // Returns before drawing once the downloaded size reaches the total, so the bar never
        // shows 100 from here; setCompleteProgressBar does that. The zero-total check below also
        // keeps the division from dividing by zero.
        if (sizeDownloaded >= sizeToDownloadTotal) {
            return;
        }
        if (sizeToDownloadTotal == 0) {
            return;
        }

        // Integer percentage, rounded down: 650 of 2000 gives 32.
        valueProgressBar = (int) (100 * this.sizeDownloaded / this.sizeToDownloadTotal);
        progressBarHorizontal.setProgress(valueProgressBar);

        // while images are still pending after all zips, show the zip and image counts
        if (areAllZipsDownloaded && !areAllImagesDownloaded && valueProgressBar != 100) {
            progressSizeFiles = offlineProgressZipFilesSizes.size() + offlineProgressImages.size();
        } else {
            progressSizeFiles = sizeDownloaded;
        }

        if (getContext() != null) {
            String files = TWXDiskUsageKit.readableFileSize(progressSizeFiles);
            String total = TWXDiskUsageKit.readableFileSize(sizeToDownloadTotal);
            String text = titleText + "\n\n" + getContext().getResources().getString(R.string.download_progress_size).replace("%%PROGRESS_SIZE%%", files).replace("%%SIZE_TOTAL%%", total);
            textView.setText(text);
        }

        if (textMessageInRetry != null && textView != null && cancelButton != null) {
            if (cancelButton.getText().toString().equalsIgnoreCase(getResources().getString(R.string.error_view_retry))) {
                if (!textMessageInRetry.equalsIgnoreCase(textView.getText().toString())) {
                    if (valueProgressBarInRetry != 0) {
                        setCancelButton();
                    }
                }
            }
        }
    }

    /**
     * A cancelled Timer cannot be reused, so startTimer always builds a new one; purge drops the
     * cancelled task.
     */
    private void stopTimer() {
        if (timer != null) {
            timer.cancel();
            timer.purge();
        }
    }

    private void startTimer() {

        // The Timer thread only posts to handler, so checkIfProgresHasChanged and every view
        // access it makes run on the handler's thread.
        timer = new Timer();
        timerTask = new TimerTask() {
            public void run() {
                // check the progress on the main thread
                handler.post(new Runnable() {
                    public void run() {
                        checkIfProgresHasChanged();
                    }
                });
            }
        };

        // The first check and each later check happen every 7 seconds.
        int MILLISECONDS_OF_NOT_CHANGING_PROGRESS = 7000;

        timer.schedule(timerTask, MILLISECONDS_OF_NOT_CHANGING_PROGRESS, MILLISECONDS_OF_NOT_CHANGING_PROGRESS);
    }

    /**
     * Runs on each timer tick. Progress equal to the previous tick counts as a stall; finished
     * images count as progress, since the bar stands still while they download. Reported
     * errors show the retry button at once; otherwise the download is retried automatically until
     * retryCount passes MAX_RETRY_COUNT.
     */
    private void checkIfProgresHasChanged() {
        // Example: bar 32 with 3 finished images gives 35; if the next tick also yields 35, that
        // tick counts as a stall.
        int progressValue = valueProgressBar + offlineProgressImages.size();

        if (retryProgressValue == progressValue) {

            if (downloadErrorCount > 0) {
                //view error problem immediately
                setRetryButton();

            } else if (retryCount <= MAX_RETRY_COUNT) {
                retryCount = retryCount + 1;
                retryDownload();
            } else {
                setRetryButton();
            }
        }
        // Stored on every tick, so each tick is compared only with the one before it.
        retryProgressValue = progressValue;
    }

    /**
     * The timer is stopped before removal so no tick fires on a detached fragment; if the commit
     * throws IllegalStateException, the fragment stays but its timer is already stopped.
     */
    private void autoDestroyFragment() {
        stopTimer();
        try {
            getActivity().getSupportFragmentManager().beginTransaction().remove(this).commit();
        } catch (IllegalStateException e) {
        }
    }

    /**
     * Seeds each zip at 0 percent using only the keys; entries already present, such as those
     * restored from arguments, are reset to 0 as well.
     */
    public void setDefaultOfflineFileSizeProgress(Map<String, Long> offlineProgressZipFiles) {
        for (Map.Entry<String, Long> entry : offlineProgressZipFiles.entrySet()) {
            this.offlineProgressZipFiles.put(entry.getKey(), 0);
        }
        progressBarHorizontal.setIndeterminate(false);
        progressBarHorizontal.setProgress(0);
    }

    /**
     * Returns the fragment's own map rather than a copy, so callers see later updates as they
     * happen.
     */
    public Map<String, Integer> getOfflineProgressZipFiles() {
        return offlineProgressZipFiles;
    }

    /**
     * Called from onCreateView and again whenever a bundle brings a style, so the view fields must
     * already be bound.
     */
    private void setColors(View view) {
        if (style != null) {

            // SET COLORS
            progressBarHorizontal.getIndeterminateDrawable().setColorFilter(BlendModeColorFilterCompat.createBlendModeColorFilterCompat(TWXColorKit.parseColor(style.getTextColor()), BlendModeCompat.SRC_IN));
            progressBarHorizontal.setProgressTintList(ColorStateList.valueOf(TWXColorKit.parseColor(style.getTextColor())));
            cancelButton.setTextColor(TWXColorKit.parseColor(style.getTextColor()));
            cancelButton.setBackgroundColor(TWXColorKit.parseColor(style.getBackgroundColor()));
            cancelButton.setStrokeColor(ColorStateList.valueOf(TWXColorKit.parseColor(style.getTextColor())));
            textView.setTextColor(TWXColorKit.parseColor(style.getTextColor()));
            view.setBackgroundColor(TWXColorKit.parseColor(style.getBackgroundColor()));
        } else {

            // SET COLORS
            progressBarHorizontal.getIndeterminateDrawable().setColorFilter(BlendModeColorFilterCompat.createBlendModeColorFilterCompat(Color.BLACK, BlendModeCompat.SRC_IN));
            progressBarHorizontal.setProgressTintList(TWXColorKit.setButtonColorTint(Color.BLACK, Color.BLACK, Color.BLACK));
            cancelButton.setBackgroundColor(Color.WHITE);
            cancelButton.setStrokeColor(ColorStateList.valueOf(Color.BLACK));
            cancelButton.setTextColor(Color.BLACK);
            textView.setTextColor(Color.BLACK);
            view.setBackgroundColor(Color.WHITE);
        }
    }

    /**
     * Applies a later bundle to an existing view with the same parsing as the arguments; the view
     * must exist because fields such as textView are used directly.
     */
    public void setData(Bundle bundle) {
        if (bundle != null) {
            getBundleData(bundle);
            setColors(view);
        } else {
            progressBarHorizontal.setIndeterminate(true);
        }
    }

    /**
     * Zero or missing values leave the current totals untouched, so a partial bundle cannot reset
     * them; unlike getBundleData, it neither redraws nor clears the bundle.
     */
    public void setTotalToDownload(Bundle bundle) {
        if (bundle != null) {
            if (bundle.getLong("totalSizeToDownload", 0) != 0) {
                this.sizeToDownloadTotal = bundle.getLong("totalSizeToDownload");
            }
            if (bundle.getLong("sizedownloaded", 0) != 0) {
                this.sizeDownloaded = bundle.getLong("sizedownloaded");
            }
        }
    }

    private void getBundleData(Bundle bundle) {

        TWXContentItem node = bundle.getParcelable(FIRST_CONTENT_ITEM);

        if (node != null) {
            // This first lookup uses the view's current size, which may still be zero before
            // layout, and only decides whether the image is shown; the posted block runs after
            // layout and loads only once both dimensions are positive.
            String coverImageUrl = node.getCoverImageUrl(false, imageView.getWidth(), imageView.getHeight());
            if (coverImageUrl != null) {
                imageView.setVisibility(View.VISIBLE);
                imageView.post(() -> {
                    if (imageView.getWidth() > 0) {
                        if (imageView.getHeight() > 0) {
                            Picasso.get().load(node.getCoverImageUrl(false, imageView.getWidth(), imageView.getHeight())).into(imageView);
                        }
                    }
                });

            }
        }

        // Falls back to an empty title when the key is missing, so the text never starts with a
        // null title.
        this.titleText = bundle.getString(TITLE, "");
        if (titleText != null) {
            textView.setText(titleText);
        }
        if (bundle.getLong("sizedownloaded", 0) != 0) {
            this.sizeDownloaded = bundle.getLong("sizedownloaded");
        }
        if (bundle.getParcelable(STYLE) != null) {
            style = bundle.getParcelable(STYLE);
            setColors(view);
        }

        // Each map present replaces the fragment's map outright rather than merging, so restored
        // percentages and finished sets carry over into this overlay.
        if (bundle.getSerializable("offlineProgressImages") != null) {
            this.offlineProgressImages = (Map<String, String>) bundle.getSerializable("offlineProgressImages");
        }

        if (bundle.getSerializable("offlineProgressZipFiles") != null) {
            this.offlineProgressZipFiles = (Map<String, Integer>) bundle.getSerializable("offlineProgressZipFiles");
        }

        if (bundle.getSerializable("offlineProgressArticles") != null) {
            this.offlineProgressArticles = (Map<String, String>) bundle.getSerializable("offlineProgressArticles");
        }


        // The saved label decides the button state; restoring the retry label also shows the error
        // text and makes progress updates be ignored.
        if (bundle.getString(BUTTON_TEXT) != null) {
            if (bundle.getString(BUTTON_TEXT).equalsIgnoreCase(getResources().getString(R.string.error_view_retry))) {
                setRetryButton();
            } else {
                setCancelButton();
            }
        }

        if (bundle.getLong("totalSizeToDownload", 0) != 0) {
            this.sizeToDownloadTotal = bundle.getLong("totalSizeToDownload");
        }

        // Progress is recomputed only when both size maps are present, after the total has been
        // read; the image-size map is only checked for presence.
        if (bundle.getSerializable("offlineZipFilesSize") != null && bundle.getSerializable("offlineImagesSize") != null) {

            Map<String, Long> offlineZipFilesSizes = (Map<String, Long>) bundle.getSerializable("offlineZipFilesSize");
            Map<String, Integer> imagesSizes = (Map<String, Integer>) bundle.getSerializable("offlineImagesSize");
            if (offlineZipFilesSizes != null && imagesSizes != null) {
                calculateOfflineProgress(offlineZipFilesSizes);
            }
        }

        progressBarHorizontal.setVisibility(View.VISIBLE);
        progressBarHorizontal.setIndeterminate(false);

        // Clearing empties this same Bundle object, so a later read of it, such as the arguments
        // on a recreated view, finds no keys and titleText falls back to empty.
        bundle.clear();
    }

    private void setCancelButton() {
        if (cancelButton != null) {
            if (getContext() != null) {
                // The label changes only when it differs and is mirrored to the host activity;
                // switching to stop makes progress updates count again.
                if (!cancelButton.getText().toString().equalsIgnoreCase(getContext().getResources().getString(R.string.offline_button_stop))) {
                    cancelButton.setText(R.string.offline_button_stop);
                    ((TWXBaseCollectionActivity) getActivity()).setButtonText(getResources().getString(R.string.offline_button_stop));
                }
            }
        }
    }

    /**
     * The label change is skipped when it already reads retry, but the error text is rewritten on
     * every call, replacing any size readout.
     */
    private void setRetryButton() {

        if (getContext() != null) {
            if (!cancelButton.getText().toString().equalsIgnoreCase(getContext().getResources().getString(R.string.error_view_retry))) {
                cancelButton.setText(R.string.error_view_retry);
                ((TWXBaseCollectionActivity) getActivity()).setButtonText(getResources().getString(R.string.error_view_retry));
            }
        }

        if (getContext() != null) {
            String text = titleText + "\n\n" + getContext().getResources().getString(R.string.error_download);
            textView.setText(text);
        }
    }

    /**
     * Asks the activity to restart the download only when attached, but always sets the label back
     * to stop so updates are accepted again.
     */
    private void retryDownload() {
        if (getActivity() != null) {
            ((TWXBaseCollectionActivity) getActivity()).retryToggleOfflineOptionCollectionOnline();
        }
        setCancelButton();
    }


    /**
     * Progress never clears this count; only the user's retry tap resets it.
     */
    public void increseDownloadError() {
        downloadErrorCount = downloadErrorCount + 1;
    }

    /**
     * Last percentage drawn by calculateOfflineProgress, or 100 after setCompleteProgressBar.
     */
    public int getValueProgressBar() {
        return valueProgressBar;
    }
}
