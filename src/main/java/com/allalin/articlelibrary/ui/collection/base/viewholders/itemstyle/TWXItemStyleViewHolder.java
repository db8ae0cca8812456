/*
 * Draws one content item inside a ConstraintLayout, following a style built from image, text, line
 * and status layers, and reuses child views from one bind to the next. onBind sets the click
 * handlers and background, then onBindPost resets the per-bind counters, binds image layers, text
 * layers, line layers and status layers in that order, and cleanup detaches pooled views that this
 * bind did not use. Every kind of child view has a pool list and an index: binding takes the view
 * at the index or creates and appends a new one, then advances the index. Each text layer gets a
 * container with five vertical sections, and flags kept across that layer route each line into one
 * section. Constraints go into a ConstraintSet that is applied only when the style is not equal to
 * the one from the previous bind.
 */
package com.allalin.articlelibrary.ui.collection.base.viewholders.itemstyle;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.Layout;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import com.squareup.picasso.Callback;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.allalin.articlelibrary.R;
import com.allalin.articlelibrary.data.room.RoomCallback;
import com.allalin.articlelibrary.data.room.TWXDatabase;
import com.allalin.articlelibrary.data.room.TWXDatabaseHelper;
import com.allalin.articlelibrary.data.room.models.TWXCollection;
import com.allalin.articlelibrary.data.room.models.TWXContentItem;
import com.allalin.articlelibrary.data.room.models.TWXCustomFont;
import com.allalin.articlelibrary.data.room.models.TWXItemStyle;
import com.allalin.articlelibrary.data.room.models.TWXProject;
import com.allalin.articlelibrary.data.room.models.style.TWXBaseLayer;
import com.allalin.articlelibrary.data.room.models.style.TWXColor;
import com.allalin.articlelibrary.data.room.models.style.TWXImageLayer;
import com.allalin.articlelibrary.data.room.models.style.TWXInsets;
import com.allalin.articlelibrary.data.room.models.style.TWXLineLayer;
import com.allalin.articlelibrary.data.room.models.style.TWXTextLayer;
import com.allalin.articlelibrary.data.room.models.style.TWXTextLayout;
import com.allalin.articlelibrary.data.room.models.style.TWXTextLine;
import com.allalin.articlelibrary.data.room.models.style.TWXTextStyle;
import com.allalin.articlelibrary.kits.TWXColorKit;
import com.allalin.articlelibrary.kits.TWXPixelKit;
import com.allalin.articlelibrary.kits.core.TWXLogger;
import com.allalin.articlelibrary.ui.base.TWXTextView;
import com.allalin.articlelibrary.ui.collection.base.adapter.TWXBaseCollectionAdapter;
import com.allalin.articlelibrary.ui.collection.base.decoration.TWXBorderDrawable;
import com.allalin.articlelibrary.util.categories.TWXString;
import com.allalin.pageslibrary.viewholders.base.TWXBaseViewHolder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The generic type makes baseView the ConstraintLayout created in the constructor. Image views,
 * line views and text-layer containers are added straight to it, and their order among its
 * children follows the order in which they are bound.
 */
public class TWXItemStyleViewHolder extends TWXBaseViewHolder<ConstraintLayout> {

    /**
     * Style from the last bind, compared with equals. When the new style is equal, steps guarded
     * by hadPrevious skip constraints, padding, image backgrounds and line borders, because the
     * same pooled views at the same indexes still carry them from the earlier bind.
     */
    private TWXItemStyle previousStyle;
    private final TWXBaseCollectionAdapter.CollectionAdapterListener listener;

    /**
     * Pools of child views that outlive a single bind. A list grows only when a bind needs more
     * views than it holds. After the bind, entries at or past the matching index are detached. For
     * every pool except the containers they are also dropped from the list.
     */
    private final ArrayList<TWXTextView> textViews = new ArrayList<>();
    private final ArrayList<ImageView> iconViews = new ArrayList<>();
    private final ArrayList<ImageView> imageViews = new ArrayList<>();
    private final ArrayList<View> lineViews = new ArrayList<>();
    private final ArrayList<ConstraintLayout> constriantLayouts = new ArrayList<>();

    /**
     * Count of views of each kind taken during the current bind. reset() sets them to zero, each
     * bind step increments one after it takes a view, and cleanup() treats them as the cut-off
     * between used and unused entries.
     */
    private int textIndex;
    private int imageIndex;
    private int iconIndex;
    private int lineIndex;
    private int constraintIndex;

    /**
     * Cleared when a reused view already shows the requested image or icon. While false, cleanup()
     * leaves that pool untouched; reset() sets them again for each bind.
     */
    private boolean shouldCleanImageViews = true;
    private boolean shouldCleanIconViews = true;

    /**
     * The five sections of the container most recently returned by onBindContainer. Text and icon
     * views for the current text layer are added to these fields, so onBindContainer must run
     * before that layer's lines are bound.
     */
    private LinearLayout topLayout;
    private LinearLayout centerBottomLayout;
    private LinearLayout centerTopLayout;
    private LinearLayout centerLayout;
    private LinearLayout bottomLayout;

    /**
     * Routing state for one text layer. textLayerHasCenter is computed in advance from all lines.
     * The textLayerHad flags record which sections have received a view, or for the center
     * section, that a vertically centered line has been reached. lastCenterIndex is the position
     * of the last centered line, and prevHadBottom tells whether the previous placed line had a
     * bottom margin.
     */
    private boolean textLayerHasCenter = false;
    private boolean textLayerHadTop = false;
    private boolean textLayerHadCenterTop = false;
    private boolean textLayerHadCenter = false;
    private boolean textLayerHadCenterBottom = false;
    private boolean textLayerHadBottom = false;
    private int lastCenterIndex = 0;
    private boolean prevHadBottom = false;

    /**
     * Arrangements for the five sections, supplied by the constructor. After a text layer's lines
     * are placed, exactly one of them is applied to that layer's container, picked by which
     * sections received content.
     */
    private final ConstraintSet centerSet;
    private final ConstraintSet noCenterSet;
    private final ConstraintSet centerButCenterInvisible;

    /**
     * Read only in onBindImageView. When it is null, no image URL is resolved, the url stays
     * empty, and nothing is loaded.
     */
    private TWXProject project;

    public TWXItemStyleViewHolder(Context context, TWXBaseCollectionAdapter.CollectionAdapterListener listener,
                                  ConstraintSet centerSet, ConstraintSet noCenterSet, ConstraintSet centerButCenterInvisible, TWXProject project) {
        // baseView is a new ConstraintLayout for each holder, so the pools below fill only with
        // views this holder creates.
        super(context, new ConstraintLayout(context));
        this.listener = listener;
        this.centerSet = centerSet;
        this.noCenterSet = noCenterSet;
        this.centerButCenterInvisible = centerButCenterInvisible;
        this.project = project;
    }

    public final void onBind(TWXContentItem item, TWXItemStyle style, List<TWXCustomFont> customFonts, boolean isPreview) {
        // Listeners are set again on every bind so they capture the current item. With a null
        // listener, a click does nothing.
        baseView.setOnClickListener(v -> {
            if (listener != null) listener.onContentItemClicked(item);
        });

        baseView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (listener != null && item != null) listener.onContentItemLongClicked(item);
                // Returning true consumes the long press even when no listener is set, so no
                // ordinary click follows it.
                return true;
            }
        });

        // style must be non-null here because its getters are called directly. A null background
        // colour falls back to transparent.
        baseView.setBackgroundColor(toColor(style.getBackgroundColor(), Color.TRANSPARENT));
        ConstraintSet set = new ConstraintSet();
        // On the first bind previousStyle is null, so hadPrevious comes out false and the full
        // layout work runs.
        boolean hadPrevious = style.equals(previousStyle);
        // Example: a second bind with an equal style leaves set empty and skips applyTo. The
        // reused views keep the constraints applied during the earlier bind while their content is
        // refreshed.
        onBindPost(item, style, set, hadPrevious, style.getTextLayers(), style.getImageLayers(),
                style.getLineLayers(), style.getStatusLayers(), item.getTextLibrary(), customFonts, isPreview);

        if (!hadPrevious) {
            // Applied only after every child has been added, because the constraints refer to
            // child ids that must already be inside baseView.
            set.applyTo(baseView);
        }
        // Saved after binding so the next call can compare against it.
        previousStyle = style;
    }

    public boolean onUnbind() {

        // No work is done on unbind; false is returned unconditionally.
        return false;
    }

    /**
     * reset() has to run first and cleanup() last, because cleanup uses the indexes counted by the
     * steps in between. The order of the steps decides the order of children in baseView: images,
     * then text containers, then lines, then status containers. Status layers share the text, icon
     * and container pools, so their views come after those of the text layers in the same lists.
     */
    protected void onBindPost(final TWXContentItem item, final TWXItemStyle style, final ConstraintSet set, final boolean hadPrevious,
                              @Nullable final List<TWXTextLayer> textLayers, @Nullable final List<TWXImageLayer> imageLayers,
                              @Nullable final List<TWXLineLayer> lineLayers, @Nullable final List<TWXTextLayer> statusLayers,
                              final Map<String, String> textLib, List<TWXCustomFont> customFonts, boolean isPreview) {
        reset();
        onBindTWXImageLayers(imageLayers, hadPrevious, item, set, isPreview);
        onBindTWXTextLayers(item, textLayers, customFonts, hadPrevious, textLib, set, isPreview);
        onBindTWXLineLayers(lineLayers, set, hadPrevious);
        onBindTWXTextLayers(item, statusLayers, customFonts, hadPrevious, textLib, set, isPreview);
        cleanup();
    }

    protected void onBindTWXImageLayers(List<TWXImageLayer> imageLayers, boolean hadPrevious, TWXContentItem item, ConstraintSet set, boolean isPreview) {
        // A null list binds nothing. A layer whose image name is null is skipped inside
        // onBindImageView and takes no pooled view.
        if (imageLayers == null) return;
        for (TWXImageLayer imageLayer : imageLayers) {
            onBindImageView(hadPrevious, imageLayer, baseView, item, set, isPreview);
        }
    }

    /**
     * For each text layer this gets a container, clears the routing state, scans the lines once to
     * find vertical centering, and then binds each line. Both onBindTextView and onBindIconView
     * are called for every line. The text path acts unless the remapped text is the
     * download-status token. The icon path acts only for that token on a collection-link item. A
     * token line on any other item produces neither a text view nor an icon.
     */
    protected void onBindTWXTextLayers(TWXContentItem item, List<TWXTextLayer> textLayers, List<TWXCustomFont> customFonts, boolean hadPrevious, Map<String, String> textLib, ConstraintSet set, boolean isPreview) {
        if (textLayers == null) return;
        for (TWXTextLayer textLayer : textLayers) {
            ConstraintLayout containerLayout = onBindContainer(hadPrevious, textLayer, set, isPreview);
            // Cleared for every layer because the flags describe the sections of one container.
            // reset() only clears them once per bind.
            textLayerHasCenter = false;
            textLayerHadTop = false;
            textLayerHadCenterTop = false;
            textLayerHadCenter = false;
            textLayerHadCenterBottom = false;
            textLayerHadBottom = false;
            lastCenterIndex = 0;
            prevHadBottom = false;
            // With null text lines the container is still added, but no section set is applied and
            // no section visibility is changed.
            if (textLayer.getTextLines() != null) {
                for (int i = 0; i < textLayer.getTextLines().size(); i++) {
                    TWXTextLine textLine = textLayer.getTextLines().get(i);
                    if (textLine.getLayout() != null && textLine.getLayout().getCenterVertically()) {
                        textLayerHasCenter = true;
                        lastCenterIndex = i;
                    }
                }
                for (int i = 0; i < textLayer.getTextLines().size(); i++) {
                    TWXTextLine textLine = textLayer.getTextLines().get(i);
                    // The text step runs before the icon step for the same index, so flags it sets
                    // are already visible when the icon of that index is routed.
                    onBindTextView(textLine, textLib, customFonts, i, isPreview);
                    onBindIconView(item, textLine, textLib, i, isPreview);
                }
                // Any centered line, including a skipped one that only set the flag, selects
                // centerSet. Content only in the center-top or center-bottom sections selects
                // centerButCenterInvisible. Anything else selects noCenterSet.
                if (textLayerHadCenter) {
                    centerSet.applyTo(containerLayout);
                } else if (textLayerHadCenterBottom || textLayerHadCenterTop) {
                    centerButCenterInvisible.applyTo(containerLayout);
                } else {
                    noCenterSet.applyTo(containerLayout);
                }
                // Sections that received no view are set to GONE so they take no space. The center
                // section is not hidden here, and how it appears is left to the set applied above.
                if (!textLayerHadCenterTop) {
                    centerTopLayout.setVisibility(View.GONE);
                }
                if (!textLayerHadCenterBottom) {
                    centerBottomLayout.setVisibility(View.GONE);
                }
                if (!textLayerHadBottom) {
                    bottomLayout.setVisibility(View.GONE);
                }
                if (!textLayerHadTop) {
                    topLayout.setVisibility(View.GONE);
                }
            }
        }
    }

    protected void onBindTWXLineLayers(List<TWXLineLayer> lineLayers, ConstraintSet set, boolean hadPrevious) {
        // A null list binds nothing. A line layer whose width is not above zero is skipped inside
        // onBindLineView without taking a pooled view.
        if (lineLayers == null) return;
        for (TWXLineLayer lineLayer : lineLayers) {
            onBindLineView(hadPrevious, lineLayer, baseView, set);
        }
    }

    /**
     * Must run before any layer is bound. It also arms the image and icon clean flags again so
     * that a skip from an earlier bind does not carry over.
     */
    protected void reset() {
        textIndex = 0;
        imageIndex = 0;
        iconIndex = 0;
        lineIndex = 0;
        constraintIndex = 0;
        shouldCleanImageViews = true;
        shouldCleanIconViews = true;
        textLayerHasCenter = false;
        textLayerHadTop = false;
        textLayerHadCenterTop = false;
        textLayerHadCenter = false;
        textLayerHadCenterBottom = false;
        textLayerHadBottom = false;
        lastCenterIndex = 0;
        prevHadBottom = false;
    }

    /**
     * Icon and image pools are left whole when a matching view was kept. Example: the earlier bind
     * used three text views and this one used one, so textIndex is 1 and entries 2 and then 1 are
     * detached and removed, leaving one pooled view.
     */
    protected void cleanup() {

        if (shouldCleanIconViews)
            cleanUpView(iconViews, iconIndex, true);
        if (shouldCleanImageViews)
            cleanUpView(imageViews, imageIndex, true);
        cleanUpView(lineViews, lineIndex, true);
        cleanUpView(textViews, textIndex, true);
        // Containers are only detached and stay in their list, so later binds can reuse them
        // together with their five sections, which are found again by id.
        cleanUpView(constriantLayouts, constraintIndex, false);
    }

    /**
     * Builds or reuses a view that draws a border line for a line layer. Only layers whose width
     * is above zero get a view and advance lineIndex. When the style changed, the border side
     * comes from the position string, the layer padding becomes constraint margins, and
     * layoutLayer places the view. The method returns null for skipped layers.
     */
    private View onBindLineView(boolean hadPrevious, TWXLineLayer line, ConstraintLayout parentView, ConstraintSet set) {
        View lineView = null;
        if (line.getLineWidth() > 0) {
            if (lineIndex < lineViews.size()) {
                lineView = lineViews.get(lineIndex);
            } else {
                lineView = new View(context);
                lineView.setId(View.generateViewId());
                lineViews.add(lineView);
            }
            // addView throws if the child already has a parent, so the view is detached first.
            // Re-adding it also moves it to the end of the child order.
            if (lineView.getParent() != null) ((ViewGroup) lineView.getParent()).removeView(lineView);
            parentView.addView(lineView);

            if (!hadPrevious) {
                if (line.getLinePosition() != null) {
                    // The comparisons are exact and case-sensitive. A position equal to one of the
                    // four names turns on that one side, and any other string turns on none.
                    lineView.setBackground(new TWXBorderDrawable(Color.TRANSPARENT, toColor(line.getLineColor(), Color.BLACK), toPx(line.getLineWidth()),
                            (line.getLinePosition().equals("left")),
                            (line.getLinePosition().equals("right")),
                            (line.getLinePosition().equals("top")),
                            (line.getLinePosition().equals("bottom"))));
                } else {
                    lineView.setBackground(new TWXBorderDrawable(Color.TRANSPARENT, toColor(line.getLineColor(), Color.BLACK), toPx(line.getLineWidth()), false, false, false, false));
                }
                // A line layer's padding becomes constraint margins on the line view rather than
                // view padding, so the border is offset inside the parent.
                TWXInsets lineInsets = line.getPadding();
                if (lineInsets != null) {
                    if (lineInsets.getLeft() != null)
                        set.setMargin(lineView.getId(), ConstraintSet.START, toPx(lineInsets.getLeft()));
                    if (lineInsets.getRight() != null)
                        set.setMargin(lineView.getId(), ConstraintSet.END, toPx(lineInsets.getRight()));
                    if (lineInsets.getBottom() != null)
                        set.setMargin(lineView.getId(), ConstraintSet.BOTTOM, toPx(lineInsets.getBottom()));
                    if (lineInsets.getTop() != null)
                        set.setMargin(lineView.getId(), ConstraintSet.TOP, toPx(lineInsets.getTop()));
                }
                layoutLayer(line, lineView.getId(), set);
            }
            // Advanced only for lines that were drawn, so cleanup counts exactly the views in use.
            lineIndex++;
        }
        return lineView;
    }

    /**
     * Linear search that returns the first font whose id equals the given one. It returns null
     * when the list is null or nothing matches, and the caller then falls back to system families.
     */
    private TWXCustomFont getCustomFont(String id, List<TWXCustomFont> customFonts) {
        if (customFonts == null) {
            return null;
        } else {
            for (TWXCustomFont customFont : customFonts) {
                if (customFont.getId().equals(id)) {
                    return customFont;
                }
            }
        }
        return null;
    }

    /**
     * Handles image layers with a non-null image name. It takes a pooled view and resolves a URL
     * from the item, with the network allowed unless the project is in offline mode. The URL part
     * before the query marks the picture shown. If the view's tag already matches, the view is
     * kept as it is and the method returns null. Otherwise it clears the picture, restyles the
     * view when the style changed, moves it to the end of parentView, and posts the load.
     */
    private ImageView onBindImageView(boolean hadPrevious, TWXImageLayer image, ConstraintLayout parentView, TWXContentItem content, ConstraintSet set, boolean isPreview) {
        String url = "";
        ImageView imageView = null;
        if (image.getImage() != null) {
            if (imageIndex < imageViews.size()) {
                imageView = imageViews.get(imageIndex);
            } else {
                imageView = new ImageView(context);
                imageView.setId(View.generateViewId());
                imageViews.add(imageView);
            }

			String preferredImage = image.getImage();
			if (content.hasImage(preferredImage) && project != null) {
				// The current view size is passed along. A newly created view has not been laid
				// out yet, so its width and height are 0.
				url = content.getImage(preferredImage, !(project.isOfflineMode()), imageView.getWidth(), imageView.getHeight());
				// Example: for "img.jpg?w=100" the tag is "img.jpg", so the same image requested
				// at another size counts as already shown.
				String tag = url.substring(0, url.indexOf("?"));
				// The view already shows this image, so the method returns after advancing
				// imageIndex past it. The clean flag is cleared so cleanup() does not detach the view.
				if (imageView != null && tag != null && imageView.getTag() != null && imageView.getTag().toString().equalsIgnoreCase(tag)) {
					shouldCleanImageViews = false;
					imageIndex++;
					return null;
				} else {
					imageView.setTag(tag);
				}
			} else {
				// The picture is cleared below, so the view no longer shows an earlier item's image.
				imageView.setTag(null);
			}
			// Cleared before the new load so the earlier picture is not shown while loading is in
			// progress.
			imageView.setImageDrawable(null);
			if (!hadPrevious) {
				if (isPreview) {
					imageView.setBackground(debugDrawable(toColor(image.getBackgroundColor(), Color.TRANSPARENT), Color.BLUE));
				} else {
					imageView.setBackgroundColor(toColor(image.getBackgroundColor(), Color.TRANSPARENT));
				}

				if (content.getTitle() != null) {
					// Set only when the title is non-null, and it reads as the content type, a
					// space, then the title.
					imageView.setContentDescription(content.getContentType() + " " + content.getTitle());
				}
				setPadding(imageView, image.getPadding());
				layoutLayer(image, imageView.getId(), set);
			}
            if (imageView.getParent() != null)
				((ConstraintLayout)imageView.getParent()).removeView(imageView);
            parentView.addView(imageView);

			String finalUrl = url;
			ImageView finalImageView = imageView;
			// Copies are needed because url and imageView are reassigned above and a lambda can
			// only capture effectively final locals. Posting runs the load after the view has been
			// attached, when the parent may already have a size.
			imageView.post(() -> setImageStyleConstant(finalUrl, parentView, image, finalImageView, true));

            // Both this path and the early return advance imageIndex, so a kept view also counts
            // as used.
            imageIndex++;
        }
        return imageView;
    }

    /**
     * An empty URL loads nothing and leaves the cleared drawable. With offLine true, Picasso is
     * limited to cached data, and on error the load is retried once with the network allowed.
     */
    private void setImageStyleConstant(final String url, final ConstraintLayout parentView, final TWXImageLayer image, final ImageView finalImageView, boolean offLine) {
        // The first call from onBindImageView passes offLine true, so the cache is tried before
        // the network.
        if (!url.isEmpty()) {
            try {
                RequestCreator creator;
                if (offLine) {
                    creator = Picasso.get()
                            .load(url)
                            .networkPolicy(NetworkPolicy.OFFLINE);
                } else {
                    creator = Picasso.get().load(url);
                }

                // Each mode sets a Picasso transform and a matching ImageView scale type, and
                // unknown modes fall to center. A null mode makes the string switch throw a
                // NullPointerException, which the catch below logs, and nothing is loaded.
                switch (image.getContentMode()) {
                    case "scaleToFill":
                        creator.centerInside();
                        finalImageView.setScaleType(ImageView.ScaleType.FIT_XY);
                        break;
                    case "scaleAspectFit":
                        creator.centerInside();
                        finalImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        break;
                    case "scaleAspectFill":
                        creator.centerCrop();
                        finalImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        break;
                    case "center":
                    default:
                        creator.centerInside();
                        finalImageView.setScaleType(ImageView.ScaleType.CENTER);
                }

                // The target is the parent's size minus the image view's own padding. Example: a
                // parent of 300 by 200 with 10 px padding on each side gives 280 by 180.
                int width = parentView.getWidth() - finalImageView.getPaddingLeft() - finalImageView.getPaddingRight();
                int height = parentView.getHeight() - finalImageView.getPaddingTop() - finalImageView.getPaddingBottom();

                // Before layout the parent size is 0, so fit() is used instead, which makes
                // Picasso wait until the view has been measured.
                if (width > 0 && height > 0) {
                    creator.resize(width, height).into(finalImageView, new Callback() {
                        @Override
                        public void onSuccess() {

                        }

                        @Override
                        public void onError(Exception e) {
                            // The retry passes false, so a second failure triggers no further
                            // retry.
                            if (offLine) setImageStyleConstant(url, parentView, image, finalImageView, false);
                        }
                    });
                } else {
                    creator.fit().into(finalImageView, new Callback() {
                        @Override
                        public void onSuccess() {

                        }

                        @Override
                        public void onError(Exception e) {
                            if (offLine) setImageStyleConstant(url, parentView, image, finalImageView, false);
                        }
                    });
                }
            } catch (Exception e) {
                // Any error during setup is logged, and the view keeps the cleared drawable.
                TWXLogger.error(e);
            }
        }
    }

    /**
     * Outline drawn in preview mode: a border of width 3 on all four sides, drawn inside. With the
     * inner border set, setPadding does not add these widths. A fully transparent fill is replaced
     * by a random colour ANDed with 0x55FFFFFF, which keeps its RGB and limits the alpha bits to
     * those in 0x55, leaving the fill mostly see-through.
     */
    private Drawable debugDrawable(int bg, int border) {
        TWXBorderDrawable drawable;

        if (Color.alpha(bg) != 0) {
            drawable = new TWXBorderDrawable(bg, border, 3, true, true, true, true);
            drawable.setInnerBorder(true);
        } else {
            drawable = new TWXBorderDrawable(TWXColorKit.randomColor() & 0x55FFFFFF, border, 3, true, true, true, true);
            drawable.setInnerBorder(true);
        }
        return drawable;
    }

    /**
     * Binds one text line into a pooled TWXTextView. It applies the text transform, the style
     * (background, colour, font, alignment, line height), the layout (padding, margins, gravity,
     * width, section, max lines), and then size and ellipsis. It returns null without taking a
     * view when the remapped text is null or equals the download-status token.
     */
    private TextView onBindTextView(TWXTextLine textLine, Map<String, String> textLib, List<TWXCustomFont> customFonts, int pos, boolean isPreview) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        TWXTextView textView = null;
        // The raw text goes through the text library first, so the token check and the transforms
        // work on the remapped string.
        String proposedText = TWXString.remapString(textLine.getText(), textLib);

        if (proposedText != null && !proposedText.equalsIgnoreCase(ICON_DOWNLOAD_STATUS)) {

            if (textIndex < textViews.size()) {
                textView = textViews.get(textIndex);
            } else {
                textView = new TWXTextView(context);
                textView.setId(View.generateViewId());
                textViews.add(textView);
            }

            if (textLine.getStyle() != null && textLine.getStyle().getTextTransform() != null) {
                String transform = textLine.getStyle().getTextTransform();
                // Values other than the three names leave the text unchanged.
                switch (transform) {
                    case "uppercase":
                        proposedText = proposedText.toUpperCase();
                        break;
                    case "lowercase":
                        proposedText = proposedText.toLowerCase();
                        break;
                    case "titlecase":
                        proposedText = TWXString.toTitleCase(proposedText);
                        break;
                }
            }
			// Blank text is kept as an invisible single space, so the view still holds one line of
			// height in its section.
			if (proposedText.trim().isEmpty()) {
				textView.setVisibility(View.INVISIBLE);
				textView.setText(" ");
			} else {
				textView.setVisibility(View.VISIBLE);
				textView.setText(proposedText);
			}

            // The default size is 16 sp, replaced only when the style's font gives a size.
            int textSize = spToPx(16);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                textView.setJustificationMode(Layout.JUSTIFICATION_MODE_NONE);

            if (textLine.getStyle() != null) {
                TWXTextStyle style = textLine.getStyle();

                if (isPreview) {
                    // Preview mode swaps the style's border for a red debug outline.
                    textView.setBackground(debugDrawable(toColor(style.getBackgroundColor(), Color.TRANSPARENT), Color.RED));
                } else {
                    textView.setBackground(new TWXBorderDrawable(toColor(style.getBackgroundColor(), Color.TRANSPARENT),
                            toColor(style.getBorderColor(), Color.BLACK),
                            toPx(style.getBorderWidth()),
                            style.isHasLeftBorder(),
                            style.isHasRightBorder(),
                            style.isHasTopBorder(),
                            style.isHasBottomBorder()));
                }

                // Missing colours fall back to black text.
                textView.setTextColor(toColor(style.getTextColor(), Color.BLACK));
                if (style.getFont() != null) {
                    // Text Size
                    if (style.getFont().getSize() != null) {
                        textSize = spToPx(style.getFont().getSize().floatValue());
                    }

                    TWXCustomFont curFont = getCustomFont(style.getFont().getId(), customFonts);

                    if (curFont != null) {
                        // A matching custom font takes priority, and the id-based family choice
                        // below is used only when there is none.
                        textView.setTypeface(curFont.getTypeface(context));
                    } else {
                        // Check if italic
                        int style_italic = Typeface.NORMAL;
                        // Substring tests run in order, so an id containing both "light" and
                        // "bold" gets the light family. "bold-italic" gives bold sans-serif with
                        // ITALIC. The font id must be non-null here.
                        if (style.getFont().getId().contains("italic")) {
                            style_italic = Typeface.ITALIC;
                        }

                        // Family
                        Typeface typeface;
                        if (style.getFont().getId().contains("thin")) typeface = Typeface.create("sans-serif-thin", style_italic);
                        else if (style.getFont().getId().contains("light")) typeface = Typeface.create("sans-serif-light", style_italic);
                        else if (style.getFont().getId().contains("medium")) typeface = Typeface.create("sans-serif-medium", style_italic);
                        else if (style.getFont().getId().contains("bold")) typeface = Typeface.create("sans-serif", style_italic | Typeface.BOLD);
                        else if (style.getFont().getId().contains("black")) typeface = Typeface.create("sans-serif-black", style_italic);
                        else typeface = Typeface.create("sans-serif", style_italic);
                        textView.setTypeface(typeface);
                    }
                } else {
                    // With no font the typeface is the default and the size stays at 16 sp.
                    textView.setTypeface(Typeface.DEFAULT);
                }
                // Alignment
                if (style.getTextAlignment() != null) {
                    // "justify" is start-aligned with inter-word justification from API level 26
                    // (Android O) onward; on earlier levels it is plain start alignment. Unknown
                    // values fall to start.
                    switch (style.getTextAlignment()) {
                        case "right":
                            textView.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
                            break;
                        case "justify":
                            textView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                                textView.setJustificationMode(Layout.JUSTIFICATION_MODE_INTER_WORD);
                            break;
                        case "center":
                            textView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                            break;
                        case "left":
                        default:
                            textView.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
                    }
                } else {
                    textView.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
                }

                // Line Height
                textView.setLineSpacing(0, (float) style.getLineHeightMultiple());
            } else {
                // Without a style, a recycled view goes back to plain defaults so it does not keep
                // the look of another line. The size still comes from the 16 sp default.
                textView.setBackgroundColor(Color.TRANSPARENT);
                textView.setTextColor(Color.BLACK);
                textView.setTextAlignment(View.TEXT_ALIGNMENT_INHERIT);
                textView.setLineSpacing(0, 1);
                textView.setTypeface(Typeface.DEFAULT);
            }

            if (textLine.getLayout() != null) {

                TWXTextLayout layout = textLine.getLayout();
                // The background is set above before this call, so setPadding can add the width of
                // an outer border.
                setPadding(textView, layout.getPadding());

                boolean hasStart = false;
                boolean hasEnd = false;
                boolean hasBottom = false;
                boolean hasTop = false;
                // A side counts as present whenever its value is non-null, even when it is 0 and
                // toPx returns 0.
                if (layout.getMargins() != null) {
                    TWXInsets margins = layout.getMargins();
                    if (margins.getLeft() != null) {
                        params.leftMargin = toPx(margins.getLeft());
                        hasStart = true;
                    }
                    if (margins.getRight() != null) {
                        params.rightMargin = toPx(margins.getRight());
                        hasEnd = true;
                    }
                    if (margins.getBottom() != null) {
                        params.bottomMargin = toPx(margins.getBottom());
                        hasBottom = true;
                    }
                    if (margins.getTop() != null) {
                        params.topMargin = toPx(margins.getTop());
                        hasTop = true;
                    }
                }

                // Example: left and right margins both set, without horizontal centering, gives
                // CENTER_HORIZONTAL gravity with MATCH_PARENT width so both margins inset the
                // line. Only a right margin gives END, and no side margins give START.
                if (layout.getCenterHorizontally()) {
                    params.gravity = Gravity.CENTER_HORIZONTAL;
                } else {
                    if (hasStart && hasEnd) {
                        params.gravity = Gravity.CENTER_HORIZONTAL;
                    } else if (hasEnd) {
                        params.gravity = Gravity.END;
                    } else {
                        params.gravity = Gravity.START;
                    }
                }

                if (hasStart && hasEnd && !layout.getCenterHorizontally()) {
                    params.width = LinearLayout.LayoutParams.MATCH_PARENT;
                } else {
                    params.width = LinearLayout.LayoutParams.WRAP_CONTENT;
                }

                // Centered lines go to the center section, and so does every line up to
                // lastCenterIndex once a centered line has been reached. Before the center, lines
                // go to top until one has a bottom margin without a top margin while the previous
                // line had none; from then on they go to center top. After the center, lines go to
                // center bottom until that same trigger, and then to bottom.
                if (layout.getCenterVertically() || (textLayerHadCenter && pos <= lastCenterIndex)) {
                    recycleTextViewIfNeeded(textView, centerLayout);
                    textLayerHadCenter = true;
                } else if (textLayerHasCenter) {
                    if (!textLayerHadCenter) {
                        if ((hasBottom && !hasTop && !prevHadBottom) || textLayerHadCenterTop) {
                            recycleTextViewIfNeeded(textView, centerTopLayout);
                            textLayerHadCenterTop = true;
                        } else {
                            recycleTextViewIfNeeded(textView, topLayout);
                            textLayerHadTop = true;
                        }
                    } else {
                        if ((hasBottom && !hasTop && !prevHadBottom) || textLayerHadBottom) {
                            recycleTextViewIfNeeded(textView, bottomLayout);
                            textLayerHadBottom = true;
                        } else {
                            recycleTextViewIfNeeded(textView, centerBottomLayout);
                            textLayerHadCenterBottom = true;
                        }
                    }
                } else if ((hasBottom && !hasTop && !prevHadBottom) || textLayerHadBottom) {
                    recycleTextViewIfNeeded(textView, bottomLayout);
                    textLayerHadBottom = true;
                } else {
                    textLayerHadTop = true;
                    recycleTextViewIfNeeded(textView, topLayout);
                }

                // null or 0 means no line limit.
                if (layout.getNumberOfLines() != null && layout.getNumberOfLines() != 0) {
                    //noinspection ConstantConditions
                    textView.setMaxLines(layout.getNumberOfLines());
                } else {
                    textView.setMaxLines(Integer.MAX_VALUE);
                }
                // Kept so that a run of lines with bottom margins does not fire the trigger on
                // each of them; only the first one after a line without a bottom margin counts.
                prevHadBottom = hasBottom;
            } else {
                setPadding(textView, null);
                textView.setMaxLines(Integer.MAX_VALUE);
            }

            // textSize is already in pixels from spToPx, so the pixel unit is used. Text beyond
            // the max lines is cut at the end with an ellipsis.
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            textView.setEllipsize(TextUtils.TruncateAt.END);
            textView.setLayoutParams(params);
            // Advanced only for bound text lines, which keeps cleanup's cut-off exact.
            textIndex++;
        } else {
            // A skipped line that centers vertically still marks the center as reached, so later
            // lines are placed below it.
            if (textLine.getLayout() != null && textLine.getLayout().getCenterVertically()) {
                textLayerHadCenter = true;
            }
        }
        return textView;
    }

    /**
     * Matched ignoring case after remapping. A line whose text is this token gets a status icon
     * instead of a text view.
     */
    private final String ICON_DOWNLOAD_STATUS = "{icon-download-status}";
    private final String COLLECTION_LINK = "collection-link";

    /**
     * Binds the download-status icon for a token line on a collection-link item, with the type
     * compared ignoring case. It takes a pooled ImageView, starts the asynchronous icon lookup,
     * and applies the line's style and layout the way onBindTextView does, including the same
     * section routing and shared flags. It returns null when the line does not qualify.
     */
    private ImageView onBindIconView(TWXContentItem item, TWXTextLine textLine, Map<String, String> textLib, int pos, boolean isPreview) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        ImageView imageView = null;
        String proposedText = TWXString.remapString(textLine.getText(), textLib);

		// The item's content type must be non-null once the token has matched.
		if (proposedText != null && proposedText.equalsIgnoreCase(ICON_DOWNLOAD_STATUS) && item.getContentType().equalsIgnoreCase(COLLECTION_LINK)) {

			if (iconIndex < iconViews.size()) {
				imageView = iconViews.get(iconIndex);
			} else {
				imageView = new ImageView(context);
				imageView.setId(View.generateViewId());
				iconViews.add(imageView);
			}

			// The picture is set later, from the database lookup, so at this point the view may
			// still show whatever it held before.
			displayDownloadStatusIcon(item, imageView);

            if (textLine.getStyle() != null) {
                TWXTextStyle style = textLine.getStyle();

                if (isPreview) {
                    imageView.setBackground(debugDrawable(toColor(style.getBackgroundColor(), Color.TRANSPARENT), Color.RED));
                } else {
                    imageView.setBackground(new TWXBorderDrawable(toColor(style.getBackgroundColor(), Color.TRANSPARENT),
                            toColor(style.getBorderColor(), Color.BLACK),
                            toPx(style.getBorderWidth()),
                            style.isHasLeftBorder(),
                            style.isHasRightBorder(),
                            style.isHasTopBorder(),
                            style.isHasBottomBorder()));
                }

                // The style's text colour tints the icon, and black is used when it is missing.
                imageView.setColorFilter(toColor(style.getTextColor(), Color.BLACK));

                // Alignment
                if (style.getTextAlignment() != null) {
                    // This gravity lasts only when the line has no layout, because the layout
                    // block below assigns params.gravity in every branch.
                    switch (style.getTextAlignment()) {
                        case "right":
                            params.gravity = Gravity.END;
                            break;
                        case "center":
                            params.gravity = Gravity.CENTER_HORIZONTAL;
                            break;
                        case "left":
                        case "justify":
                        default:
                            params.gravity = Gravity.START;
                    }
                } else {
                    params.gravity = Gravity.START;
                }
            } else {
                imageView.setBackgroundColor(Color.TRANSPARENT);
                imageView.setTextAlignment(View.TEXT_ALIGNMENT_INHERIT);
                // Without a style the icon is tinted gray.
                imageView.setColorFilter(Color.GRAY);
            }

            if (textLine.getLayout() != null) {

                TWXTextLayout layout = textLine.getLayout();
                setPadding(imageView, layout.getPadding());

                boolean hasStart = false;
                boolean hasEnd = false;
                boolean hasBottom = false;
                boolean hasTop = false;
                if (layout.getMargins() != null) {
                    TWXInsets margins = layout.getMargins();
                    if (margins.getLeft() != null) {
                        params.leftMargin = toPx(margins.getLeft());
                        hasStart = true;
                    }
                    if (margins.getRight() != null) {
                        params.rightMargin = toPx(margins.getRight());
                        hasEnd = true;
                    }
                    if (margins.getBottom() != null) {
                        params.bottomMargin = toPx(margins.getBottom());
                        hasBottom = true;
                    }
                    if (margins.getTop() != null) {
                        params.topMargin = toPx(margins.getTop());
                        hasTop = true;
                    }
                }

                if (layout.getCenterHorizontally()) {
                    params.gravity = Gravity.CENTER_HORIZONTAL;
                } else {
                    if (hasStart && hasEnd) {
                        params.gravity = Gravity.CENTER_HORIZONTAL;
                    } else if (hasEnd) {
                        params.gravity = Gravity.END;
                    } else {
                        params.gravity = Gravity.START;
                    }
                }

                if (hasStart && hasEnd && !layout.getCenterHorizontally()) {
                    params.width = LinearLayout.LayoutParams.MATCH_PARENT;
                } else {
                    params.width = LinearLayout.LayoutParams.WRAP_CONTENT;
                }

				// Same routing as for text lines. Text and icon lines share the flags, so an icon
				// changes where the lines after it go.
				if (layout.getCenterVertically() || (textLayerHadCenter && pos <= lastCenterIndex)) {
					recycleImageViewIfNeeded(imageView, centerLayout);
					textLayerHadCenter = true;
				} else if (textLayerHasCenter) {
					if (!textLayerHadCenter) {
						if ((hasBottom && !hasTop && !prevHadBottom) || textLayerHadCenterTop) {
							recycleImageViewIfNeeded(imageView, centerTopLayout);
							textLayerHadCenterTop = true;
						} else {
							recycleImageViewIfNeeded(imageView, topLayout);
							textLayerHadTop = true;
						}
					} else {
						if ((hasBottom && !hasTop && !prevHadBottom) || textLayerHadBottom) {
							recycleImageViewIfNeeded(imageView, bottomLayout);
							textLayerHadBottom = true;
						} else {
							recycleImageViewIfNeeded(imageView, centerBottomLayout);
							textLayerHadCenterBottom = true;
						}
					}
				} else if ((hasBottom && !hasTop && !prevHadBottom) || textLayerHadBottom) {
					recycleImageViewIfNeeded(imageView, bottomLayout);
					textLayerHadBottom = true;
				} else {
					textLayerHadTop = true;
					recycleImageViewIfNeeded(imageView, topLayout);
				}
				// Updated only for icons with a layout, as for text lines.
				prevHadBottom = hasBottom;
			} else {
				setPadding(imageView, null);
			}
			imageView.setLayoutParams(params);
            // Advanced only for bound icons, and cleanup uses it unless a kept icon cleared
            // shouldCleanIconViews.
            iconIndex++;
        } else {
            if (textLine.getLayout() != null && textLine.getLayout().getCenterVertically()) {
                textLayerHadCenter = true;
            }
        }
        return imageView;
    }

	/**
	 * Both branches end with the view appended to parent, so the order of views in a section
	 * follows line order even when a view moves between sections.
	 */
	private void recycleTextViewIfNeeded(TextView textView, ViewGroup parent) {
		if (textView.getParent() != null) {
			((ViewGroup) textView.getParent()).removeView(textView);
			parent.addView(textView);
		} else {
			parent.addView(textView);
		}
	}

	/**
	 * Same move-and-append as for text views, used for icon views.
	 */
	private void recycleImageViewIfNeeded(ImageView imageView, ViewGroup parent) {
		if (imageView.getParent() != null) {
			((ViewGroup) imageView.getParent()).removeView(imageView);
			parent.addView(imageView);
		} else {
			parent.addView(imageView);
		}
	}

	/**
	 * Reused containers have their sections found by the fixed resource ids, which are unique only
	 * within one container. New containers get a generated id and five vertical sections. The
	 * section fields are updated either way and then used by the line binds that follow. The
	 * container is moved to the end of baseView, preview outlines or plain backgrounds are
	 * applied, and when the style changed, padding and constraints are set from the layer.
	 */
	private ConstraintLayout onBindContainer(boolean hadPrevious, TWXTextLayer layer, ConstraintSet set, boolean isPreview) {
        ConstraintLayout containerLayout;

        if (constraintIndex < constriantLayouts.size()) {
            containerLayout = constriantLayouts.get(constraintIndex);
            centerTopLayout = containerLayout.findViewById(R.id.center_top_container);
            centerBottomLayout = containerLayout.findViewById(R.id.center_bottom_container);
            centerLayout = containerLayout.findViewById(R.id.center_container);
            topLayout = containerLayout.findViewById(R.id.top_container);
            bottomLayout = containerLayout.findViewById(R.id.bottom_container);
        } else {
            containerLayout = new ConstraintLayout(context);
            containerLayout.setId(View.generateViewId());

            centerTopLayout = new LinearLayout(context);
            centerTopLayout.setId(R.id.center_top_container);
            // Content in the center-top and bottom sections is aligned to the bottom edge of its
            // section.
            centerTopLayout.setGravity(Gravity.BOTTOM);
            centerTopLayout.setOrientation(LinearLayout.VERTICAL);

            centerBottomLayout = new LinearLayout(context);
            centerBottomLayout.setId(R.id.center_bottom_container);
            centerBottomLayout.setOrientation(LinearLayout.VERTICAL);

            centerLayout = new LinearLayout(context);
            centerLayout.setId(R.id.center_container);
            centerLayout.setOrientation(LinearLayout.VERTICAL);

            topLayout = new LinearLayout(context);
            topLayout.setId(R.id.top_container);
            topLayout.setOrientation(LinearLayout.VERTICAL);

            bottomLayout = new LinearLayout(context);
            bottomLayout.setOrientation(LinearLayout.VERTICAL);
            bottomLayout.setGravity(Gravity.BOTTOM);
            bottomLayout.setId(R.id.bottom_container);

            // Width 0 means match constraints, so section widths come from the set applied to the
            // container later.
            containerLayout.addView(topLayout, new ConstraintLayout.LayoutParams(0, ConstraintLayout.LayoutParams.WRAP_CONTENT));
            containerLayout.addView(centerTopLayout, new ConstraintLayout.LayoutParams(0, ConstraintLayout.LayoutParams.WRAP_CONTENT));
            containerLayout.addView(centerLayout, new ConstraintLayout.LayoutParams(0, ConstraintLayout.LayoutParams.WRAP_CONTENT));
            containerLayout.addView(centerBottomLayout, new ConstraintLayout.LayoutParams(0, ConstraintLayout.LayoutParams.WRAP_CONTENT));
            containerLayout.addView(bottomLayout, new ConstraintLayout.LayoutParams(0, ConstraintLayout.LayoutParams.WRAP_CONTENT));
            constriantLayouts.add(containerLayout);
        }

        // Removing a view that is not a child does nothing, so this works for both new and reused
        // containers and puts the container after views added earlier in this bind.
        baseView.removeView(containerLayout);
        baseView.addView(containerLayout);

        if (isPreview) {
            topLayout.setBackground(debugDrawable(Color.TRANSPARENT, Color.YELLOW));
            centerTopLayout.setBackground(debugDrawable(Color.TRANSPARENT, Color.MAGENTA));
            centerLayout.setBackground(debugDrawable(Color.TRANSPARENT, TWXColorKit.parseColor("#800080")));
            centerBottomLayout.setBackground(debugDrawable(Color.TRANSPARENT, TWXColorKit.parseColor("#ffc3a0")));
            bottomLayout.setBackground(debugDrawable(Color.TRANSPARENT, TWXColorKit.parseColor("#ffa5ff")));

            containerLayout.setBackground(debugDrawable(toColor(layer.getBackgroundColor(), Color.TRANSPARENT), TWXColorKit.parseColor("#065535")));
        } else {
            centerTopLayout.setBackground(null);
            centerBottomLayout.setBackground(null);
            centerLayout.setBackground(null);
            topLayout.setBackground(null);
            bottomLayout.setBackground(null);

            containerLayout.setBackgroundColor(toColor(layer.getBackgroundColor(), Color.TRANSPARENT));
        }

        if (!hadPrevious) {
            // Section padding is reset to zero, or to the width of an outer border if one is set,
            // so only the container carries the layer's padding.
            setPadding(centerTopLayout, null);
            setPadding(centerBottomLayout, null);
            setPadding(centerLayout, null);

            setPadding(topLayout, null);
            setPadding(bottomLayout, null);

            setPadding(containerLayout, layer.getPadding());
            layoutLayer(layer, containerLayout.getId(), set);
        }
        constraintIndex++;
        return containerLayout;
    }

    /**
     * All four sides are tied to the parent, and then the position picks the dimension sized by
     * percent and the bias that pins it to a side. Example: "right" with a relative size of 0.3
     * gives full height, 30 percent width, pinned to the right. A null position is written back to
     * the layer object as an empty string, and it and any unknown value fall to "left".
     */
    private void layoutLayer(TWXBaseLayer layer, int id, ConstraintSet set) {
        if (layer.getPosition() == null) {
            layer.setPosition("");
        }

        set.connect(id, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START);
        set.connect(id, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END);
        set.connect(id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP);
        set.connect(id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM);

        switch (layer.getPosition()) {
            case "right":
                set.constrainHeight(id, ConstraintSet.MATCH_CONSTRAINT);
                set.constrainPercentWidth(id,  (float) layer.getRelativeSize());
                set.setHorizontalBias(id, 1f);
                break;
            case "top":
                set.constrainWidth(id, ConstraintSet.MATCH_CONSTRAINT);
                set.constrainPercentHeight(id,  (float) layer.getRelativeSize());
                set.setVerticalBias(id, 0f);
                break;
            case "bottom":
                set.constrainWidth(id, ConstraintSet.MATCH_CONSTRAINT);
                set.constrainPercentHeight(id,  (float) layer.getRelativeSize());
                set.setVerticalBias(id, 1f);
                break;
            case "left":
            default:
                set.constrainHeight(id, ConstraintSet.MATCH_CONSTRAINT);
                set.constrainPercentWidth(id,  (float) layer.getRelativeSize());
                set.setHorizontalBias(id, 0f);
                break;
        }
    }

    /**
     * Works in dp and converts once at the end. For a border drawable that is not inner, each
     * side's border width is turned from pixels into dp and added. Example: a 2 px left border at
     * density 2 is 1 dp; with 8 dp of left padding, 9 dp is passed to toPx. The background must be
     * set before this call for the border to be counted.
     */
    private void setPadding(View view, @Nullable TWXInsets padding) {
        double leftPadding = 0;
        double rightPadding = 0;
        double topPadding = 0;
        double bottomPadding = 0;

        if (view.getBackground() instanceof TWXBorderDrawable) {
            TWXBorderDrawable borderDrawable = (TWXBorderDrawable) view.getBackground();
            if (!borderDrawable.isInnerBorder()) {
                // The border widths are pixels already, so they are taken back to dp here.
                float density = context.getResources().getDisplayMetrics().density;
                leftPadding = borderDrawable.getLeftBorderWidth() / density;
                topPadding = borderDrawable.getTopBorderWidth() / density;
                rightPadding = borderDrawable.getRightBorderWidth() / density;
                bottomPadding = borderDrawable.getBottomBorderWidth() / density;
            }
        }

        if (padding != null) {
            if (padding.getLeft() != null) leftPadding += padding.getLeft();
            if (padding.getRight() != null) rightPadding += padding.getRight();
            if (padding.getTop() != null) topPadding += padding.getTop();
            if (padding.getBottom() != null) bottomPadding += padding.getBottom();
        }

        view.setPadding(toPx(leftPadding), toPx(topPadding), toPx(rightPadding), toPx(bottomPadding));
    }

    /**
     * A null colour gives the fallback. A non-null colour must carry a non-null alpha.
     */
    protected int toColor(TWXColor color, int fallback) {
        if (color == null) return fallback;
        return TWXColorKit.parseColor(color.getHex(), fallback, color.getAlpha().doubleValue());
    }

    protected int toPx(@Nullable Double dpi) {
        // null and zero return 0 without calling TWXPixelKit; any other value is converted from
        // its float form.
        return dpi == null || dpi == 0 ? 0 : TWXPixelKit.scaledPixel(dpi.floatValue(), context);
    }

    protected int spToPx(float sp) {
        // The cast truncates toward zero, so a fractional pixel size is dropped.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, context.getResources().getDisplayMetrics());
    }

    /**
     * Walks from the end down to index so that removing entries by position does not shift the
     * ones still to be visited. With removeView false, views are only detached and stay in the
     * list.
     */
    private <T extends View> void cleanUpView(List<T> list, int index, boolean removeView) {
        if (index < list.size()) {
            for (int i = list.size() - 1; i >= index; i--) {
                if (removeView) {
                    T view = list.get(i);
                    if (view.getParent() != null) ((ViewGroup) view.getParent()).removeView(view);
                    list.remove(i);
                } else {
                    T view = list.get(i);
                    if (view.getParent() != null) ((ViewGroup) view.getParent()).removeView(view);
                }
            }
        }
    }

	private void displayDownloadStatusIcon(TWXContentItem item, ImageView iconView) {
		// Looks up the collection the item links to and shows a status icon only when that
		// collection is atomic. The icon changes are posted to the main looper, and the tag stores
		// the resource id so that a view already showing the same icon is left alone.
		TWXDatabaseHelper.executeTask(context, new RoomCallback<TWXCollection>() {

			@Override
			public TWXCollection executeQuery(TWXDatabase database) {
				TWXCollection twxCollection = null;
				if (item != null) {
					twxCollection = database
							.collectionsDao()
							.find(item.getTargetCollectionId());
				}
				if (twxCollection != null && twxCollection.isAtomic()) {
					final TWXCollection finalTwxCollection = twxCollection;
					// Posted to the main looper so the view changes happen on the main thread,
					// whatever thread executeQuery runs on.
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							int resourceId;
							// Offline collections get the checkmark icon, and others get the
							// download-arrow icon.
							if (finalTwxCollection.isOffline()) {
								resourceId = R.drawable.ic_checkmark_square;
							} else {
								resourceId = R.drawable.ic_square_and_arrow_down;
							}

							// The tag holds an Integer set below, so comparing its text with
							// String.valueOf of the id matches the same resource.
							if (iconView.getTag() != null && iconView.getTag().toString().equalsIgnoreCase(String.valueOf(resourceId))) {
								// The icon already matches, so cleanup is told to leave the icon
								// pool as it is.
								shouldCleanIconViews = false;
							} else {
								iconView.setImageResource(resourceId);
							}
							// Stored in both cases so the next bind can recognise the icon shown
							// now.
							iconView.setTag(resourceId);
						}
					});
				}
				return twxCollection;
			}

			@Override
			public void onResult(TWXCollection data) {
				// Results arrive in bind order. A reused view keeps no icon of an earlier item
				// where this one gets none.
				if (data == null || !data.isAtomic()) {
					iconView.setImageDrawable(null);
					iconView.setTag(null);
				}
			}
		});
	}
}
